package com.gitee.garnetia.bee.core.jdbc;

import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A connection pool over one JDBC driver and URL, with the user, password and pool size of a
 * ConnectionInfo. Making the pool opens its first connection, so a wrong URL or password fails
 * here.
 */
public class DriverConnectionFactory implements ConnectionFactory {

    private final HikariDataSource dataSource;

    /**
     * The properties go to the driver with every connection; a null connectionTestQuery lets the
     * pool check connections with the driver's own isValid.
     */
    public DriverConnectionFactory(Driver driver, String url, ConnectionInfo connectionInfo,
                                   Map<String, String> properties, String connectionTestQuery) {
        HikariConfig config = new HikariConfig();
        config.setDriverClassName(driver.getClass().getName());
        config.setJdbcUrl(url);
        config.setUsername(connectionInfo.getUsername());
        config.setPassword(connectionInfo.getPassword());
        config.setMinimumIdle(connectionInfo.getMinimumIdle());
        config.setMaximumPoolSize(connectionInfo.getMaxPoolSize());
        if (properties != null) {
            properties.forEach(config::addDataSourceProperty);
        }
        if (StringUtils.isNotBlank(connectionTestQuery)) {
            config.setConnectionTestQuery(connectionTestQuery);
        }
        this.dataSource = new HikariDataSource(config);
    }

    @Override
    public Connection openConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public void close() {
        dataSource.close();
    }
}
