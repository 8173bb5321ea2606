/*
 * Builds a bee_paimon MariaDB database holding the two tables a Paimon JDBC catalog uses, fills
 * them with three databases and five table rows, then reads them back through PaimonJdbcDialect.
 * The same checks run twice: once on a dialect that opens and closes its own connection from a
 * ConnectionInfo, and once on a dialect wrapped around a connection the test owns.
 */
package com.gitee.garnetia.bee.core.jdbc.dialect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitee.garnetia.bee.core.jdbc.enums.FileFormat;
import com.gitee.garnetia.bee.core.jdbc.relational.BeeTableType;
import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaTable;
import com.gitee.garnetia.bee.core.jdbc.relational.SimpleMetaTable;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * PaimonJdbcDialect on MariaDB tables laid out as a Paimon JDBC catalog keeps them.
 */
class PaimonJdbcDialectTest {

    @Test
    void listsTheCatalogDatabasesAndTables() throws Exception {
        // Dropping and recreating the database through a connection to test makes each run start
        // from empty catalog tables.
        DialectFixtures.run(DialectFixtures.mysql("mysql", "test"),
                "drop database if exists bee_paimon", "create database bee_paimon");
        ConnectionInfo info = DialectFixtures.mysql("mysql", "bee_paimon");
        DialectFixtures.run(info,
                "create table paimon_database_properties (catalog_key varchar(255), database_name varchar(255),"
                        + " property_key varchar(255), property_value varchar(1000))",
                "create table paimon_tables (catalog_key varchar(255), database_name varchar(255), table_name varchar(255))",
                "insert into paimon_database_properties values ('lake', 'default', null, null),"
                        + " ('lake', 'sales', 'owner', 'ann'), ('lake', 'sales', 'location', '/lake/sales'), ('lake', 'logs', null, null)",
                "insert into paimon_tables values ('lake', 'sales', 'orders'), ('lake', 'sales', 'items'),"
                        + " ('lake', 'logs', 'events'), ('lake', 'logs', 'events')");

        // Closing this dialect releases the connection it opened from info.
        try (PaimonJdbcDialect dialect = new PaimonJdbcDialect(info)) {
            assertEquals("MySQL", dialect.testConnection(info).getDatabaseProductName());
            checkCatalog(dialect);
        }
        try (Connection connection = DialectFixtures.connect(info)) {
            checkCatalog(new PaimonJdbcDialect(connection));
            // The wrapped dialect is never closed, and the caller's connection must still be open
            // after all the reads.
            assertFalse(connection.isClosed());
        }
    }

    private static void checkCatalog(PaimonJdbcDialect dialect) {
        // default is absent although it has a row in paimon_database_properties; Set.copyOf drops
        // order and repeats, so only membership is checked.
        assertEquals(Set.of("sales", "logs"), Set.copyOf(dialect.getSchemas()));
        assertEquals(dialect.getSchemas(), dialect.getDatabases());
        assertEquals(Set.of("orders", "items"), Set.copyOf(dialect.getTableNames("sales")));
        List<SimpleMetaTable> simpleTables = dialect.getSimpleTables("sales");
        assertEquals(2, simpleTables.size());
        assertTrue(simpleTables.stream().allMatch(table -> table.getTableType() == BeeTableType.TABLE));
        assertEquals(2, dialect.getSchemaTables("sales").size());

        // The table comes back with no columns, so only its schema and the PAIMON format describe
        // it.
        MetaTable orders = dialect.getSchemaTable("sales", "orders", true);
        assertEquals("sales", orders.getSchemaName());
        assertEquals(FileFormat.PAIMON, orders.getFileFormat());
        assertEquals(List.of(), orders.getColumns());
        assertNull(dialect.getSchemaTable("sales", "missing", false));
        // events is listed twice under logs in paimon_tables, so the lookup fails instead of
        // picking one row.
        RuntimeException e = assertThrows(RuntimeException.class, () -> dialect.getSchemaTable("logs", "events", false));
        assertEquals("table logs.events has more than one", e.getMessage());
    }
}
