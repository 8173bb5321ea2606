/*
 * Builds connection settings for a local MariaDB and PostgreSQL from system properties, recreates
 * a small shop schema on either server through plain JDBC, and runs one shared set of assertions
 * against any JdbcDialect aimed at that schema. A test first calls createMysqlShop or
 * createPostgresShop, then builds a dialect on mysql(...) or postgres() and passes it with the
 * schema name to checkShopCalls. The assertions count on the freshly seeded three orders and three
 * order items. They also create scratch tables, so the shop must be recreated before
 * checkShopCalls runs on it again.
 */
package com.gitee.garnetia.bee.core.jdbc.dialect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitee.garnetia.bee.core.jdbc.dialect.JdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.relational.BeeTableType;
import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaColumn;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaTable;
import com.gitee.garnetia.bee.core.jdbc.relational.SchemaIdentifier;
import com.gitee.garnetia.bee.core.jdbc.relational.SimpleMetaTable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The local MariaDB and PostgreSQL that the dialect tests use, taken from the system properties
 * test.mysql.host/port/user/password and test.pg.host/port/user/password, the fixture schema each
 * test creates there, and the calls every JDBC dialect job shares.
 */
public final class DialectFixtures {

    private DialectFixtures() {
    }

    /**
     * Falls back to the given default when the property is unset, so a run with no -D options aims
     * at the local default host, port and user.
     */
    private static String setting(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    public static String mysqlUrl(String scheme, String database) {
        return "jdbc:" + scheme + "://" + setting("test.mysql.host", "127.0.0.1") + ":"
                + setting("test.mysql.port", "3306") + "/" + database;
    }

    /**
     * Every MariaDB fixture goes through this, whatever the scheme and database, so all of them
     * share the test.mysql credentials.
     */
    public static ConnectionInfo mysql(String scheme, String database) {
        return ConnectionInfo.builder().withUrl(mysqlUrl(scheme, database))
                .withUsername(setting("test.mysql.user", "root"))
                .withPassword(setting("test.mysql.password", "")).build();
    }

    /**
     * Always opens the postgres database; the shop lives in a schema inside it rather than in a
     * database of its own.
     */
    public static ConnectionInfo postgres() {
        return ConnectionInfo.builder().withUrl("jdbc:postgresql://" + setting("test.pg.host", "127.0.0.1") + ":"
                        + setting("test.pg.port", "5432") + "/postgres")
                .withUsername(setting("test.pg.user", "postgres"))
                .withPassword(setting("test.pg.password", "")).build();
    }

    /**
     * Opens a new connection straight from DriverManager, apart from any dialect, so fixture setup
     * does not depend on the dialect under test; the caller must close it.
     */
    public static Connection connect(ConnectionInfo info) throws SQLException {
        return DriverManager.getConnection(info.getUrl(), info.getUsername(), info.getPassword());
    }

    /**
     * Runs the statements in order on one connection and one statement and stops at the first that
     * throws, closing both either way. Because they share a session, a setting made by an earlier
     * statement, such as search_path, holds for the later ones.
     */
    public static void run(ConnectionInfo info, String... statements) throws SQLException {
        try (Connection connection = connect(info); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Makes the MariaDB database with orders, order_items and the paid_orders view.
     */
    public static void createMysqlShop(String database) throws SQLException {
        // Drops and recreates the target through the existing test database, since a connection
        // cannot name a database before it exists.
        run(mysql("mysql", "test"), "drop database if exists " + database, "create database " + database);
        // Connects to the new database so the unqualified tables land in it. The comments (one
        // with double quotes), decimal(10,2) and not null are exactly what checkShopCalls reads
        // back. auto_increment gives the three orders ids 1 to 3, which the order_items rows refer
        // to.
        run(mysql("mysql", database),
                "create table orders (id bigint unsigned not null auto_increment primary key comment 'order id',"
                        + " customer varchar(32) not null comment 'buyer \"name\"', amount decimal(10,2) default 0,"
                        + " paid bit(1), created datetime(3)) comment 'customer orders'",
                "create table order_items (order_id bigint not null, line int not null, sku varchar(16),"
                        + " primary key (order_id, line))",
                "create view paid_orders as select id, amount from orders where paid = 1",
                "insert into orders (customer, amount, paid) values ('ann', 12.50, 1), ('bob', 7, 0), ('cy', 30, 1)",
                "insert into order_items values (1, 1, 'A'), (1, 2, 'B'), (2, 1, 'C')");
    }

    /**
     * Makes the same shop as a PostgreSQL schema.
     */
    public static void createPostgresShop(String schema) throws SQLException {
        // The third statement sets search_path in the shared session, so the unqualified tables
        // that follow land in the new schema. cascade also removes the tables and view left by an
        // earlier run. Comments are added by separate statements, matching what the MariaDB shop
        // declares inline.
        run(postgres(), "drop schema if exists " + schema + " cascade", "create schema " + schema,
                "set search_path = " + schema,
                "create table orders (id bigserial primary key, customer varchar(32) not null,"
                        + " amount numeric(10,2) default 0, paid boolean, created timestamp(3))",
                "comment on table orders is 'customer orders'",
                "comment on column orders.customer is 'buyer \"name\"'",
                "create table order_items (order_id bigint not null, line int not null, sku varchar(16),"
                        + " primary key (order_id, line))",
                "create view paid_orders as select id, amount from orders where paid",
                "insert into orders (customer, amount, paid) values ('ann', 12.50, true), ('bob', 7, false), ('cy', 30, true)",
                "insert into order_items values (1, 1, 'A'), (1, 2, 'B'), (2, 1, 'C')");
    }

    /**
     * The calls each JDBC dialect job shares, on the shop in the given schema.
     */
    public static void checkShopCalls(JdbcDialect dialect, String schema) throws Exception {
        // A dialect must list the shop schema, hide information_schema, and return the same list
        // for databases as for schemas.
        List<String> schemas = dialect.getSchemas();
        assertTrue(schemas.contains(schema), schemas::toString);
        assertFalse(schemas.contains("information_schema"), schemas::toString);
        assertEquals(schemas, dialect.getDatabases());

        // The order of the names follows the server's collation.
        assertEquals(List.of("order_items", "orders", "paid_orders"), dialect.getTableNames(schema).stream().sorted().toList());
        // getSchemaTables must give the same names in the same order as getTableNames, whatever
        // that order is.
        assertEquals(dialect.getTableNames(schema), dialect.getSchemaTables(schema).stream().map(MetaTable::getTableName).toList());
        // The view must come back as VIEW and both base tables as TABLE.
        assertEquals(Map.of("order_items", BeeTableType.TABLE, "orders", BeeTableType.TABLE, "paid_orders", BeeTableType.VIEW),
                dialect.getSimpleTables(schema).stream().collect(Collectors.toMap(SimpleMetaTable::getTableName, SimpleMetaTable::getTableType)));

        // true asks for columns. With false (see 129) the columns stay null, and an unknown table
        // yields null rather than an exception.
        MetaTable orders = dialect.getSchemaTable(schema, "orders", true);
        assertEquals("customer orders", orders.getComment());
        assertEquals(List.of("id", "customer", "amount", "paid", "created"),
                orders.getColumns().stream().map(MetaColumn::getColumnName).toList());
        assertEquals(List.of("id"), orders.getPrimaryKeys());
        // Index 1 is customer, whose comment holds double quotes that must survive the dialect's
        // reading; it is not null, while amount at index 2 is nullable with precision 10 and scale
        // 2.
        MetaColumn customer = orders.getColumns().get(1);
        assertEquals("buyer \"name\"", customer.getComment());
        assertFalse(customer.getNullable());
        assertTrue(orders.getColumns().get(2).getNullable());
        assertEquals(10L, orders.getColumns().get(2).getPrecision());
        assertEquals(2, orders.getColumns().get(2).getScale());
        assertEquals(orders.getColumns(), dialect.getSchemaColumns(schema, "orders"));
        assertNull(dialect.getSchemaTable(schema, "orders", false).getColumns());
        assertNull(dialect.getSchemaTable(schema, "missing", false));
        // Key order must follow the key definition, order_id then line, not the column order.
        // List.copyOf lets the result be compared as a list whatever collection type it comes in.
        assertEquals(List.of("order_id", "line"), List.copyOf(dialect.getPrimaryKeys(schema, "order_items")));

        String customers = "select customer from " + schema + ".orders order by id";
        assertEquals(List.of("customer"), dialect.query(customers).getColumns());
        assertEquals(List.of(List.of("ann"), List.of("bob"), List.of("cy")), dialect.query(customers).getRows());
        // The limit argument keeps only the first row of the id-ordered result.
        assertEquals(List.of(List.of("ann")), dialect.query(customers, 1).getRows());
        assertEquals(3, dialect.query(schema, "select id from orders").getRows().size());
        assertEquals(List.of(List.of("ann"), List.of("bob")),
                dialect.query(schema, "select customer from orders order by id", 2).getRows());
        // The amounts are 12.50, 7 and 30, so amount > 10 matches two rows; also excluding the
        // third customer at 141 leaves only the first order.
        assertEquals(2L, dialect.queryCount("select count(*) from " + schema + ".orders where amount > ?", 10));
        assertEquals(List.of(Map.of("customer", "ann")), dialect.queryForList(
                "select customer from " + schema + ".orders where amount > ? and customer <> ? order by id", 10, "cy"));

        // Like Statement.execute, this gives false for DDL, which yields no result set, and true
        // for the select at 152.
        assertFalse(dialect.execute(schema, "create table scratch (n int)"));
        assertEquals(2, dialect.executeUpdate("insert into " + schema + ".scratch values (?), (?)", 1, 2));
        // The anonymous SchemaIdentifier subclass passes the schema as an object, so the
        // unqualified update runs in it. Adding 10 to rows 1 and 2 gives the 11 and 12 read back
        // at 149.
        assertEquals(2, dialect.executeUpdate(new SchemaIdentifier(schema) { }, "update scratch set n = n + ?", 10));
        // The async variants return futures; each get waits, so later steps see the new tables and
        // rows.
        assertFalse(dialect.asyncExecute(schema, "create table scratch2 (n int)").get());
        assertEquals(1, dialect.asyncExecuteUpdate("insert into " + schema + ".scratch2 values (?)", 7).get());
        assertEquals(List.of(List.of(11), List.of(12)),
                dialect.asyncQuery(schema, "select n from scratch order by n").get().getRows());
        assertEquals(List.of(List.of(7)), dialect.asyncQuery("select n from " + schema + ".scratch2").get().getRows());
        assertTrue(dialect.execute("select 1"));
    }
}
