/*
 * Specialises the MySQL dialect for TiDB. It reports the TIDB source type, loads the driver class
 * named by that constant, sets fixed Connector/J connection options and hides TiDB's system
 * schemas.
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
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TidbJdbcDialect extends MySqlJdbcDialect {

    @Override
    public DataSourceType getDataSourceType() {
        return DataSourceType.TIDB;
    }

    private static final Logger LOG = LoggerFactory.getLogger(TidbJdbcDialect.class);

    /**
     * filterSchema matches these names exactly and case-sensitively, and the list cannot be
     * modified at runtime.
     */
    protected static final List<String> EXCLUDED_SCHEMAS =
            Collections.unmodifiableList(Arrays.asList(
                    "information_schema", "mysql", "performance_schema", "metrics_schema"));

    public TidbJdbcDialect(ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    public TidbJdbcDialect(Connection connection) {
        super(connection);
    }

    @Override
    protected void connectionProperties(Map<String, String> connectionProperties) {
        // Each put overwrites any entry already in the map under the same key. tinyInt1isBit=false
        // keeps TINYINT(1) columns reported as integers rather than BIT, and connectTimeout is in
        // milliseconds, here ten seconds.
        connectionProperties.put("useInformationSchema", "true");
        connectionProperties.put("useUnicode", "true");
        connectionProperties.put("characterEncoding", "utf8");
        connectionProperties.put("tinyInt1isBit", "false");
        connectionProperties.put("rewriteBatchedStatements", "true");
        connectionProperties.put("connectTimeout", "10000");
    }

    @Override
    protected Driver getDriver() throws SQLException {
        return loadDriver(DataSourceType.TIDB.getDriverClass());
    }

    @Override
    protected boolean filterSchema(String schemaName) {
        return !EXCLUDED_SCHEMAS.contains(schemaName);
    }
}
