package com.gitee.garnetia.bee.core.jdbc;

import java.util.List;

import lombok.Data;

/**
 * What a query returns: the column labels, then one list of values per row in the same order.
 */
@Data
public class QueryResult {

    private List<String> columns;

    private List<List<Object>> rows;
}
