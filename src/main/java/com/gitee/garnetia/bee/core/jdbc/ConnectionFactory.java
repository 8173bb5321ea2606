package com.gitee.garnetia.bee.core.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out connections to one data source.
 */
public interface ConnectionFactory extends AutoCloseable {

    /**
     * Returns a connection that the caller closes.
     */
    Connection openConnection() throws SQLException;

    /**
     * Releases every connection the factory holds.
     */
    @Override
    void close();
}
