/*
 * Runs HiveJdbcDialect against a HiveServer2 embedded in the JVM and reads back schemas, tables,
 * partitions and lake-format table properties from it. The other tests exercise parts that need no
 * server: mapping table types, adding the server principal to the JDBC URL, and writing Paimon or
 * Parquet create table text from MetaTable columns. The embedded test relies on system properties
 * set before its first connection, because Hive reads them when it starts in this JVM.
 */
package com.gitee.garnetia.bee.core.jdbc.dialect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitee.garnetia.bee.core.jdbc.enums.FileFormat;
import com.gitee.garnetia.bee.core.jdbc.relational.BeeTableType;
import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;
import com.gitee.garnetia.bee.core.jdbc.relational.DatabaseVersion;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaColumn;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaTable;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.JDBCType;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HiveJdbcDialect on a HiveServer2 embedded in this JVM (jdbc:hive2://) with a Derby metastore
 * and a warehouse in a temporary folder, logged in as a simple user; the build runs it in a JVM
 * of its own that has Hive on its class path.
 */
class HiveJdbcDialectTest {

    /**
     * Static, so one JUnit-managed folder holds the Derby metastore, warehouse and scratch folders
     * for the class.
     */
    @TempDir
    static Path work;

    @Test
    void readsSchemasTablesAndDetailsFromHive() throws Exception {
        // Must come before the dialect opens a connection. The Derby metastore is created in the
        // temp folder, and its schema is built automatically without a version check.
        System.setProperty("javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + work + "/metastore;create=true");
        System.setProperty("datanucleus.schema.autoCreateAll", "true");
        System.setProperty("hive.metastore.schema.verification", "false");
        // Keeps the warehouse and scratch data under the temp folder; doAs off runs work as the
        // server's user, and automatic statistics gathering is off.
        System.setProperty("hive.metastore.warehouse.dir", work + "/warehouse");
        System.setProperty("hive.exec.scratchdir", work + "/scratch");
        System.setProperty("hive.exec.local.scratchdir", work + "/local");
        System.setProperty("hive.server2.enable.doAs", "false");
        System.setProperty("hive.stats.autogather", "false");
        // A URL with no host selects the embedded server; the user needs no password under simple
        // login.
        ConnectionInfo info = ConnectionInfo.builder().withUrl("jdbc:hive2://").withUsername("hive").withMaxPoolSize(2).build();
        try (HiveJdbcDialect dialect = new HiveJdbcDialect(info)) {
            assertEquals("Apache Hive", dialect.testConnection(info).getDatabaseProductName());
            assertEquals(new DatabaseVersion(4, 0, 1), dialect.getDatabaseVersion());
            dialect.execute("create database bee_hive");
            dialect.execute("create table bee_hive.events (id bigint comment 'event id', name string)"
                    + " comment 'user events' partitioned by (dt string)");
            // lake and ice are ordinary Hive tables whose tblproperties name a lake format. The
            // assertions at 313 to 321 expect the dialect to take the format, primary key,
            // partition keys, file count and row count from those properties. For Iceberg, the
            // partition key comes from the field names in the partition spec JSON.
            dialect.execute("create table bee_hive.lake (id int, v string)"
                    + " tblproperties ('table_type'='PAIMON', 'primary-key'='id', 'partition'='v')");
            dialect.execute("create table bee_hive.ice (id int, dt string) tblproperties ('table_type'='ICEBERG',"
                    + " 'numFiles'='3', 'numRows'='42', 'default-partition-spec'='{\"spec-id\":0,\"fields\":[{\"name\":\"dt\"}]}')");
            dialect.execute("create table bee_hive.orders (city varchar(20), amount decimal(10,2)) stored as orc");
            dialect.execute("create view bee_hive.names as select name from bee_hive.events");

            assertTrue(dialect.getSchemas().containsAll(List.of("default", "bee_hive")));
            // Expected already in name order, with no sorting here.
            assertEquals(List.of("events", "ice", "lake", "names", "orders"), dialect.getTableNames("bee_hive"));
            // The metadata calls hand the pooled connection back with its schema and output format.
            assertEquals(List.of(List.of("default")), dialect.query("select current_database()").getRows());
            assertEquals(List.of("database_name"), dialect.query("show databases").getColumns());
            assertEquals(5, dialect.getSchemaTables("bee_hive").size());

            MetaTable events = dialect.getSchemaTable("bee_hive", "events", true);
            assertEquals("user events", events.getComment());
            // events was created without EXTERNAL or STORED AS, yet the expected type is
            // EXTERNAL_TABLE with TEXT format.
            assertEquals(BeeTableType.EXTERNAL_TABLE, events.getTableType());
            assertEquals(FileFormat.TEXT, events.getFileFormat());
            // The partition column dt shows up only in the partition keys, so the table's columns
            // hold id and name. getSchemaColumns at 327 appends dt with isPartitionField true and
            // maps its string type to VARCHAR.
            assertTrue(events.isPartition());
            assertEquals(List.of("dt"), events.getPartitionKeys());
            assertTrue(events.getLocation().endsWith("/bee_hive.db/events"), events.getLocation());
            assertEquals(List.of("id", "name"), events.getColumns().stream().map(MetaColumn::getColumnName).toList());
            assertEquals(JDBCType.BIGINT, events.getColumns().get(0).getJdbcType());
            assertEquals("event id", events.getColumns().get(0).getComment());

            MetaTable lake = dialect.getSchemaTable("bee_hive", "lake", true);
            assertEquals(FileFormat.PAIMON, lake.getFileFormat());
            assertEquals(List.of("v"), lake.getPartitionKeys());
            assertEquals(List.of("id"), lake.getPrimaryKeys());
            // false skips columns, so format, counts and partition keys here come from the table
            // properties alone.
            MetaTable ice = dialect.getSchemaTable("bee_hive", "ice", false);
            assertEquals(FileFormat.ICEBERG, ice.getFileFormat());
            assertEquals(3L, ice.getNumFiles());
            assertEquals(42L, ice.getNumRows());
            assertEquals(List.of("dt"), ice.getPartitionKeys());
            assertEquals(BeeTableType.VIEW, dialect.getSchemaTable("bee_hive", "names", true).getTableType());
            MetaTable orders = dialect.getSchemaTable("bee_hive", "orders", true);
            assertEquals(FileFormat.ORC, orders.getFileFormat());
            assertEquals(List.of(JDBCType.VARCHAR, JDBCType.DECIMAL), orders.getColumns().stream().map(MetaColumn::getJdbcType).toList());

            List<MetaColumn> columns = dialect.getSchemaColumns("bee_hive", "events");
            assertEquals(List.of("id", "name", "dt"), columns.stream().map(MetaColumn::getColumnName).toList());
            assertEquals(List.of(false, false, true), columns.stream().map(MetaColumn::isPartitionField).toList());
            assertEquals(JDBCType.VARCHAR, columns.get(2).getJdbcType());
            String ddl = dialect.showCreateTable(BeeTableType.TABLE, "bee_hive", "events");
            // The DDL is Hive's own, so it uses Hive's upper-case clause spelling.
            assertTrue(ddl.contains("COMMENT 'user events'") && ddl.contains("PARTITIONED BY"), ddl);
            assertEquals(List.of(List.of(1)), dialect.query("select 1 as one").getRows());
            assertEquals(List.of("one"), dialect.query("select 1 as one", 1).getColumns());

            // A dialect built on a caller's connection must use it without closing it; own is
            // still open after both calls and is closed only by this try.
            try (Connection own = dialect.getConnection()) {
                HiveJdbcDialect onOwn = new HiveJdbcDialect(own);
                assertTrue(onOwn.getSchemas().contains("bee_hive"));
                assertTrue(onOwn.showCreateTable(BeeTableType.TABLE, "bee_hive", "orders").contains("`city` varchar(20)"));
                assertFalse(own.isClosed());
            }
            // A principal and keytab without a krb5 file keep the JVM's krb5 config; with simple
            // Hadoop security the keytab login asks no KDC.
            ConnectionInfo keytab = ConnectionInfo.builder().withUrl("jdbc:hive2:///;principal=hive/_HOST@LAB")
                    .withPrincipal("hive@LAB").withKeytabFile(work + "/hive.keytab").withConfiguration(new Configuration()).build();
            try (HiveJdbcDialect secured = new HiveJdbcDialect(keytab)) {
                assertTrue(secured.getSchemas().contains("bee_hive"));
            }
        }
    }

    @Test
    void mapsHiveTableTypes() {
        // A null connection is enough, because table type mapping only reads the string. The
        // lower-case managed_table shows the match ignores case. Any type other than the three
        // raises IllegalArgumentException naming it.
        HiveJdbcDialect dialect = new HiveJdbcDialect((Connection) null);
        assertEquals(BeeTableType.TABLE, dialect.getTableType("managed_table"));
        assertEquals(BeeTableType.EXTERNAL_TABLE, dialect.getTableType("EXTERNAL_TABLE"));
        assertEquals(BeeTableType.VIEW, dialect.getTableType("VIEW"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> dialect.getTableType("MATERIALIZED_VIEW"));
        assertEquals("table type is invalid: MATERIALIZED_VIEW", e.getMessage());
    }

    /**
     * Reads the URL without connecting. The anonymous subclass's instance initializer runs after
     * the constructor and sets the inherited connectionInfo field, so getJdbcUrl sees info.
     */
    private static String jdbcUrl(ConnectionInfo info) {
        return new HiveJdbcDialect((Connection) null) {
            {
                connectionInfo = info;
            }
        }.getJdbcUrl();
    }

    @Test
    void addsTheHivePrincipalOnlyForKerberosAndOnlyOnce() {
        String url = "jdbc:hive2://hive:10000/default";
        // A client principal alone leaves the URL unchanged, while a Hive principal is appended as
        // ;principal=..., with or without a krb5 file. A URL that already names a principal keeps
        // its own and gets no second one.
        assertEquals(url, jdbcUrl(ConnectionInfo.builder().withUrl(url).withPrincipal("ann@LAB").build()));
        assertEquals(url + ";principal=hive/_HOST@LAB", jdbcUrl(ConnectionInfo.builder().withUrl(url)
                .withHivePrincipal("hive/_HOST@LAB").build()));
        assertEquals(url + ";principal=hive/_HOST@LAB", jdbcUrl(ConnectionInfo.builder().withUrl(url)
                .withHivePrincipal("hive/_HOST@LAB").withKrb5File("/etc/krb5.conf").build()));
        assertEquals(url + ";principal=hive/x@LAB", jdbcUrl(ConnectionInfo.builder().withUrl(url + ";principal=hive/x@LAB")
                .withHivePrincipal("hive/_HOST@LAB").withPrincipal("ann@LAB").build()));
    }

    /**
     * Scale is always 2; it only shows in the output for DECIMAL columns that keep precision.
     */
    private static MetaColumn column(String name, JDBCType type, long precision, boolean unsigned, String comment) {
        MetaColumn column = new MetaColumn();
        column.setColumnName(name);
        column.setJdbcType(type);
        column.setPrecision(precision);
        column.setScale(2);
        column.setUnsigned(unsigned);
        column.setComment(comment);
        return column;
    }

    @Test
    void writesCreateTableFromMetadata() {
        MetaTable table = new MetaTable("orders");
        table.setComment("all orders");
        // An unsigned BIGINT of precision 20 becomes DECIMAL(20, 0), and the double quotes in its
        // comment are escaped with backslashes.
        MetaColumn id = column("id", JDBCType.BIGINT, 20, true, "key \"id\"");
        id.setPrimaryKey(true);
        id.setNullable(false);
        // Expected mappings traced through the text at 405: unsigned TINYINT widens to SMALLINT,
        // BIT(1) becomes BOOLEAN and BIT(8) BINARY, DECIMAL of precision 10 or 30 keeps precision
        // and scale, precision 40 falls back to STRING, and VARBINARY passes through in lower
        // case.
        table.setColumns(List.of(id, column("qty", JDBCType.TINYINT, 3, true, null), column("n", JDBCType.INTEGER, 10, false, null),
                column("paid", JDBCType.BIT, 1, false, null), column("bits", JDBCType.BIT, 8, false, null),
                column("price", JDBCType.DECIMAL, 10, false, null), column("huge", JDBCType.DECIMAL, 30, false, null),
                column("wide", JDBCType.DECIMAL, 40, false, null), column("at", JDBCType.TIMESTAMP, 0, false, null),
                column("raw", JDBCType.VARBINARY, 0, false, null)));
        String columns = "CREATE TABLE IF NOT EXISTS 'orders' (\n"
                + "  'id' DECIMAL(20, 0) NOT NULL COMMENT \"key \\\"id\\\"\",\n  'qty' SMALLINT NULL,\n  'n' INT NULL,\n"
                + "  'paid' BOOLEAN NULL,\n  'bits' BINARY NULL,\n  'price' DECIMAL(10, 2) NULL,\n  'huge' DECIMAL(30, 2) NULL,\n"
                + "  'wide' STRING NULL,\n  'at' TIMESTAMP NULL,\n  'raw' varbinary NULL\n)";
        // The primary key column goes into the primary-key table property, and the table comment
        // comes last.
        String rest = "TBLPROPERTIES (\n    'primary-key' = 'id'\n)\nCOMMENT \"all orders\"\n";
        assertEquals(columns + " USING paimon\n" + rest, HiveJdbcDialect.getCreateTableSql(table, FileFormat.PAIMON));
        // A null format falls back to parquet; only the USING line differs.
        assertEquals(columns + " USING parquet\n" + rest, HiveJdbcDialect.getCreateTableSql(table, null));
    }
}
