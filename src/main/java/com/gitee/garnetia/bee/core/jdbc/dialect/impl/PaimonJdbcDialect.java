/*
 * Reads catalog metadata, meaning schema names and table names, by running SQL over JDBC against
 * the tables paimon_database_properties and paimon_tables. An instance is built in one of two
 * ways. From a ConnectionInfo, it builds a connection factory on the MySQL JDBC driver. From a
 * live Connection, each call wraps that connection in a proxy. Every metadata query opens a
 * connection through getConnection inside try-with-resources, applies the optional query timeout,
 * reads the rows, and closes the result set in a finally block. Most query and execute operations
 * throw UnsupportedOperationException, and close shuts down only the factory.
 */
package com.gitee.garnetia.bee.core.jdbc.dialect.impl;

import com.gitee.garnetia.bee.core.jdbc.ConnectionFactory;
import com.gitee.garnetia.bee.core.jdbc.ConnectionProxy;
import com.gitee.garnetia.bee.core.jdbc.DriverConnectionFactory;
import com.gitee.garnetia.bee.core.jdbc.JdbcInvocationHandler;
import com.gitee.garnetia.bee.core.jdbc.NamedParameterStatement;
import com.gitee.garnetia.bee.core.jdbc.QueryResult;
import com.gitee.garnetia.bee.core.jdbc.dialect.AbstractJdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.dialect.JdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.enums.DataSourceType;
import com.gitee.garnetia.bee.core.jdbc.enums.FileFormat;
import com.gitee.garnetia.bee.core.jdbc.relational.BeeTableType;
import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;
import com.gitee.garnetia.bee.core.jdbc.relational.DatabaseVersion;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaColumn;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaDataSource;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaTable;
import com.gitee.garnetia.bee.core.jdbc.relational.SchemaIdentifier;
import com.gitee.garnetia.bee.core.jdbc.relational.SimpleMetaTable;
import com.gitee.garnetia.bee.util.JdbcUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.mysql.cj.jdbc.Driver;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaimonJdbcDialect implements JdbcDialect {

    /**
     * Used only by the version fallback in getDatabaseVersion(Connection), when the driver cannot
     * report a version.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AbstractJdbcDialect.class);

    /**
     * DISTINCT collapses repeated database names into one row each, and the 'default' database is
     * never listed.
     */
    private static final String QUERY_SCHEMA_SQL = "select distinct database_name from paimon_database_properties where database_name <> 'default'";

    /**
     * Stays null when the instance is built from a Connection, so every timeout check tests it for
     * null before reading it.
     */
    private ConnectionInfo connectionInfo;

    /**
     * Set only by the ConnectionInfo constructor; getConnection prefers it over the raw connection
     * below.
     */
    private ConnectionFactory connectionFactory;
    /**
     * Set only by the Connection constructor and never closed by this class.
     */
    private Connection connection;

    /**
     * A null argument returns early and leaves every field null.
     */
    public PaimonJdbcDialect(ConnectionInfo connectionInfo) {
        if (connectionInfo == null) {
            return;
        }
        this.connectionInfo = connectionInfo;
        Map<String, String> properties = connectionInfo.getProperties();
        // Replaces null properties with an empty map so the factory always receives a non-null
        // map.
        if (properties == null) {
            properties = Maps.newHashMap();
        }
        this.connectionFactory = createConnectionFactory(properties);
    }

    /**
     * Reads the connectionInfo field, so it must run after that field is assigned, as the
     * constructor does. Any failure is rethrown unchecked with its message and cause kept.
     */
    public ConnectionFactory createConnectionFactory(Map<String, String> properties) {
        try {
            return new DriverConnectionFactory(new Driver(),
                    connectionInfo.getUrl(), connectionInfo, properties, null);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * connectionInfo stays null here, so no query timeout is ever applied to statements run on
     * this connection.
     */
    public PaimonJdbcDialect(Connection connection) {
        this.connection = connection;
    }

    @Override
    public DataSourceType getDataSourceType() {
        return DataSourceType.PAIMON;
    }

    /**
     * Opens a fresh connection from the factory when one exists; otherwise it wraps the shared
     * connection given at construction.
     */
    private Connection getConnection() throws SQLException {
        if (this.connectionFactory != null) {
            return this.connectionFactory.openConnection();
        }

        // A new proxy is made on each call around the same underlying connection. Callers close it
        // in try-with-resources, and what that close does is decided by JdbcInvocationHandler.
        return createConnectionProxy(this.connection);
    }

    private Connection createConnectionProxy(Connection con) {
        return (Connection) Proxy.newProxyInstance(
                ConnectionProxy.class.getClassLoader(),
                new Class[]{ConnectionProxy.class},
                new JdbcInvocationHandler(con));
    }

    /**
     * Ignores this instance's factory and fields and connects through DriverManager using the URL
     * and credentials of the argument. The connection is closed when the method returns, and any
     * SQLException is rethrown with a "Test connection failed:" prefix.
     */
    @Override
    public MetaDataSource testConnection(ConnectionInfo connectionInfo) {
        try (Connection connection = DriverManager.getConnection(
                connectionInfo.getUrl(), connectionInfo.getUsername(), connectionInfo.getPassword())) {
            DatabaseVersion version = getDatabaseVersion(connection);
            return new MetaDataSource(connection.getMetaData(), version);
        } catch (SQLException ex) {
            throw new RuntimeException("Test connection failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * Tries three sources in turn. First it parses the product version string. If that throws
     * anything, it uses major and minor with patch 0, for example 5 and 7 giving 5.7.0. If that
     * throws IllegalArgumentException, it returns 0.0.0. An SQLException from the metadata calls,
     * including those in the fallback, reaches the outer catch.
     */
    private DatabaseVersion getDatabaseVersion(Connection connection) {
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            try {
                return new DatabaseVersion(metaData.getDatabaseProductVersion());
            } catch (Throwable e) {
                try {
                    int major = metaData.getDatabaseMajorVersion();
                    int minor = metaData.getDatabaseMinorVersion();
                    return new DatabaseVersion(major, minor, 0);
                } catch (IllegalArgumentException incompatibleDriverError) {
                    LOG.debug("Can't determine database version. Use default");
                    return new DatabaseVersion(0, 0, 0);
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException("Test connection failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * The version is only available through testConnection; this no-argument form always throws.
     */
    @Override
    public DatabaseVersion getDatabaseVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> getDatabases() {
        return getSchemas();
    }

    /**
     * Returns names in the order the query yields them, since the SQL has no ORDER BY, and returns
     * an empty list when no rows match. The result set lives outside the try so that the finally
     * block can close it; the statement and connection are closed first by try-with-resources.
     */
    @Override
    public List<String> getSchemas() {
        ResultSet resultSet = null;
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(QUERY_SCHEMA_SQL)) {
            // A timeout is set only when a ConnectionInfo exists and carries one.
            if (connectionInfo != null && connectionInfo.getQueryTimeout() != null) {
                preparedStatement.setQueryTimeout(connectionInfo.getQueryTimeout());
            }
            resultSet = preparedStatement.executeQuery();

            List<String> schemas = Lists.newArrayList();
            while (resultSet.next()) {
                String schemaName = resultSet.getString("database_name");
                schemas.add(schemaName);
            }
            return schemas;
        } catch (SQLException e) {
            throw new RuntimeException("Get Scheme Error", e);
        } finally {
            JdbcUtils.closeResultSet(resultSet);
        }
    }

    /**
     * A blank name (null, empty or spaces) drops the table filter entirely; "orders" appends "and
     * table_name = :tableName". Any caller must bind :tableName under the same isNotBlank test, or
     * the parameter is left unbound.
     */
    private String getSelectTablesSql(String tableName) {
        String sql = "select database_name, table_name from paimon_tables where database_name = :schemaName";
        if (StringUtils.isNotBlank(tableName)) {
            sql += " and table_name = :tableName";
        }
        return sql;
    }

    /**
     * Every row becomes a MetaTable typed TABLE with the PAIMON file format. schemaName is bound
     * as given, even when it is null.
     */
    private List<MetaTable> getSchemaTables(String schemaName, String tableName) {
        ResultSet resultSet = null;
        String sql = getSelectTablesSql(tableName);
        try (Connection connection = getConnection();
             NamedParameterStatement preparedStatement = new NamedParameterStatement(connection, sql)) {
            if (connectionInfo != null && connectionInfo.getQueryTimeout() != null) {
                preparedStatement.setQueryTimeout(connectionInfo.getQueryTimeout());
            }
            // Parameters are bound by the names used in getSelectTablesSql, so renaming one
            // requires changing both places.
            preparedStatement.setString("schemaName", schemaName);
            if (StringUtils.isNotBlank(tableName)) {
                preparedStatement.setString("tableName", tableName);
            }
            resultSet = preparedStatement.executeQuery();

            List<MetaTable> tables = Lists.newArrayList();
            while (resultSet.next()) {
                String dbName = resultSet.getString("database_name");
                String tblName = resultSet.getString("table_name");
                MetaTable metaTable = new MetaTable(dbName, tblName);
                metaTable.setTableType(BeeTableType.TABLE);
                metaTable.setFileFormat(FileFormat.PAIMON);

                tables.add(metaTable);
            }
            return tables;
        } catch (SQLException e) {
            throw new RuntimeException("Get Scheme Error", e);
        } finally {
            JdbcUtils.closeResultSet(resultSet);
        }
    }

    /**
     * Returns null when nothing matches and throws when more than one row matches. A blank
     * tableName removes the table filter, so with two tables in the schema it throws instead of
     * returning one. Columns come from getSchemaColumns, which returns an empty list, so
     * containColumn=true sets an empty column list.
     */
    @Override
    public MetaTable getSchemaTable(String schemaName, String tableName, boolean containColumn) {
        List<MetaTable> tables = getSchemaTables(schemaName, tableName);

        if (tables.isEmpty()) {
            return null;
        }
        if (tables.size() > 1) {
            String msg = String.format("table %s.%s has more than one", schemaName, tableName);
            throw new RuntimeException(msg);
        }

        MetaTable tableInfo = tables.get(0);
        if (containColumn) {
            List<MetaColumn> columns = getSchemaColumns(schemaName, tableName);
            tableInfo.setColumns(columns);
        }

        return tableInfo;
    }

    /**
     * Runs the same unfiltered query as getSchemaTables but reads only table_name. Setting the
     * timeout after binding has no effect on the result.
     */
    @Override
    public List<String> getTableNames(String schemaName) {
        ResultSet resultSet = null;
        String sql = getSelectTablesSql(null);
        try (Connection connection = getConnection();
             NamedParameterStatement preparedStatement = new NamedParameterStatement(connection, sql)) {
            preparedStatement.setString("schemaName", schemaName);
            if (connectionInfo != null && connectionInfo.getQueryTimeout() != null) {
                preparedStatement.setQueryTimeout(connectionInfo.getQueryTimeout());
            }
            resultSet = preparedStatement.executeQuery();
            List<String> tableNames = Lists.newArrayList();
            while (resultSet.next()) {
                String tblName = resultSet.getString("table_name");
                tableNames.add(tblName);
            }
            return tableNames;
        } catch (SQLException e) {
            throw new RuntimeException("Get Scheme Error", e);
        } finally {
            JdbcUtils.closeResultSet(resultSet);
        }
    }

    /**
     * Keeps only the table name and type from each MetaTable; the schema name is dropped.
     */
    @Override
    public List<SimpleMetaTable> getSimpleTables(String schemaName) {
        return getSchemaTables(schemaName, null).stream().map(meta -> {
            SimpleMetaTable metaTable = new SimpleMetaTable();
            metaTable.setTableName(meta.getTableName());
            metaTable.setTableType(BeeTableType.TABLE);
            return metaTable;
        }).collect(Collectors.toList());
    }

    /**
     * Delegates with a null table name, so the unfiltered query is used.
     */
    @Override
    public List<MetaTable> getSchemaTables(String schemaName) {
        return getSchemaTables(schemaName, null);
    }

    @Override
    public LinkedHashSet<String> getPrimaryKeys(String schemaName, String tableName) {
        return null;
    }

    @Override
    public List<MetaColumn> getSchemaColumns(String schemaName, String tableName) {
        return Collections.emptyList();
    }

    @Override
    public String showCreateTable(BeeTableType type, String schemaName, String tableName) {
        return "";
    }

    /**
     * This and the query, count, execute and update methods below, apart from the two that return
     * values, throw UnsupportedOperationException, so callers must not route SQL execution through
     * this dialect.
     */
    @Override
    public Statement getQueryStatement() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<QueryResult> asyncQuery(String sql) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<QueryResult> asyncQuery(String schema, String sql) {
        return null;
    }

    @Override
    public CompletableFuture<QueryResult> asyncQuery(String sql, int maxRecords) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<QueryResult> asyncQuery(String schema, String sql, int maxRecords) {
        throw new UnsupportedOperationException();
    }

    @Override
    public QueryResult query(String sql) {
        throw new UnsupportedOperationException();
    }

    @Override
    public QueryResult query(String schema, String sql) {
        throw new UnsupportedOperationException();
    }

    @Override
    public QueryResult query(String sql, int maxRecords) {
        throw new UnsupportedOperationException();
    }

    @Override
    public QueryResult query(String schema, String sql, int maxRecords) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long queryCount(String sql, Object... params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Map<String, Object>> queryForList(String sql, Object... params) {
        return Collections.emptyList();
    }

    @Override
    public Boolean execute(String sql) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Boolean execute(String schema, String sql) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<Boolean> asyncExecute(String sql) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<Boolean> asyncExecute(String schema, String sql) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Integer executeUpdate(String sql, Object... params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Integer executeUpdate(SchemaIdentifier schema, String sql, Object... params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<Integer> asyncExecuteUpdate(String sql, Object... params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<Integer> asyncExecuteUpdate(SchemaIdentifier schema, String sql, Object... params) {
        throw new UnsupportedOperationException();
    }

    /**
     * Closes only the factory and swallows its exceptions, so close never fails on its account. A
     * connection passed to the Connection constructor stays open and remains the caller's to
     * close.
     */
    @Override
    public void close() throws Exception {
        if (connectionFactory != null) {
            try {
                connectionFactory.close();
            } catch (Exception ignored) {
            }
        }
    }
}
