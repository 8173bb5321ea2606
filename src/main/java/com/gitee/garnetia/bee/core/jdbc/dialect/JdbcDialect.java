package com.gitee.garnetia.bee.core.jdbc.dialect;

import com.gitee.garnetia.bee.core.jdbc.QueryResult;
import com.gitee.garnetia.bee.core.jdbc.enums.DataSourceType;
import com.gitee.garnetia.bee.core.jdbc.relational.BeeTableType;
import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;
import com.gitee.garnetia.bee.core.jdbc.relational.DatabaseVersion;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaColumn;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaDataSource;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaTable;
import com.gitee.garnetia.bee.core.jdbc.relational.SchemaIdentifier;
import com.gitee.garnetia.bee.core.jdbc.relational.SimpleMetaTable;

import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The metadata, DDL and query calls of one kind of data source. Closing the dialect releases its
 * connections.
 */
public interface JdbcDialect extends AutoCloseable {

    DataSourceType getDataSourceType();

    /**
     * Connects with the given settings, not this dialect's, and describes the server.
     */
    MetaDataSource testConnection(ConnectionInfo connectionInfo);

    DatabaseVersion getDatabaseVersion();

    List<String> getDatabases();

    List<String> getSchemas();

    List<String> getTableNames(String schemaName);

    List<SimpleMetaTable> getSimpleTables(String schemaName);

    /**
     * Returns the table, with its columns when containColumn is set. An absent table gives null or
     * an exception, depending on the dialect.
     */
    MetaTable getSchemaTable(String schemaName, String tableName, boolean containColumn);

    List<MetaTable> getSchemaTables(String schemaName);

    /**
     * Returns the primary-key columns in key order.
     */
    LinkedHashSet<String> getPrimaryKeys(String schemaName, String tableName);

    List<MetaColumn> getSchemaColumns(String schemaName, String tableName);

    /**
     * Returns the DDL that creates the table or view.
     */
    String showCreateTable(BeeTableType type, String schemaName, String tableName);

    /**
     * Returns the statement of the query running now, e.g. to cancel it, or null.
     */
    Statement getQueryStatement();

    CompletableFuture<QueryResult> asyncQuery(String sql);

    CompletableFuture<QueryResult> asyncQuery(String schema, String sql);

    CompletableFuture<QueryResult> asyncQuery(String sql, int maxRecords);

    CompletableFuture<QueryResult> asyncQuery(String schema, String sql, int maxRecords);

    QueryResult query(String sql);

    /**
     * Runs the query in the given schema.
     */
    QueryResult query(String schema, String sql);

    /**
     * Runs the query and keeps at most maxRecords rows; 0 or less keeps all.
     */
    QueryResult query(String sql, int maxRecords);

    QueryResult query(String schema, String sql, int maxRecords);

    /**
     * Runs a query that counts, with the parameters bound in order, and returns its number.
     */
    long queryCount(String sql, Object... params);

    /**
     * Runs the query with the parameters bound in order; each row maps column labels to values.
     */
    List<Map<String, Object>> queryForList(String sql, Object... params);

    Boolean execute(String sql);

    Boolean execute(String schema, String sql);

    CompletableFuture<Boolean> asyncExecute(String sql);

    CompletableFuture<Boolean> asyncExecute(String schema, String sql);

    /**
     * Runs the statement with the parameters bound in order and returns the count of rows changed.
     */
    Integer executeUpdate(String sql, Object... params);

    Integer executeUpdate(SchemaIdentifier schema, String sql, Object... params);

    CompletableFuture<Integer> asyncExecuteUpdate(String sql, Object... params);

    CompletableFuture<Integer> asyncExecuteUpdate(SchemaIdentifier schema, String sql, Object... params);
}
