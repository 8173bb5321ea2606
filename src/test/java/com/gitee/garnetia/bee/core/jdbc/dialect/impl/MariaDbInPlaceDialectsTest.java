/*
 * Runs the TiDB, GBase 8a and StarRocks dialects against the local MariaDB, each on its own
 * freshly created shop database. Each test checks the shared shop calls where the dialect supports
 * them, plus what that dialect does differently: schema filtering, driver connection properties,
 * URL scheme and create table text. StarRocks features the server lacks are supplied where one
 * function suffices, as with current_version, and are expected to fail otherwise.
 */
package com.gitee.garnetia.bee.core.jdbc.dialect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitee.garnetia.bee.core.jdbc.dialect.AbstractJdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.relational.BeeTableType;
import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;
import com.gitee.garnetia.bee.core.jdbc.relational.DatabaseVersion;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaTable;
import com.mysql.cj.conf.PropertyKey;
import com.mysql.cj.jdbc.JdbcConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * TiDB, GBase 8a and StarRocks dialects on the local MariaDB, in their places.
 */
class MariaDbInPlaceDialectsTest {

    @Test
    void tidbTakesItsOwnConnectionPropertiesAndSchemaFilter() throws Exception {
        DialectFixtures.createMysqlShop("bee_tidb");
        ConnectionInfo info = DialectFixtures.mysql("mysql", "bee_tidb");
        // metrics_schema exists only to show the filter difference: the TiDB dialect leaves it
        // out, while the MySQL dialect on the same database lists it.
        DialectFixtures.run(info, "create database if not exists metrics_schema");
        try (TidbJdbcDialect tidb = new TidbJdbcDialect(info); MySqlJdbcDialect mysql = new MySqlJdbcDialect(info)) {
            DialectFixtures.checkShopCalls(tidb, "bee_tidb");
            assertFalse(tidb.getSchemas().contains("metrics_schema"));
            assertTrue(mysql.getSchemas().contains("metrics_schema"));
            // The TiDB dialect must turn on the driver's rewriteBatchedStatements property, and
            // the MySQL dialect must leave it off.
            assertTrue(rewritesBatchedStatements(tidb));
            assertFalse(rewritesBatchedStatements(mysql));
        }
    }

    /**
     * Unwraps the pooled connection to the driver's own class to read the effective property, then
     * hands the connection back through try.
     */
    private static boolean rewritesBatchedStatements(AbstractJdbcDialect dialect) throws SQLException {
        try (Connection connection = dialect.getConnection()) {
            return connection.unwrap(JdbcConnection.class).getPropertySet()
                    .getBooleanProperty(PropertyKey.rewriteBatchedStatements).getValue();
        }
    }

    @Test
    void gbaseRunsThroughItsDriverClassAndUrl() throws Exception {
        DialectFixtures.createMysqlShop("bee_gbase");
        // The gbase URL scheme goes through the GBase driver path, yet the product name reported
        // is still MySQL, as in the MySQL test.
        ConnectionInfo info = DialectFixtures.mysql("gbase", "bee_gbase");
        try (Gbase8aJdbcDialect dialect = new Gbase8aJdbcDialect(info)) {
            assertEquals("MySQL", dialect.testConnection(info).getDatabaseProductName());
            DialectFixtures.checkShopCalls(dialect, "bee_gbase");
            // Index 4 is created datetime(3). Here precision is expected null, whereas the MySQL
            // dialect reports 3 for the same column.
            assertNull(dialect.getSchemaColumns("bee_gbase", "orders").get(4).getPrecision());
            assertTrue(dialect.showCreateTable(BeeTableType.TABLE, "bee_gbase", "orders").startsWith("CREATE TABLE `orders`"));
        }
    }

    @Test
    void starRocksReadsWhatMariaDbHasAndWritesCreateTable() throws Exception {
        DialectFixtures.createMysqlShop("bee_sr");
        ConnectionInfo info = DialectFixtures.mysql("mysql", "bee_sr");
        // The two databases check StarRocks schema filtering. The function lets the version query
        // run, and the dialect keeps 3, 1, 2 from the text before the dash.
        DialectFixtures.run(info, "create database if not exists _statistics_", "create database if not exists meta_model",
                "create function current_version() returns varchar(32) deterministic return '3.1.2-4a5b6c'");
        try (StarRocksJdbcDialect dialect = new StarRocksJdbcDialect(info)) {
            assertEquals(new DatabaseVersion(3, 1, 2), dialect.testConnection(info).getDatabaseVersion());
            assertEquals(new DatabaseVersion(3, 1, 2), dialect.getDatabaseVersion());
            List<String> schemas = dialect.getSchemas();
            assertTrue(schemas.contains("bee_sr"));
            assertFalse(schemas.contains("_statistics_") || schemas.contains("meta_model"));
            // The table listing reads information_schema views that only StarRocks has.
            RuntimeException e = assertThrows(RuntimeException.class, () -> dialect.getTableNames("bee_sr"));
            // The failure names the missing tables_config view.
            assertTrue(e.getMessage().contains("tables_config"), e.getMessage());

            // Columns come from MariaDB and the comment is set by hand. The expected text shows
            // unsigned bigint becoming DECIMAL(20, 0), varchar becoming STRING, bit(1) becoming
            // BOOLEAN and datetime becoming TIMESTAMP. The primary key goes into PRIMARY KEY(id)
            // with ENGINE=olap, and quotes in comments are escaped.
            MetaTable orders = new MetaTable("bee_sr", "orders");
            orders.setComment("customer \"orders\"");
            orders.setColumns(dialect.getSchemaColumns("bee_sr", "orders"));
            assertEquals("CREATE TABLE IF NOT EXISTS `orders` (\n"
                    + "  `id` DECIMAL(20, 0) NOT NULL COMMENT \"order id\",\n"
                    + "  `customer` STRING NOT NULL COMMENT \"buyer \\\"name\\\"\",\n"
                    + "  `amount` DECIMAL(10, 2) NULL,\n"
                    + "  `paid` BOOLEAN NULL,\n"
                    + "  `created` TIMESTAMP NULL\n"
                    + ") ENGINE=olap\nPRIMARY KEY(id)\nCOMMENT \"customer \\\"orders\\\"\"\n",
                    StarRocksJdbcDialect.getCreateTableSql(orders));
            assertTrue(dialect.showCreateTable(BeeTableType.TABLE, "bee_sr", "order_items")
                    .contains("PRIMARY KEY (`order_id`,`line`)"));
            assertTrue(dialect.showCreateTable(BeeTableType.VIEW, "bee_sr", "paid_orders").contains("VIEW `paid_orders`"));
            // count(*) comes back as a Long, so the expected value is 3L.
            assertEquals(List.of(List.of(3L)), dialect.query("bee_sr", "select count(*) from orders").getRows());
        }
    }
}
