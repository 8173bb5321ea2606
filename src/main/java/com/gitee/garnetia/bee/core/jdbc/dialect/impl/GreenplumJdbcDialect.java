/*
 * Reuses the PostgreSQL dialect for Greenplum, changing only the reported data source type and the
 * driver class loaded. All metadata and query behaviour is inherited unchanged.
 */
package com.gitee.garnetia.bee.core.jdbc.dialect.impl;

import com.gitee.garnetia.bee.core.jdbc.enums.DataSourceType;
import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;

public class GreenplumJdbcDialect extends PostgreSqlJdbcDialect {

    @Override
    public DataSourceType getDataSourceType() {
        return DataSourceType.GREENPLUM;
    }

    public GreenplumJdbcDialect(final ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    public GreenplumJdbcDialect(Connection connection) {
        super(connection);
    }

    @Override
    protected Driver getDriver() throws SQLException {
        // The driver class name comes from the GREENPLUM enum constant, not the PostgreSQL one.
        return this.loadDriver(DataSourceType.GREENPLUM.getDriverClass());
    }
}
