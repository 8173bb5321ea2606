/*
 * Covers how the ConnectionInfo builder normalises its input, which fields its JSON form and its
 * equality include, and the Hadoop configuration it hands out when none is set.
 */
package com.gitee.garnetia.bee.core.jdbc.relational;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitee.garnetia.bee.core.jdbc.enums.DataSourceType;

import org.apache.hadoop.conf.Configuration;
import org.junit.jupiter.api.Test;

class ConnectionInfoTest {

    /**
     * Values are padded with spaces so each test can see which of them get trimmed.
     */
    private static ConnectionInfo.ConnectionInfoBuilder builder() {
        return ConnectionInfo.builder().withDataSourceType(DataSourceType.MYSQL).withUrl(" jdbc:mysql://db:3306/shop ")
                .withUsername(" ann ").withPassword(" secret ").withAccessKeyId("ak").withSecretAccessKey("sk-value")
                .withCode(" c1 ").withKeytabFile("/a.keytab");
    }

    @Test
    void builderTrimsNamesAndKeepsDefaults() {
        ConnectionInfo info = builder().withMaxPoolSize(5).build();
        assertEquals("jdbc:mysql://db:3306/shop", info.getUrl());
        assertEquals("ann", info.getUsername());
        // The password is kept exactly, spaces included, while url, username and code are trimmed.
        assertEquals(" secret ", info.getPassword());
        assertEquals("c1", info.getCode());
        // Protocol defaults to None and minimum idle to 1 when the builder does not set them.
        assertEquals("None", info.getProtocol());
        assertEquals(1, info.getMinimumIdle());
        assertEquals(5, info.getMaxPoolSize());
    }

    @Test
    void jsonLeavesOutTheSecrets() {
        String json = builder().build().toString();
        assertTrue(json.contains("\"username\":\"ann\"") && json.contains("\"accessKeyId\":\"ak\""), json);
        // Neither the password nor the secret access key, nor even the password key, may appear in
        // the JSON from toString.
        assertFalse(json.contains("secret") || json.contains("sk-value") || json.contains("password"), json);
    }

    @Test
    void equalityCoversTheConnectionFieldsOnly() {
        ConnectionInfo info = builder().build();
        ConnectionInfo otherCodeAndKeytab = builder().withCode("c2").withKeytabFile("/b.keytab").build();
        // Code and keytab file differ, yet the objects are equal with equal hashes; a different
        // password or query timeout breaks equality.
        assertEquals(info, otherCodeAndKeytab);
        assertEquals(info.hashCode(), otherCodeAndKeytab.hashCode());
        assertNotEquals(info, builder().withPassword("other").build());
        assertNotEquals(info, builder().withQueryTimeout(30).build());
    }

    @Test
    void hadoopConfigurationFallsBackToTheKerberosDefault() {
        Configuration fallback = new ConnectionInfo().getConfiguration();
        assertEquals("kerberos", fallback.get("hadoop.security.authentication"));
        assertEquals("true", fallback.get("hadoop.security.authorization"));
        // With no configuration set, the built object returns the very same default instance as a
        // bare ConnectionInfo.
        assertSame(fallback, builder().build().getConfiguration());
        Configuration own = new Configuration(false);
        assertSame(own, builder().withConfiguration(own).build().getConfiguration());
    }
}
