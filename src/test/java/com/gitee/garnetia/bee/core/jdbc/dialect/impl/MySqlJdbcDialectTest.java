/*
 * Checks MySqlJdbcDialect on the local MariaDB. It covers the connection test and version, the
 * shared shop calls, MySQL-specific column details, exposure of the running query statement, that
 * a closed dialect gives no connections, and that a failed login surfaces the driver's message.
 * The shop database is created once for the class; the first test closes its dialect itself rather
 * than through try.
 */
package com.gitee.garnetia.bee.core.jdbc.dialect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitee.garnetia.bee.core.jdbc.QueryResult;
import com.gitee.garnetia.bee.core.jdbc.relational.BeeTableType;
import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;
import com.gitee.garnetia.bee.core.jdbc.relational.DatabaseVersion;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaColumn;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaDataSource;

import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MySqlJdbcDialectTest {

    private static final String SCHEMA = "bee_mysql";

    /**
     * Runs once for the class; the shared checks create scratch tables, so only one test here may
     * call checkShopCalls per creation.
     */
    @BeforeAll
    static void createShop() throws SQLException {
        DialectFixtures.createMysqlShop(SCHEMA);
    }

    @Test
    void readsMetadataAndRunsQueriesOnMariaDb() throws Exception {
        ConnectionInfo info = DialectFixtures.mysql("mysql", SCHEMA);
        MySqlJdbcDialect dialect = new MySqlJdbcDialect(info);
        MetaDataSource source = dialect.testConnection(info);
        assertEquals("MySQL", source.getDatabaseProductName());
        // The parsed version must equal a DatabaseVersion built from the product version string.
        assertEquals(new DatabaseVersion(source.getDatabaseProductVersion()), source.getDatabaseVersion());
        assertEquals(source.getDatabaseVersion(), dialect.getDatabaseVersion());

        DialectFixtures.checkShopCalls(dialect, SCHEMA);
        // The mysql and performance_schema system databases must be filtered out as well as
        // information_schema.
        assertTrue(!dialect.getSchemas().contains("mysql") && !dialect.getSchemas().contains("performance_schema"));
        assertEquals("InnoDB", dialect.getSchemaTable(SCHEMA, "orders", false).getEngine());
        List<MetaColumn> columns = dialect.getSchemaColumns(SCHEMA, "orders");
        // bigint unsigned maps to BIGINT with the unsigned flag kept apart; datetime(3) at index 4
        // reports precision 3.
        assertEquals(JDBCType.BIGINT, columns.get(0).getJdbcType());
        assertTrue(columns.get(0).isUnsigned());
        assertEquals(JDBCType.BIT, columns.get(3).getJdbcType());
        assertEquals(3L, columns.get(4).getPrecision());
        assertTrue(dialect.showCreateTable(BeeTableType.TABLE, SCHEMA, "orders").startsWith("CREATE TABLE `orders`"));
        assertTrue(dialect.showCreateTable(BeeTableType.VIEW, SCHEMA, "paid_orders").contains("VIEW `paid_orders`"));

        // sleep(1) keeps a query open for about a second. The loop polls every 5 ms, up to 200
        // times, until getQueryStatement shows the running statement; after completion the
        // statement must be cleared to null.
        CompletableFuture<QueryResult> slow = dialect.asyncQuery("select sleep(1)", 1);
        Statement running = null;
        for (int i = 0; i < 200 && running == null; i++) {
            Thread.sleep(5);
            running = dialect.getQueryStatement();
        }
        assertNotNull(running);
        slow.get();
        assertNull(dialect.getQueryStatement());

        // After close, getConnection must throw SQLException instead of handing out a connection.
        dialect.close();
        assertThrows(SQLException.class, dialect::getConnection);
    }

    @Test
    void wrongPasswordEndsWithTheDriverMessage() throws Exception {
        ConnectionInfo info = DialectFixtures.mysql("mysql", SCHEMA);
        ConnectionInfo wrong = ConnectionInfo.builder().withUrl(info.getUrl())
                .withUsername(info.getUsername()).withPassword("wrong-password").build();
        try (MySqlJdbcDialect dialect = new MySqlJdbcDialect(info)) {
            // testConnection uses the credentials passed in, not the dialect's own, and the
            // RuntimeException carries the driver's access-denied text.
            RuntimeException e = assertThrows(RuntimeException.class, () -> dialect.testConnection(wrong));
            assertTrue(e.getMessage().contains("Access denied for user"), e.getMessage());
        }
    }
}
