/*
 * Adapts the shared JDBC dialect base to StarRocks. It connects with the MySQL driver class and
 * reads the server version through a SQL function. It lists databases from JDBC catalogs and
 * supplies information_schema queries for tables, materialized views, views and columns. The SQL
 * builders leave named parameters :schemaName and :tableName for the caller to bind, and
 * listSchemas applies filterSchema to every name it reads. A separate static helper turns a
 * MetaTable into StarRocks CREATE TABLE text, mapping each column's JDBC type to a StarRocks type.
 */
package com.gitee.garnetia.bee.core.jdbc.dialect.impl;

import com.gitee.garnetia.bee.core.jdbc.dialect.AbstractJdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.enums.DataSourceType;
import com.gitee.garnetia.bee.core.jdbc.relational.BeeTableType;
import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;
import com.gitee.garnetia.bee.core.jdbc.relational.DatabaseVersion;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaColumn;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaTable;
import com.gitee.garnetia.bee.util.JdbcUtils;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StarRocksJdbcDialect extends AbstractJdbcDialect {

    private static final Logger LOG = LoggerFactory.getLogger(StarRocksJdbcDialect.class);

    @Override
    public DataSourceType getDataSourceType() {
        return DataSourceType.STARROCKS;
    }

    public StarRocksJdbcDialect(ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    public StarRocksJdbcDialect(Connection connection) {
        super(connection);
    }

    @Override
    protected Driver getDriver() throws SQLException {
        // Loads the MySQL driver class; DataSourceType.STARROCKS names the same class string, so
        // using the MYSQL constant does not change which driver is loaded.
        return loadDriver(DataSourceType.MYSQL.getDriverClass());
    }

    @Override
    protected DatabaseVersion getDatabaseVersion(Connection connection) {
        // Keeps only the text before the first hyphen of current_version(), e.g. "3.1.2-abc"
        // becomes "3.1.2"; a version with no hyphen is kept whole.
        String sql = "select current_version() as srVersion";
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement(sql);
            ResultSet resultSet = preparedStatement.executeQuery();
            // Assumes one row is returned; with no row, getString throws and the catch wraps that
            // exception.
            resultSet.next();

            String version = resultSet.getString("srVersion");
            version = StringUtils.substringBefore(version, "-");
            return new DatabaseVersion(version);
        } catch (Exception e) {
            // Every failure, checked or unchecked, is rethrown as RuntimeException with the
            // original message and cause, so callers need no SQLException handling.
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            JdbcUtils.closeStatement(preparedStatement);
        }
    }

    @Override
    protected boolean filterSchema(String schemaName) {
        // schemaName must be non-null because equalsIgnoreCase is called on it. The two internal
        // names are rejected in any letter case, e.g. "_STATISTICS_"; any other name goes to the
        // base rule, which may still reject it.
        if (schemaName.equalsIgnoreCase("_statistics_")
                || schemaName.equalsIgnoreCase("meta_model")) {
            return false;
        }
        return super.filterSchema(schemaName);
    }

    @Override
    protected String getDDLColumnName(BeeTableType type) {
        // Returns the label paired with each object kind: TABLE and VIEW have their own labels,
        // and every other value, null included, gets the materialized-view label.
        if (BeeTableType.TABLE == type) {
            return "Create Table";
        } else if (BeeTableType.VIEW == type) {
            return "Create View";
        } else {
            return "Create Materialized View";
        }
    }

    @Override
    public List<String> listSchemas(Connection connection) {
        // Treats each JDBC catalog as a schema and keeps, in driver order, only the names
        // filterSchema accepts. Try-with-resources closes the result set, a SQLException becomes a
        // RuntimeException, and a server with no catalogs gives an empty list.
        try (ResultSet resultSet = connection.getMetaData().getCatalogs()) {
            List<String> schemaNames = Lists.newArrayList();
            while (resultSet.next()) {
                String schemaName = resultSet.getString("TABLE_CAT");
                if (filterSchema(schemaName)) {
                    schemaNames.add(schemaName);
                }
            }
            return schemaNames;
        } catch (SQLException e) {
            throw new RuntimeException("Get Scheme Error", e);
        }
    }

    @Override
    protected String getSelectTablesSql(String tableName) {
        // Unions three branches that share the same ten columns. Base tables are left-joined to
        // tables_config, so a table without a config row still appears with a null partition key.
        // Materialized views and views fill the unavailable metrics with null, and each branch
        // sets TABLE_TYPE to a fixed literal.
        String sql =
                "select a.TABLE_NAME    AS TABLE_NAME,\n" +
                "       a.TABLE_SCHEMA  AS TABLE_SCHEMA,\n" +
                "       a.TABLE_COMMENT AS TABLE_COMMENT,\n" +
                "       'Table'         AS TABLE_TYPE,\n" +
                "       a.ENGINE        AS TABLE_ENGINE,\n" +
                "       a.TABLE_ROWS    AS TABLE_ROWS,\n" +
                "       a.DATA_LENGTH   AS DATA_SIZE,\n" +
                "       b.PARTITION_KEY AS TABLE_PARTITION,\n" +
                "       a.CREATE_TIME   AS CREATE_TIME,\n" +
                "       a.UPDATE_TIME   AS UPDATE_TIME\n" +
                "from information_schema.tables a\n" +
                "         left join information_schema.tables_config b\n" +
                "                   on a.TABLE_SCHEMA = b.TABLE_SCHEMA and a.TABLE_NAME = b.TABLE_NAME\n" +
                "where a.TABLE_TYPE = 'BASE TABLE'\n" +
                "  and a.TABLE_SCHEMA = :schemaName\n" +
                "union\n" +
                "select TABLE_NAME          AS TABLE_NAME,\n" +
                "       TABLE_SCHEMA        AS TABLE_SCHEMA,\n" +
                "       null                AS TABLE_COMMENT,\n" +
                "       'Materialized View' AS TABLE_TYPE,\n" +
                "       null                AS TABLE_ENGINE,\n" +
                "       null                AS TABLE_ROWS,\n" +
                "       null                AS DATA_SIZE,\n" +
                "       null                AS TABLE_PARTITION,\n" +
                "       null                AS CREATE_TIME,\n" +
                "       null                AS UPDATE_TIME\n" +
                "from information_schema.materialized_views\n" +
                "where TABLE_SCHEMA = :schemaName\n" +
                "union\n" +
                "select TABLE_NAME   AS TABLE_NAME,\n" +
                "       TABLE_SCHEMA AS TABLE_SCHEMA,\n" +
                "       null         AS TABLE_COMMENT,\n" +
                "       'View'       as TABLE_TYPE,\n" +
                "       null                AS TABLE_ENGINE,\n" +
                "       null         as TABLE_ROWS,\n" +
                "       null         as DATA_SIZE,\n" +
                "       null         as TABLE_PARTITION,\n" +
                "       null         as CREATE_TIME,\n" +
                "       null         as UPDATE_TIME\n" +
                "from information_schema.views\n" +
                "where TABLE_SCHEMA = :schemaName";

        // Only whether tableName is blank matters here, because its value is bound later through
        // :tableName. Wrapping the union applies the name filter to all three branches at once; a
        // null or blank name lists every object in the schema.
        if (StringUtils.isNotBlank(tableName)) {
            sql = "select * from (" + sql + ") a where TABLE_NAME = :tableName";
        }
        return sql;
    }

    @Override
    protected String getSelectColumnsSql() {
        // Returns one row per column of one table in ORDINAL_POSITION order. COLUMN_DEFAULT is
        // aliased DEFAULT_VALUE and CHARACTER_OCTET_LENGTH is aliased DATA_LENGTH, so readers of
        // the result must use those aliases.
        return "select\n" +
                "    a.COLUMN_NAME,\n" +
                "    a.COLUMN_TYPE,\n" +
                "    a.DATA_TYPE,\n" +
                "    a.COLUMN_COMMENT,\n" +
                "    a.COLUMN_DEFAULT AS DEFAULT_VALUE,\n" +
                "    a.IS_NULLABLE,\n" +
                "    a.NUMERIC_PRECISION,\n" +
                "    a.NUMERIC_SCALE,\n" +
                "    a.CHARACTER_OCTET_LENGTH DATA_LENGTH,\n" +
                "    a.DATETIME_PRECISION\n" +
                "from INFORMATION_SCHEMA.COLUMNS a\n" +
                "where a.TABLE_SCHEMA = :schemaName and a.TABLE_NAME = :tableName\n" +
                "order by a.ORDINAL_POSITION ASC";
    }

    /**
     * Builds DDL from the MetaTable alone, without a connection: backtick-quoted column lines
     * joined by comma and newline, then ENGINE=olap, an optional PRIMARY KEY clause and an
     * optional table comment. For example, a nullable unsigned INTEGER column id gives "  `id`
     * BIGINT NULL", followed by a COMMENT clause if the column has a comment.
     */
    public static String getCreateTableSql(MetaTable table) {
        String createTableDDL = "CREATE TABLE IF NOT EXISTS `" + table.getTableName() + "` (\n";

        List<String> columnStrList = new ArrayList<>();
        for (MetaColumn column : table.getColumns()) {
            // STRING is also the fallback: any JDBC type without a case below keeps it.
            // getJdbcType must be non-null, because a switch on null throws.
            String colDataType = "STRING";
            switch (column.getJdbcType()) {
                case CHAR:
                case VARCHAR:
                    colDataType = "STRING";
                    break;
                case TINYINT:
                    // An unsigned integer moves up one size because its upper bound exceeds the
                    // signed type. For example, unsigned TINYINT reaches 255, past TINYINT's 127,
                    // so it becomes SMALLINT; SMALLINT and INTEGER widen the same way.
                    if (column.isUnsigned()) {
                        colDataType = "SMALLINT";
                    } else {
                        colDataType = "TINYINT";
                    }
                    break;
                case SMALLINT:
                    if (column.isUnsigned()) {
                        colDataType = "INT";
                    } else {
                        colDataType = "SMALLINT";
                    }
                    break;
                case INTEGER:
                    if (column.isUnsigned()) {
                        colDataType = "BIGINT";
                    } else {
                        colDataType = "INT";
                    }
                    break;
                case BIGINT:
                    if (column.isUnsigned()) {
                        // There is no wider integer to move to, so unsigned BIGINT, whose maximum
                        // 18446744073709551615 has 20 digits, becomes DECIMAL(20, 0).
                        colDataType = "DECIMAL(20, 0)";
                    } else {
                        colDataType = "BIGINT";
                    }
                    break;
                case BIT:
                    // Precision must be non-null here. A single bit becomes BOOLEAN, while BIT(8),
                    // for example, becomes BINARY.
                    if (column.getPrecision().longValue() == 1) {
                        colDataType = "BOOLEAN";
                    } else {
                        colDataType = "BINARY";
                    }
                    break;
                case REAL:
                case FLOAT:
                    colDataType = "FLOAT";
                    break;
                case BINARY:
                case VARBINARY:
                case DOUBLE:
                case DATE:
                    // These types reuse the enum constant's name in lower case, e.g. DOUBLE gives
                    // "double" and VARBINARY gives "varbinary".
                    colDataType = column.getJdbcType().name().toLowerCase(Locale.ROOT);
                    break;
                case DECIMAL:
                    // Precision up to 38 keeps precision and scale, e.g. DECIMAL(10, 2); a wider
                    // precision such as 65 becomes STRING.
                    if (column.getPrecision() <= 38) {
                        colDataType = "DECIMAL(" + column.getPrecision() + ", " + column.getScale() + ")";
                    } else {
                        colDataType = "STRING";
                    }
                    break;
                case TIME:
                case TIMESTAMP:
                    colDataType = "TIMESTAMP";
                    break;
                default:
                    break;
            }
            String nullableStr = "NULL";
            if (!column.getNullable()) {
                nullableStr = "NOT NULL";
            }
            String columnStr = "  `" + column.getColumnName() + "` " + colDataType + " " + nullableStr;
            // Blank comments are left out; any other comment passes through encodeComment and is
            // then wrapped in double quotes.
            if (StringUtils.isNotBlank(column.getComment())) {
                columnStr += " COMMENT \"" + encodeComment(column.getComment()) + "\"";
            }
            columnStrList.add(columnStr);
        }
        createTableDDL += StringUtils.join(columnStrList, ",\n") + "\n) ENGINE=olap\n";

        // Key names are joined exactly as given, without backticks, and the clause is skipped when
        // the list is empty.
        if (table.getPrimaryKeys().size() > 0) {
            createTableDDL += "PRIMARY KEY(" + StringUtils.join(table.getPrimaryKeys(), ", ") + ")\n";
        }
        // The table COMMENT clause comes after PRIMARY KEY, and each trailing clause ends with its
        // own newline.
        if (StringUtils.isNotBlank(table.getComment())) {
            createTableDDL += "COMMENT \"" + encodeComment(table.getComment()) + "\"\n";
        }
        return createTableDDL;
    }
}
