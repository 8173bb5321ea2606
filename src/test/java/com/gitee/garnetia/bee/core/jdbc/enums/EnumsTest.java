/*
 * Checks the JSON names the enums write and accept, the lookup by TableFormat.fromString, and
 * which data source types count as file systems.
 */
package com.gitee.garnetia.bee.core.jdbc.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitee.garnetia.bee.util.JsonUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

class EnumsTest {

    @Test
    void writeTheirValuesAsJsonAndReadThemBack() {
        // JSON values are display names, not constant names: ORACLE writes Oracle and PARQUET
        // writes parquet.
        assertEquals("[\"Oracle\",\"StarRocks\",\"parquet\",\"SCRAM_SHA_256\",\"iceberg_paimon\"]", JsonUtils.toJSONString(List.of(
                CompatibleMode.ORACLE, DataSourceType.STARROCKS, FileFormat.PARQUET, SaslMchanism.SCRAM_SHA_256, TableFormat.ICEBERG_PAIMON)));
        assertEquals(DataSourceType.GBASE8A, JsonUtils.toJavaObject("\"Gbase8a\"", DataSourceType.class));
        assertEquals(FileFormat.ORC, JsonUtils.toJavaObject("\"ORC\"", FileFormat.class));
        assertEquals(SaslMchanism.GSSAPI, JsonUtils.toJavaObject("\"GSSAPI\"", SaslMchanism.class));
        // toString uses hyphens while JSON keeps underscores, so the two forms must not be mixed
        // up.
        assertEquals("SCRAM-SHA-256", SaslMchanism.SCRAM_SHA_256.toString());
        // An array of enums survives a round trip through JSON in order.
        assertEquals(List.of(DataSourceType.MYSQL, DataSourceType.TIDB), List.of(JsonUtils.toJavaObject(
                JsonUtils.toJSONString(List.of(DataSourceType.MYSQL, DataSourceType.TIDB)), DataSourceType[].class)));
    }

    @Test
    void lookUpFormatsAndFileSystems() {
        // Lookup ignores case but not punctuation: a hyphen in place of the underscore finds
        // nothing, and null gives null instead of throwing.
        assertEquals(TableFormat.ICEBERG, TableFormat.fromString("Iceberg"));
        assertEquals(TableFormat.ICEBERG_PAIMON, TableFormat.fromString("ICEBERG_PAIMON"));
        assertNull(TableFormat.fromString("iceberg-paimon"));
        assertNull(TableFormat.fromString(null));
        assertTrue(DataSourceType.COS.isFileSystem() && DataSourceType.FTP.isFileSystem());
        assertFalse(DataSourceType.PAIMON.isFileSystem() || DataSourceType.KAFKA.isFileSystem());
    }
}
