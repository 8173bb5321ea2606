/*
 * Adapts the MySQL dialect to GBase 8a by loading the GBase 8a driver, hiding system schemas from
 * schema listings and supplying its own column-metadata query. The inherited MySQL behaviour
 * handles everything else, and the two constructors pass a ConnectionInfo or an open Connection
 * straight to it.
 */
package com.gitee.garnetia.bee.core.jdbc.dialect.impl;

import com.gitee.garnetia.bee.core.jdbc.enums.DataSourceType;
import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Gbase8aJdbcDialect extends MySqlJdbcDialect {

    /**
     * Compared by exact, case-sensitive string equality in filterSchema.
     */
    protected static final List<String> EXCLUDED_SCHEMAS = Collections.unmodifiableList(
            Arrays.asList("information_schema", "mysql", "performance_schema", "metrics_schema"));

    @Override
    public DataSourceType getDataSourceType() {
        return DataSourceType.GBASE8A;
    }

    private static final Logger LOG = LoggerFactory.getLogger(Gbase8aJdbcDialect.class);

    public Gbase8aJdbcDialect(final ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    public Gbase8aJdbcDialect(Connection connection) {
        super(connection);
    }

    @Override
    protected Driver getDriver() throws SQLException {
        return loadDriver(DataSourceType.GBASE8A.getDriverClass());
    }

    @Override
    protected boolean filterSchema(String schemaName) {
        // Returns true to keep a schema: "sales" is kept, "mysql" is dropped, but "MYSQL" is kept
        // because the comparison is case-sensitive.
        return !EXCLUDED_SCHEMAS.contains(schemaName);
    }

    @Override
    protected String getSelectColumnsSql() {
        // The :schemaName and :tableName named parameters must be bound by the caller, columns
        // come back in table order, and the constant null DATETIME_PRECISION keeps that column
        // present in the result.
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
                    null AS DATETIME_PRECISION
                from INFORMATION_SCHEMA.COLUMNS a
                where a.TABLE_SCHEMA = :schemaName and a.TABLE_NAME = :tableName
                order by a.ORDINAL_POSITION ASC""";
    }

}
