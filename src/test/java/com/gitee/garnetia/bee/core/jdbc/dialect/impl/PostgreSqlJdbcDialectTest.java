/*
 * Runs PostgreSqlJdbcDialect against a shop schema made by the shared fixtures and checks version
 * reading, schema filtering, column types and the DDL text it builds for tables and views. The
 * Greenplum and HashData dialects, built from the same ConnectionInfo, go through the shared shop
 * checks on the same server, each in a schema named after its class.
 */
package com.gitee.garnetia.bee.core.jdbc.dialect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitee.garnetia.bee.core.jdbc.dialect.JdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.relational.BeeTableType;
import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;
import com.gitee.garnetia.bee.core.jdbc.relational.DatabaseVersion;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaDataSource;

import java.sql.JDBCType;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PostgreSqlJdbcDialectTest {

    @Test
    void readsMetadataBuildsDdlAndRunsQueriesOnPostgres() throws Exception {
        DialectFixtures.createPostgresShop("bee_pg");
        ConnectionInfo info = DialectFixtures.postgres();
        try (PostgreSqlJdbcDialect dialect = new PostgreSqlJdbcDialect(info)) {
            MetaDataSource source = dialect.testConnection(info);
            assertEquals("PostgreSQL", source.getDatabaseProductName());
            // The dialect's version must equal a DatabaseVersion parsed from the product version
            // string the driver reports.
            assertEquals(new DatabaseVersion(source.getDatabaseProductVersion()), dialect.getDatabaseVersion());

            DialectFixtures.checkShopCalls(dialect, "bee_pg");
            // System schemas such as pg_catalog and any pg_toast schema must be left out of the
            // listing.
            assertFalse(dialect.getSchemas().contains("pg_catalog"));
            assertFalse(dialect.getSchemas().stream().anyMatch(schema -> schema.startsWith("pg_toast")));
            // Index 2 is the third column of orders, which must map to NUMERIC.
            assertEquals(JDBCType.NUMERIC, dialect.getSchemaColumns("bee_pg", "orders").get(2).getJdbcType());
            // Names are quoted, columns indented by two spaces, the composite primary key comes
            // last and the closing bracket and semicolon sit on their own line.
            assertEquals("CREATE TABLE \"bee_pg\".\"order_items\" (\n"
                            + "  \"order_id\" bigint NOT NULL,\n"
                            + "  \"line\" integer NOT NULL,\n"
                            + "  \"sku\" character varying(16),\n"
                            + "  PRIMARY KEY (\"order_id\", \"line\")\n);",
                    dialect.showCreateTable(BeeTableType.TABLE, "bee_pg", "order_items"));
            // A sequence-backed id shows its nextval default before NOT NULL.
            assertTrue(dialect.showCreateTable(BeeTableType.TABLE, "bee_pg", "orders")
                    .contains("\"id\" bigint DEFAULT nextval('bee_pg.orders_id_seq'::regclass) NOT NULL"));
            String view = dialect.showCreateTable(BeeTableType.VIEW, "bee_pg", "paid_orders");
            assertTrue(view.startsWith("CREATE VIEW \"bee_pg\".\"paid_orders\" AS\n SELECT "), view);
            assertTrue(view.contains("FROM bee_pg.orders"), view);
            // A view that does not exist yields null rather than an exception.
            assertNull(dialect.showCreateTable(BeeTableType.VIEW, "bee_pg", "missing"));
        }
    }

    /**
     * Greenplum and HashData run on PostgreSQL here, in their own places.
     */
    @ParameterizedTest
    @ValueSource(classes = {GreenplumJdbcDialect.class, HashDataJdbcDialect.class})
    void postgresDerivedDialectsWorkInPostgresPlace(Class<? extends JdbcDialect> type) throws Exception {
        // GreenplumJdbcDialect, for example, gets schema bee_greenplumjdbcdialect, so the two runs
        // do not share tables.
        String schema = "bee_" + type.getSimpleName().toLowerCase();
        DialectFixtures.createPostgresShop(schema);
        // getConstructor finds only a public constructor taking a ConnectionInfo, so each listed
        // dialect needs one.
        try (JdbcDialect dialect = type.getConstructor(ConnectionInfo.class).newInstance(DialectFixtures.postgres())) {
            DialectFixtures.checkShopCalls(dialect, schema);
            assertTrue(dialect.showCreateTable(BeeTableType.VIEW, schema, "paid_orders").startsWith("CREATE VIEW"));
        }
    }
}
