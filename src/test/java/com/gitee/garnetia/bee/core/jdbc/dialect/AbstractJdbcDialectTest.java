/*
 * Checks two parts of AbstractJdbcDialect. First, getTableType maps the TABLE_TYPE labels that the
 * dialects' table SQL produces, and needs no database. Second, a dialect built on a caller's
 * connection runs schema-scoped queries, updates and column reads, and after close that connection
 * is still open and back in its own schema.
 */
package com.gitee.garnetia.bee.core.jdbc.dialect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.gitee.garnetia.bee.core.jdbc.dialect.impl.DialectFixtures;
import com.gitee.garnetia.bee.core.jdbc.dialect.impl.MySqlJdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.dialect.impl.PostgreSqlJdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.relational.BeeTableType;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaColumn;
import com.gitee.garnetia.bee.core.jdbc.relational.SchemaIdentifier;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

class AbstractJdbcDialectTest {

    @Test
    void mapsTheTableTypeLabelsOfTheTableSql() {
        // The cast chooses the Connection constructor, which a bare null would leave ambiguous
        // with the ConnectionInfo one.
        AbstractJdbcDialect dialect = new MySqlJdbcDialect((Connection) null);
        assertEquals(BeeTableType.TABLE, dialect.getTableType("Table"));
        assertEquals(BeeTableType.VIEW, dialect.getTableType("VIEW"));
        assertEquals(BeeTableType.MATERIALIZED_VIEW, dialect.getTableType("Materialized View"));
        // Matching is case-insensitive ("VIEW" maps to VIEW), and a label it does not know maps to
        // UNKNOW.
        assertEquals(BeeTableType.UNKNOW, dialect.getTableType("SYSTEM VIEW"));
    }

    @Test
    void callsOnACallersConnectionLeaveItOpenInItsOwnSchema() throws Exception {
        DialectFixtures.createPostgresShop("bee_proxy");
        try (Connection connection = DialectFixtures.connect(DialectFixtures.postgres())) {
            AbstractJdbcDialect dialect = new PostgreSqlJdbcDialect(connection);
            assertEquals(3, dialect.query("bee_proxy", "select * from orders").getRows().size());
            // The empty braces create an anonymous SchemaIdentifier subclass naming bee_proxy.
            // Exactly one row is deleted.
            assertEquals(1, dialect.executeUpdate(new SchemaIdentifier("bee_proxy") { },
                    "delete from order_items where line = ?", 2));
            assertEquals(2, dialect.getSchemaColumns("bee_proxy", "order_items").stream().filter(MetaColumn::isPrimaryKey).count());
            // Closing the dialect must leave the caller's connection open and its schema back at
            // public, the schema it had before the calls ran in bee_proxy.
            dialect.close();
            assertFalse(connection.isClosed());
            assertEquals("public", connection.getSchema());
        }
    }
}
