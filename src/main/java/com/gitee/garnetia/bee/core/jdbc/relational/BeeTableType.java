package com.gitee.garnetia.bee.core.jdbc.relational;

/**
 * The kind of a table; UNKNOW when the source does not tell.
 */
public enum BeeTableType {
    UNKNOW,
    TABLE,
    VIEW,
    EXTERNAL_TABLE,
    MATERIALIZED_VIEW
}
