package com.gitee.garnetia.bee.util;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quiet closing of JDBC resources.
 */
public class JdbcUtils {

    private static final Logger LOG = LoggerFactory.getLogger(JdbcUtils.class);

    private JdbcUtils() {
    }

    /**
     * Closes the statement, if any; an error is logged and not thrown.
     */
    public static void closeStatement(Statement statement) {
        if (statement == null) {
            return;
        }
        try {
            statement.close();
        } catch (Exception e) {
            LOG.debug("Could not close statement: {}", e.getMessage());
        }
    }

    /**
     * Closes the result set, if any; an error is logged and not thrown.
     */
    public static void closeResultSet(ResultSet resultSet) {
        if (resultSet == null) {
            return;
        }
        try {
            resultSet.close();
        } catch (Exception e) {
            LOG.debug("Could not close result set: {}", e.getMessage());
        }
    }
}
