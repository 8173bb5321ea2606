package com.gitee.garnetia.bee.core.jdbc.relational;

import lombok.Data;

/**
 * A table's name and kind, without the rest of its metadata.
 */
@Data
public class SimpleMetaTable {

    private String tableName;

    private BeeTableType tableType;
}
