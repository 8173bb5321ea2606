/*
 * Supplies the PostgreSQL parts of AbstractJdbcDialect: the driver, a schema filter, and queries
 * that read tables from pg_class and columns from information_schema.columns joined to
 * pg_attribute. The queries use the same column labels as the MySQL dialect. showCreateTable
 * builds DDL along two paths. Views and materialized views get their definition from
 * pg_get_viewdef over a connection from getConnection. Other types are assembled from
 * getSchemaColumns, which also supplies the primary-key flags. Every schema, table and column name
 * written into the DDL goes through quoteIdentifier.
 */
package com.gitee.garnetia.bee.core.jdbc.dialect.impl;

import com.gitee.garnetia.bee.core.jdbc.dialect.AbstractJdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.enums.DataSourceType;
import com.gitee.garnetia.bee.core.jdbc.relational.BeeTableType;
import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaColumn;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialect for PostgreSQL; tables and columns come from its catalog. PostgreSQL has no SHOW
 * CREATE, so the DDL is built here.
 */
public class PostgreSqlJdbcDialect extends AbstractJdbcDialect {

    private static final Logger LOG = LoggerFactory.getLogger(PostgreSqlJdbcDialect.class);

    @Override
    public DataSourceType getDataSourceType() {
        return DataSourceType.POSTGRESQL;
    }

    public PostgreSqlJdbcDialect(ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    public PostgreSqlJdbcDialect(Connection connection) {
        super(connection);
    }

    @Override
    protected Driver getDriver() throws SQLException {
        // The driver class name comes from the POSTGRESQL entry of DataSourceType.
        return loadDriver(DataSourceType.POSTGRESQL.getDriverClass());
    }

    /**
     * Hides pg_catalog, information_schema and the pg_toast schemas.
     */
    @Override
    protected boolean filterSchema(String schemaName) {
        // The prefix test covers pg_toast and its numbered temporary variants. A null name passes
        // all three checks and is kept.
        return !"pg_catalog".equals(schemaName) && !"information_schema".equals(schemaName)
                && !StringUtils.startsWith(schemaName, "pg_toast");
    }

    /**
     * Tables, partitioned and foreign tables are 'Table', views 'View' and materialized views
     * 'Materialized View'. The row count is the planner's estimate.
     */
    @Override
    protected String getSelectTablesSql(String tableName) {
        // The relkind codes keep ordinary, partitioned and foreign tables, views and materialized
        // views, so indexes and sequences are left out. DATA_SIZE from pg_total_relation_size
        // counts indexes and TOAST data too. Engine, partition and times are null because pg_class
        // does not record them.
        String sql = "select c.relname AS TABLE_NAME,\n" +
                "       n.nspname AS TABLE_SCHEMA,\n" +
                "       obj_description(c.oid, 'pg_class') AS TABLE_COMMENT,\n" +
                "       case c.relkind when 'v' then 'View' when 'm' then 'Materialized View' else 'Table' end AS TABLE_TYPE,\n" +
                "       null AS TABLE_ENGINE,\n" +
                "       c.reltuples::bigint AS TABLE_ROWS,\n" +
                "       pg_total_relation_size(c.oid) AS DATA_SIZE,\n" +
                "       null AS TABLE_PARTITION,\n" +
                "       null AS CREATE_TIME,\n" +
                "       null AS UPDATE_TIME\n" +
                "from pg_catalog.pg_class c\n" +
                "         join pg_catalog.pg_namespace n on n.oid = c.relnamespace\n" +
                "where c.relkind in ('r', 'p', 'f', 'v', 'm')\n" +
                "  and n.nspname = :schemaName";
        // A blank name lists the whole schema. Otherwise the relname filter narrows the result to
        // one relation and needs :tableName bound.
        if (StringUtils.isNotBlank(tableName)) {
            sql += " and c.relname = :tableName";
        }
        return sql + "\norder by c.relname";
    }

    @Override
    protected String getSelectColumnsSql() {
        // COLUMN_TYPE from format_type is the declared type with its modifiers, for example
        // "character varying(20)", while DATA_TYPE is the internal name, such as "varchar". The
        // pg_attribute join rebuilds the table's regclass from quote_ident parts so mixed-case
        // names resolve; it supplies attrelid and attnum for col_description, and atttypid and
        // atttypmod for format_type.
        return """
                select
                    a.column_name AS COLUMN_NAME,
                    format_type(t.atttypid, t.atttypmod) AS COLUMN_TYPE,
                    a.udt_name AS DATA_TYPE,
                    col_description(t.attrelid, t.attnum) AS COLUMN_COMMENT,
                    a.column_default AS DEFAULT_VALUE,
                    a.is_nullable AS IS_NULLABLE,
                    a.numeric_precision AS NUMERIC_PRECISION,
                    a.numeric_scale AS NUMERIC_SCALE,
                    a.character_octet_length AS DATA_LENGTH,
                    a.datetime_precision AS DATETIME_PRECISION
                from information_schema.columns a
                         join pg_catalog.pg_attribute t
                              on t.attrelid = (quote_ident(a.table_schema) || '.' || quote_ident(a.table_name))::regclass
                                  and t.attname = a.column_name
                where a.table_schema = :schemaName and a.table_name = :tableName
                order by a.ordinal_position""";
    }

    /**
     * A view's DDL is its pg_get_viewdef definition; a table's is built from its columns, defaults,
     * nullability and primary key. Returns null when there is no such relation.
     */
    @Override
    public String showCreateTable(BeeTableType type, String schemaName, String tableName) {
        // Both parts are quoted, so schema public and table Orders give "public"."Orders" with
        // case kept.
        String name = quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName);
        // VIEW and MATERIALIZED_VIEW share this branch. Any other type, UNKNOW and EXTERNAL_TABLE
        // included, is built from columns below.
        if (BeeTableType.VIEW == type || BeeTableType.MATERIALIZED_VIEW == type) {
            // The raw names are bound, not the quoted ones, because pg_namespace and pg_class
            // store names without quotes.
            String sql = "select pg_get_viewdef(c.oid, true) from pg_catalog.pg_class c"
                    + " join pg_catalog.pg_namespace n on n.oid = c.relnamespace where n.nspname = ? and c.relname = ?";
            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, schemaName);
                statement.setString(2, tableName);
                try (ResultSet resultSet = statement.executeQuery()) {
                    // No matching relation means no DDL, and null is returned.
                    if (!resultSet.next()) {
                        return null;
                    }
                    String kind = BeeTableType.VIEW == type ? "VIEW" : "MATERIALIZED VIEW";
                    // With VIEW, schema public and view v gives "CREATE VIEW "public"."v" AS"
                    // followed by a newline and the pretty-printed definition.
                    return "CREATE " + kind + " " + name + " AS\n" + resultSet.getString(1);
                }
            } catch (SQLException e) {
                // The SQLException becomes unchecked, so callers of showCreateTable do not declare
                // it.
                throw new RuntimeException("Get Scheme Error: " + e.getMessage(), e);
            }
        }

        List<MetaColumn> columns = getSchemaColumns(schemaName, tableName);
        // A missing table and a table with zero columns both return null, since neither yields any
        // column rows.
        if (columns.isEmpty()) {
            return null;
        }
        List<String> lines = Lists.newArrayList();
        List<String> primaryKeys = Lists.newArrayList();
        for (MetaColumn column : columns) {
            // Each column line is two spaces, the quoted name and the format_type text. A default
            // is appended verbatim as the catalog expression, e.g. nextval('t_id_seq'::regclass).
            String line = "  " + quoteIdentifier(column.getColumnName()) + " " + column.getColumnType();
            if (column.getDefaultValue() != null) {
                line += " DEFAULT " + column.getDefaultValue();
            }
            if (!column.getNullable()) {
                line += " NOT NULL";
            }
            lines.add(line);
            // Key columns are collected in column order, so a composite key is listed in the order
            // its columns appear in the table.
            if (column.isPrimaryKey()) {
                primaryKeys.add(quoteIdentifier(column.getColumnName()));
            }
        }
        // The constraint line is added only when some column is a key, and it always comes after
        // the columns.
        if (!primaryKeys.isEmpty()) {
            lines.add("  PRIMARY KEY (" + StringUtils.join(primaryKeys, ", ") + ")");
        }
        // Columns id (integer, not null, key) and name (text) give: CREATE TABLE "public"."t" (,
        // then "id" integer NOT NULL, "name" text and PRIMARY KEY ("id") on indented lines joined
        // by commas, then );.
        return "CREATE TABLE " + name + " (\n" + StringUtils.join(lines, ",\n") + "\n);";
    }

    private static String quoteIdentifier(String name) {
        // Embedded double quotes are doubled inside the surrounding quotes, so a"b becomes "a""b"
        // and cannot end the identifier early.
        return "\"" + StringUtils.replace(name, "\"", "\"\"") + "\"";
    }
}
