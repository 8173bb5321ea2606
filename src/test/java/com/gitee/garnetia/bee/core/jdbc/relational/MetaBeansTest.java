/*
 * Checks the plain metadata beans: version parsing, how columns build type names and sort, how
 * tables derive keys, a column digest and qualified names, how functions and procedures qualify
 * their names, and how MetaDataSource copies a driver's DatabaseMetaData and falls back when each
 * call fails.
 */
package com.gitee.garnetia.bee.core.jdbc.relational;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitee.garnetia.bee.core.jdbc.dialect.impl.DialectFixtures;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class MetaBeansTest {

    @Test
    void databaseVersionReadsTheLeadingNumbers() {
        // Only the leading dotted numbers count and missing parts become 0: 15.19 with trailing
        // text reads as 15.19.0, and 8 as 8.0.0.
        assertEquals(new DatabaseVersion(10, 11, 6), new DatabaseVersion("10.11.6-MariaDB"));
        assertEquals(new DatabaseVersion(15, 19, 0), new DatabaseVersion("15.19 (Debian 15.19-0+deb12u1)"));
        assertEquals(new DatabaseVersion(8, 0, 0), new DatabaseVersion("8"));
        assertEquals("3.1.2", new DatabaseVersion("3.1.2").toString());
        // Text before the first number is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new DatabaseVersion("MariaDB 10"));
    }

    /**
     * Builds a column from just the fields the type-name and sorting checks read.
     */
    private static MetaColumn column(String name, String dataType, Long length, Integer position, boolean primaryKey) {
        MetaColumn column = new MetaColumn();
        column.setColumnName(name);
        column.setDataType(dataType);
        column.setLength(length);
        column.setPosition(position);
        column.setPrimaryKey(primaryKey);
        return column;
    }

    @Test
    void columnsNameTheirTypesAndOrder() {
        MetaColumn name = column("name", "varchar", 32L, 2, false);
        // getTypeName adds the length in brackets, while getColumnType falls back to the bare data
        // type until it is set.
        assertEquals("varchar(32)", name.getTypeName());
        assertEquals("varchar", name.getColumnType());
        name.setColumnType("varchar(32) binary");
        assertEquals("varchar(32) binary", name.getColumnType());
        MetaColumn amount = column("amount", "NUMBER", null, 1, false);
        amount.setPrecision(10L);
        // With no length the precision is used: NUMBER with precision 10 gives NUMBER(10).
        assertEquals("NUMBER(10)", amount.getTypeName());
        assertEquals("int", column("id", "int", null, 3, false).getTypeName());
        // A blank data type comes back unchanged, without the length 5.
        assertEquals(" ", column("x", " ", 5L, null, false).getTypeName());

        List<MetaColumn> columns = new ArrayList<>(List.of(name, amount, column("id", "int", null, null, false)));
        // Sorting by position puts amount (1) before name (2).
        Collections.sort(columns.subList(0, 2));
        assertEquals(List.of(amount, name), columns.subList(0, 2));
        // The last column has no position, so names decide and id compares before name.
        assertTrue(columns.get(2).compareTo(name) < 0, "without a position the name decides");
    }

    @Test
    void tablesDeriveKeysDigestAndNames() {
        MetaTable orders = new MetaTable("shop", "orders");
        assertEquals("shop.orders", orders.getSchemaTableName());
        // A blank schema leaves only the table name.
        assertEquals("orders", new MetaTable(" ", "orders").getSchemaTableName());
        assertNull(orders.getColMetadataMd5());
        // Before columns are set there is no digest and getPrimaryKeys throws.
        assertThrows(NullPointerException.class, orders::getPrimaryKeys);

        orders.setColumns(List.of(column("id", "int", null, 1, true), column("note", "text", null, 2, false),
                column("line", "int", null, 3, true)));
        // Primary keys follow column order, skipping note.
        assertEquals(List.of("id", "line"), orders.getPrimaryKeys());
        String digest = orders.getColMetadataMd5();
        assertEquals(32, digest.length());
        orders.getColumns().get(1).setComment("changed");
        // The digest is recomputed from the current columns, so editing one comment changes it.
        assertNotEquals(digest, orders.getColMetadataMd5());

        List<MetaTable> tables = new ArrayList<>(List.of(new MetaTable("b"), new MetaTable("z", "a")));
        Collections.sort(tables);
        // The table named a sorts first although its schema is z.
        assertEquals("a", tables.get(0).getTableName());
    }

    @Test
    void functionAndProcedureNamesQualifyOnlyWithASchema() {
        MetaFunction function = new MetaFunction();
        function.setFuncName("f");
        function.setFuncDatabase("db");
        assertEquals("f", function.toString());
        function.setFuncSchema("s");
        // The database prefixes the name only once a schema is set.
        assertEquals("db.s.f", function.toString());
        MetaProcedure procedure = new MetaProcedure();
        procedure.setProcName("p");
        procedure.setProcSchema("s");
        // A procedure with only a schema gives s.p; adding the database gives db.s.p.
        assertEquals("s.p", procedure.toString());
        procedure.setProcDatabase("db");
        assertEquals("db.s.p", procedure.toString());
    }

    @Test
    void dataSourceReadsTheDriverMetadataAndSurvivesItsFailures() throws SQLException {
        DatabaseVersion version = new DatabaseVersion(1, 2, 3);
        try (Connection connection = DialectFixtures.connect(DialectFixtures.mysql("mysql", "test"))) {
            MetaDataSource source = new MetaDataSource(connection.getMetaData(), version);
            assertEquals("MySQL", source.getDatabaseProductName());
            assertEquals(connection.getMetaData().getDatabaseProductVersion(), source.getDatabaseProductVersion());
            assertEquals("MySQL Connector/J", source.getDriverName());
            assertTrue(source.isSupportsTransactions() && source.isSupportsBatchUpdates());
            // The version passed in is kept as the same instance.
            assertSame(version, source.getDatabaseVersion());
        }

        // Every metadata call on this proxy throws SQLException, so each fallback gets exercised.
        DatabaseMetaData failing = (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{DatabaseMetaData.class}, (proxy, method, args) -> {
                    throw new SQLException("server gone");
                });
        MetaDataSource source = new MetaDataSource(failing, version);
        // Failed string calls read as ?, and failed flags fall back one by one: read-only and
        // batch updates to false, transactions and lower-case identifiers to true.
        assertEquals("?", source.getDatabaseProductName());
        assertEquals("?", source.getDriverVersion());
        assertFalse(source.isReadOnly() || source.isSupportsBatchUpdates());
        assertTrue(source.isSupportsTransactions() && source.isStoresLowerCaseIdentifiers());
    }
}
