/*
 * Supplies the MySQL parts that AbstractJdbcDialect leaves to subclasses: the driver class, the
 * Connector/J connection properties, a schema filter, and the SQL that lists tables and columns
 * from information_schema. Both queries leave :schemaName and :tableName for the caller to bind by
 * name. They also alias their columns to fixed labels such as TABLE_TYPE and DATA_LENGTH, which
 * the PostgreSQL dialect's queries use as well.
 */
package com.gitee.garnetia.bee.core.jdbc.dialect.impl;

import com.gitee.garnetia.bee.core.jdbc.dialect.AbstractJdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.enums.DataSourceType;
import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialect for MySQL, reached through MySQL Connector/J; tables and columns come from
 * information_schema.
 */
public class MySqlJdbcDialect extends AbstractJdbcDialect {

    private static final Logger LOG = LoggerFactory.getLogger(MySqlJdbcDialect.class);

    /**
     * System schemas that schema listings hide.
     */
    protected static final List<String> EXCLUDED_SCHEMAS = Collections.unmodifiableList(
            Arrays.asList("information_schema", "mysql", "performance_schema", "sys"));

    @Override
    public DataSourceType getDataSourceType() {
        return DataSourceType.MYSQL;
    }

    public MySqlJdbcDialect(ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    public MySqlJdbcDialect(Connection connection) {
        super(connection);
    }

    @Override
    protected Driver getDriver() throws SQLException {
        // The driver class name comes from the MYSQL entry of DataSourceType, so it is defined in
        // one place.
        return loadDriver(DataSourceType.MYSQL.getDriverClass());
    }

    @Override
    protected void connectionProperties(Map<String, String> connectionProperties) {
        // useInformationSchema makes Connector/J answer its own metadata calls from
        // information_schema. connectTimeout is in milliseconds, so 10000 is ten seconds.
        connectionProperties.put("useInformationSchema", "true");
        connectionProperties.put("useUnicode", "true");
        connectionProperties.put("characterEncoding", "utf8");
        // With false, TINYINT(1) columns come back as numbers, not Boolean, so a stored 2 is not
        // read as true.
        connectionProperties.put("tinyInt1isBit", "false");
        connectionProperties.put("connectTimeout", "10000");
    }

    @Override
    protected boolean filterSchema(String schemaName) {
        // True keeps the schema. The match is exact and case-sensitive against the four names in
        // EXCLUDED_SCHEMAS.
        return !EXCLUDED_SCHEMAS.contains(schemaName);
    }

    /**
     * Base tables are 'Table' and views 'View'; MySQL keeps no partition key here.
     */
    @Override
    protected String getSelectTablesSql(String tableName) {
        // The two TABLE_TYPE labels are the ones getTableType maps to TABLE and VIEW.
        String sql = "select TABLE_NAME    AS TABLE_NAME,\n" +
                "       TABLE_SCHEMA  AS TABLE_SCHEMA,\n" +
                "       TABLE_COMMENT AS TABLE_COMMENT,\n" +
                "       case TABLE_TYPE when 'VIEW' then 'View' else 'Table' end AS TABLE_TYPE,\n" +
                "       ENGINE        AS TABLE_ENGINE,\n" +
                "       TABLE_ROWS    AS TABLE_ROWS,\n" +
                "       DATA_LENGTH   AS DATA_SIZE,\n" +
                "       null          AS TABLE_PARTITION,\n" +
                "       CREATE_TIME   AS CREATE_TIME,\n" +
                "       UPDATE_TIME   AS UPDATE_TIME\n" +
                "from information_schema.tables\n" +
                "where TABLE_SCHEMA = :schemaName";
        // A null, empty or whitespace-only name lists every table of the schema. A name such as
        // "orders" adds the TABLE_NAME filter, which then also needs :tableName bound.
        if (StringUtils.isNotBlank(tableName)) {
            sql += " and TABLE_NAME = :tableName";
        }
        // The ORDER BY is appended last because it must follow the optional filter.
        return sql + "\norder by TABLE_NAME";
    }

    @Override
    protected String getSelectColumnsSql() {
        // ORDINAL_POSITION keeps the columns in declaration order. DATA_LENGTH is
        // CHARACTER_OCTET_LENGTH, a length in bytes, not characters, and it is null for
        // non-character types.
        return """
                select
                    a.COLUMN_NAME,
                    a.COLUMN_TYPE,
                    a.DATA_TYPE,
                    a.COLUMN_COMMENT,
                    a.COLUMN_DEFAULT AS DEFAULT_VALUE,
                    a.IS_NULLABLE,
                    a.NUMERIC_PRECISION,
                    a.NUMERIC_SCALE,
                    a.CHARACTER_OCTET_LENGTH DATA_LENGTH,
                    a.DATETIME_PRECISION
                from INFORMATION_SCHEMA.COLUMNS a
                where a.TABLE_SCHEMA = :schemaName and a.TABLE_NAME = :tableName
                order by a.ORDINAL_POSITION ASC""";
    }
}
