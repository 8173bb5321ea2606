package com.gitee.garnetia.bee.core.jdbc;

import java.sql.Connection;

/**
 * A connection handed out in place of a caller's own, through a JdbcInvocationHandler.
 */
public interface ConnectionProxy extends Connection {
}
