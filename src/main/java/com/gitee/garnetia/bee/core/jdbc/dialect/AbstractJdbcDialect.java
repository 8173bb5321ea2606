package com.gitee.garnetia.bee.core.jdbc.dialect;

import com.gitee.garnetia.bee.core.jdbc.ConnectionFactory;
import com.gitee.garnetia.bee.core.jdbc.ConnectionProxy;
import com.gitee.garnetia.bee.core.jdbc.DriverConnectionFactory;
import com.gitee.garnetia.bee.core.jdbc.JdbcInvocationHandler;
import com.gitee.garnetia.bee.core.jdbc.NamedParameterStatement;
import com.gitee.garnetia.bee.core.jdbc.QueryResult;
import com.gitee.garnetia.bee.core.jdbc.relational.BeeTableType;
import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;
import com.gitee.garnetia.bee.core.jdbc.relational.DatabaseVersion;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaColumn;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaDataSource;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaTable;
import com.gitee.garnetia.bee.core.jdbc.relational.SchemaIdentifier;
import com.gitee.garnetia.bee.core.jdbc.relational.SimpleMetaTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The generic JDBC behaviour of the dialects: connections from a pool over the dialect's driver,
 * or through a proxy of a caller's own connection; schemas from the driver's metadata; tables and
 * columns from the dialect's SQL, whose labels are those of StarRocksJdbcDialect and
 * Gbase8aJdbcDialect; queries and updates.
 */
public abstract class AbstractJdbcDialect implements JdbcDialect {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractJdbcDialect.class);

    protected ConnectionInfo connectionInfo;

    protected ConnectionFactory connectionFactory;

    private Connection connection;

    private volatile Statement queryStatement;

    /**
     * Stores the settings, then makes the pool with the dialect's default connection properties,
     * over which the settings' own properties win.
     */
    public AbstractJdbcDialect(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
        Map<String, String> properties = Maps.newHashMap();
        connectionProperties(properties);
        if (connectionInfo.getProperties() != null) {
            properties.putAll(connectionInfo.getProperties());
        }
        this.connectionFactory = createConnectionFactory(properties);
    }

    /**
     * Works on the caller's connection, which the dialect's calls leave open.
     */
    public AbstractJdbcDialect(Connection connection) {
        this.connection = connection;
    }

    protected abstract Driver getDriver() throws SQLException;

    /**
     * Instantiates the named driver class; a failure is rethrown unchecked.
     */
    protected Driver loadDriver(String driverClass) {
        try {
            return (Driver) Class.forName(driverClass).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Load driver " + driverClass + " failed: " + e.getMessage(), e);
        }
    }

    protected String getJdbcUrl() {
        return connectionInfo.getUrl();
    }

    /**
     * Puts the dialect's default driver properties; none here.
     */
    protected void connectionProperties(Map<String, String> connectionProperties) {
    }

    public ConnectionFactory createConnectionFactory(Map<String, String> properties) {
        try {
            return new DriverConnectionFactory(getDriver(), getJdbcUrl(), connectionInfo, properties, null);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Returns a pooled connection, or a proxy of the caller's connection whose close leaves it
     * open.
     */
    public Connection getConnection() throws SQLException {
        if (this.connectionFactory != null) {
            return this.connectionFactory.openConnection();
        }
        return (Connection) Proxy.newProxyInstance(
                ConnectionProxy.class.getClassLoader(),
                new Class[]{ConnectionProxy.class},
                new JdbcInvocationHandler(this.connection));
    }

    /**
     * Opens a connection of its own through the dialect's driver with the argument's URL, user
     * and password, and closes it after reading the metadata and version.
     */
    @Override
    public MetaDataSource testConnection(ConnectionInfo connectionInfo) {
        Properties info = new Properties();
        if (connectionInfo.getUsername() != null) {
            info.setProperty("user", connectionInfo.getUsername());
        }
        if (connectionInfo.getPassword() != null) {
            info.setProperty("password", connectionInfo.getPassword());
        }
        try (Connection connection = getDriver().connect(connectionInfo.getUrl(), info)) {
            if (connection == null) {
                throw new SQLException("No suitable driver for " + connectionInfo.getUrl());
            }
            return new MetaDataSource(connection.getMetaData(), getDatabaseVersion(connection));
        } catch (SQLException ex) {
            throw new RuntimeException("Test connection failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * Falls back in stages: the product version string, then major and minor numbers with patch 0,
     * then 0.0.0 when the driver rejects those calls with IllegalArgumentException.
     */
    protected DatabaseVersion getDatabaseVersion(Connection connection) {
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            try {
                return new DatabaseVersion(metaData.getDatabaseProductVersion());
            } catch (Throwable e) {
                try {
                    return new DatabaseVersion(metaData.getDatabaseMajorVersion(), metaData.getDatabaseMinorVersion(), 0);
                } catch (IllegalArgumentException incompatibleDriverError) {
                    LOG.debug("Can't determine database version. Use default");
                    return new DatabaseVersion(0, 0, 0);
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException("Get database version failed: " + ex.getMessage(), ex);
        }
    }

    @Override
    public DatabaseVersion getDatabaseVersion() {
        try (Connection connection = getConnection()) {
            return getDatabaseVersion(connection);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public List<String> getDatabases() {
        return getSchemas();
    }

    @Override
    public List<String> getSchemas() {
        try (Connection connection = getConnection()) {
            return listSchemas(connection);
        } catch (SQLException e) {
            throw new RuntimeException("Get Scheme Error: " + e.getMessage(), e);
        }
    }

    /**
     * Lists the driver's schemas that filterSchema keeps; a driver that takes databases as
     * catalogs, such as MySQL's, reports them as catalogs.
     */
    protected List<String> listSchemas(Connection connection) {
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            boolean catalogs = databasesAreCatalogs(metaData);
            try (ResultSet resultSet = catalogs ? metaData.getCatalogs() : metaData.getSchemas()) {
                List<String> schemaNames = Lists.newArrayList();
                while (resultSet.next()) {
                    String schemaName = resultSet.getString(catalogs ? "TABLE_CAT" : "TABLE_SCHEM");
                    if (filterSchema(schemaName)) {
                        schemaNames.add(schemaName);
                    }
                }
                return schemaNames;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Get Scheme Error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns false to leave the schema out; every schema is kept here.
     */
    protected boolean filterSchema(String schemaName) {
        return true;
    }

    /**
     * SQL listing the tables of :schemaName, or only :tableName when tableName is not blank, with
     * the labels TABLE_NAME, TABLE_SCHEMA, TABLE_COMMENT, TABLE_TYPE, TABLE_ENGINE, TABLE_ROWS,
     * DATA_SIZE, TABLE_PARTITION, CREATE_TIME and UPDATE_TIME. A dialect that lists tables
     * otherwise does not need it.
     */
    protected String getSelectTablesSql(String tableName) {
        throw new UnsupportedOperationException();
    }

    /**
     * SQL listing the columns of :schemaName.:tableName in order, with the labels COLUMN_NAME,
     * COLUMN_TYPE, DATA_TYPE, COLUMN_COMMENT, DEFAULT_VALUE, IS_NULLABLE, NUMERIC_PRECISION,
     * NUMERIC_SCALE, DATA_LENGTH and DATETIME_PRECISION.
     */
    protected String getSelectColumnsSql() {
        throw new UnsupportedOperationException();
    }

    /**
     * Maps the TABLE_TYPE labels 'Table', 'View' and 'Materialized View'; anything else is UNKNOW.
     */
    protected BeeTableType getTableType(String type) {
        if (StringUtils.equalsIgnoreCase(type, "Table")) {
            return BeeTableType.TABLE;
        } else if (StringUtils.equalsIgnoreCase(type, "View")) {
            return BeeTableType.VIEW;
        } else if (StringUtils.equalsIgnoreCase(type, "Materialized View")) {
            return BeeTableType.MATERIALIZED_VIEW;
        }
        return BeeTableType.UNKNOW;
    }

    @Override
    public List<String> getTableNames(String schemaName) {
        return getSchemaTables(schemaName).stream().map(MetaTable::getTableName).collect(Collectors.toList());
    }

    @Override
    public List<SimpleMetaTable> getSimpleTables(String schemaName) {
        return getSchemaTables(schemaName).stream().map(table -> {
            SimpleMetaTable simpleTable = new SimpleMetaTable();
            simpleTable.setTableName(table.getTableName());
            simpleTable.setTableType(table.getTableType());
            return simpleTable;
        }).collect(Collectors.toList());
    }

    @Override
    public List<MetaTable> getSchemaTables(String schemaName) {
        return selectTables(schemaName, null);
    }

    /**
     * Returns null when no table matches and throws when more than one does.
     */
    @Override
    public MetaTable getSchemaTable(String schemaName, String tableName, boolean containColumn) {
        List<MetaTable> tables = selectTables(schemaName, tableName);
        if (tables.isEmpty()) {
            return null;
        }
        if (tables.size() > 1) {
            throw new RuntimeException(String.format("table %s.%s has more than one", schemaName, tableName));
        }
        MetaTable table = tables.get(0);
        if (containColumn) {
            table.setColumns(getSchemaColumns(schemaName, tableName));
        }
        return table;
    }

    private List<MetaTable> selectTables(String schemaName, String tableName) {
        try (Connection connection = getConnection();
             NamedParameterStatement statement = new NamedParameterStatement(connection, getSelectTablesSql(tableName))) {
            statement.setQueryTimeout(queryTimeout());
            statement.setString("schemaName", schemaName);
            if (StringUtils.isNotBlank(tableName)) {
                statement.setString("tableName", tableName);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                List<MetaTable> tables = Lists.newArrayList();
                while (resultSet.next()) {
                    MetaTable table = new MetaTable(resultSet.getString("TABLE_SCHEMA"), resultSet.getString("TABLE_NAME"));
                    table.setComment(resultSet.getString("TABLE_COMMENT"));
                    table.setTableType(getTableType(resultSet.getString("TABLE_TYPE")));
                    table.setEngine(resultSet.getString("TABLE_ENGINE"));
                    table.setNumRows(getLong(resultSet, "TABLE_ROWS"));
                    table.setDataSize(getLong(resultSet, "DATA_SIZE"));
                    // The partition key text, e.g. "`dt`, `hour`", names the partition columns.
                    String partition = resultSet.getString("TABLE_PARTITION");
                    if (StringUtils.isNotBlank(partition)) {
                        table.setPartition(true);
                        table.setPartitionKeys(Lists.newArrayList(StringUtils.split(StringUtils.remove(partition, '`'), ", ")));
                    }
                    table.setCreateTime(resultSet.getTimestamp("CREATE_TIME"));
                    table.setUpdateTime(resultSet.getTimestamp("UPDATE_TIME"));
                    tables.add(table);
                }
                return tables;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Get Scheme Error: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the columns with getSelectColumnsSql, their JDBC types from the driver's metadata and
     * the primary key from getPrimaryKeys. Precision is the numeric one, else the datetime one.
     */
    @Override
    public List<MetaColumn> getSchemaColumns(String schemaName, String tableName) {
        LinkedHashSet<String> primaryKeys = getPrimaryKeys(schemaName, tableName);
        try (Connection connection = getConnection();
             NamedParameterStatement statement = new NamedParameterStatement(connection, getSelectColumnsSql())) {
            DatabaseMetaData metaData = connection.getMetaData();
            Map<String, JDBCType> jdbcTypes = Maps.newHashMap();
            try (ResultSet resultSet = metaData.getColumns(catalogOf(metaData, schemaName),
                    schemaOf(metaData, schemaName), tableName, null)) {
                while (resultSet.next()) {
                    jdbcTypes.put(resultSet.getString("COLUMN_NAME"), JDBCType.valueOf(resultSet.getInt("DATA_TYPE")));
                }
            }

            statement.setQueryTimeout(queryTimeout());
            statement.setString("schemaName", schemaName);
            statement.setString("tableName", tableName);
            List<MetaColumn> columns = Lists.newArrayList();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    MetaColumn column = new MetaColumn();
                    String columnName = resultSet.getString("COLUMN_NAME");
                    column.setColumnName(columnName);
                    column.setColumnType(resultSet.getString("COLUMN_TYPE"));
                    column.setDataType(resultSet.getString("DATA_TYPE"));
                    column.setJdbcType(jdbcTypes.get(columnName));
                    column.setComment(resultSet.getString("COLUMN_COMMENT"));
                    column.setDefaultValue(resultSet.getString("DEFAULT_VALUE"));
                    column.setNullable(StringUtils.equalsIgnoreCase(resultSet.getString("IS_NULLABLE"), "YES"));
                    Long precision = getLong(resultSet, "NUMERIC_PRECISION");
                    column.setPrecision(precision != null ? precision : getLong(resultSet, "DATETIME_PRECISION"));
                    Long scale = getLong(resultSet, "NUMERIC_SCALE");
                    column.setScale(scale == null ? null : scale.intValue());
                    column.setLength(getLong(resultSet, "DATA_LENGTH"));
                    column.setUnsigned(StringUtils.containsIgnoreCase(column.getColumnType(), "unsigned"));
                    column.setPrimaryKey(primaryKeys.contains(columnName));
                    column.setPosition(columns.size() + 1);
                    columns.add(column);
                }
            }
            return columns;
        } catch (SQLException e) {
            throw new RuntimeException("Get Scheme Error: " + e.getMessage(), e);
        }
    }

    @Override
    public LinkedHashSet<String> getPrimaryKeys(String schemaName, String tableName) {
        try (Connection connection = getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            Map<Integer, String> keys = new TreeMap<>();
            try (ResultSet resultSet = metaData.getPrimaryKeys(catalogOf(metaData, schemaName),
                    schemaOf(metaData, schemaName), tableName)) {
                while (resultSet.next()) {
                    keys.put(resultSet.getInt("KEY_SEQ"), resultSet.getString("COLUMN_NAME"));
                }
            }
            return new LinkedHashSet<>(keys.values());
        } catch (SQLException e) {
            throw new RuntimeException("Get Scheme Error: " + e.getMessage(), e);
        }
    }

    /**
     * A driver that keeps no schemas in table definitions, such as MySQL's, takes a database as a
     * catalog; the others take it as a schema.
     */
    private static boolean databasesAreCatalogs(DatabaseMetaData metaData) throws SQLException {
        return !metaData.supportsSchemasInTableDefinitions();
    }

    private static String catalogOf(DatabaseMetaData metaData, String schemaName) throws SQLException {
        return databasesAreCatalogs(metaData) ? schemaName : null;
    }

    private static String schemaOf(DatabaseMetaData metaData, String schemaName) throws SQLException {
        return databasesAreCatalogs(metaData) ? null : schemaName;
    }

    /**
     * Label of the column that holds the DDL text in the SHOW CREATE output.
     */
    protected String getDDLColumnName(BeeTableType type) {
        return BeeTableType.VIEW == type ? "Create View" : "Create Table";
    }

    /**
     * Runs SHOW CREATE TABLE, VIEW or MATERIALIZED VIEW and returns the DDL, or null when there is
     * no row.
     */
    @Override
    public String showCreateTable(BeeTableType type, String schemaName, String tableName) {
        String kind = BeeTableType.VIEW == type ? "VIEW"
                : BeeTableType.MATERIALIZED_VIEW == type ? "MATERIALIZED VIEW" : "TABLE";
        String sql = "SHOW CREATE " + kind + " " + quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName);
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            return resultSet.next() ? resultSet.getString(getDDLColumnName(type)) : null;
        } catch (SQLException e) {
            throw new RuntimeException("Get Scheme Error: " + e.getMessage(), e);
        }
    }

    private static String quoteIdentifier(String name) {
        return "`" + StringUtils.replace(name, "`", "``") + "`";
    }

    /**
     * Escapes backslashes and double quotes, so the comment cannot end a double-quoted COMMENT.
     */
    protected static String encodeComment(String comment) {
        return StringUtils.replaceEach(comment, new String[]{"\\", "\""}, new String[]{"\\\\", "\\\""});
    }

    @Override
    public Statement getQueryStatement() {
        return queryStatement;
    }

    @Override
    public CompletableFuture<QueryResult> asyncQuery(String sql) {
        return CompletableFuture.supplyAsync(() -> query(sql));
    }

    @Override
    public CompletableFuture<QueryResult> asyncQuery(String schema, String sql) {
        return CompletableFuture.supplyAsync(() -> query(schema, sql));
    }

    @Override
    public CompletableFuture<QueryResult> asyncQuery(String sql, int maxRecords) {
        return CompletableFuture.supplyAsync(() -> query(sql, maxRecords));
    }

    @Override
    public CompletableFuture<QueryResult> asyncQuery(String schema, String sql, int maxRecords) {
        return CompletableFuture.supplyAsync(() -> query(schema, sql, maxRecords));
    }

    @Override
    public QueryResult query(String sql) {
        return query(null, sql, 0);
    }

    @Override
    public QueryResult query(String schema, String sql) {
        return query(schema, sql, 0);
    }

    @Override
    public QueryResult query(String sql, int maxRecords) {
        return query(null, sql, maxRecords);
    }

    /**
     * While the query runs, getQueryStatement returns its statement.
     */
    @Override
    public QueryResult query(String schema, String sql, int maxRecords) {
        try (Connection connection = getConnection();
             SchemaScope scope = useSchema(connection, schema);
             Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(queryTimeout());
            if (maxRecords > 0) {
                statement.setMaxRows(maxRecords);
            }
            queryStatement = statement;
            try (ResultSet resultSet = statement.executeQuery(sql)) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                List<String> columns = Lists.newArrayList();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    columns.add(metaData.getColumnLabel(i));
                }
                List<List<Object>> rows = Lists.newArrayList();
                while (resultSet.next()) {
                    List<Object> row = Lists.newArrayList();
                    for (int i = 1; i <= columns.size(); i++) {
                        row.add(resultSet.getObject(i));
                    }
                    rows.add(row);
                }
                QueryResult result = new QueryResult();
                result.setColumns(columns);
                result.setRows(rows);
                return result;
            } finally {
                queryStatement = null;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public long queryCount(String sql, Object... params) {
        try (Connection connection = getConnection();
             PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() ? resultSet.getLong(1) : 0L;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public List<Map<String, Object>> queryForList(String sql, Object... params) {
        try (Connection connection = getConnection();
             PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            List<Map<String, Object>> rows = Lists.newArrayList();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public Boolean execute(String sql) {
        return execute(null, sql);
    }

    @Override
    public Boolean execute(String schema, String sql) {
        try (Connection connection = getConnection();
             SchemaScope scope = useSchema(connection, schema);
             Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(queryTimeout());
            return statement.execute(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public CompletableFuture<Boolean> asyncExecute(String sql) {
        return CompletableFuture.supplyAsync(() -> execute(sql));
    }

    @Override
    public CompletableFuture<Boolean> asyncExecute(String schema, String sql) {
        return CompletableFuture.supplyAsync(() -> execute(schema, sql));
    }

    @Override
    public Integer executeUpdate(String sql, Object... params) {
        return update(null, sql, params);
    }

    @Override
    public Integer executeUpdate(SchemaIdentifier schema, String sql, Object... params) {
        return update(schema.getSchemaName(), sql, params);
    }

    private Integer update(String schema, String sql, Object[] params) {
        try (Connection connection = getConnection();
             SchemaScope scope = useSchema(connection, schema);
             PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public CompletableFuture<Integer> asyncExecuteUpdate(String sql, Object... params) {
        return CompletableFuture.supplyAsync(() -> executeUpdate(sql, params));
    }

    @Override
    public CompletableFuture<Integer> asyncExecuteUpdate(SchemaIdentifier schema, String sql, Object... params) {
        return CompletableFuture.supplyAsync(() -> executeUpdate(schema, sql, params));
    }

    private PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        statement.setQueryTimeout(queryTimeout());
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
        }
        return statement;
    }

    /**
     * Switches the connection to the schema, if one is given, until the returned scope closes and
     * switches it back, so that the connection goes back to the pool or its owner as it came.
     * MySQL's driver takes a database as a catalog and PostgreSQL's as a schema; each ignores the
     * other call.
     */
    protected static SchemaScope useSchema(Connection connection, String schema) throws SQLException {
        if (StringUtils.isBlank(schema)) {
            return () -> {
            };
        }
        String previousCatalog = connection.getCatalog();
        String previousSchema = connection.getSchema();
        connection.setCatalog(schema);
        connection.setSchema(schema);
        return () -> {
            if (previousCatalog != null) {
                connection.setCatalog(previousCatalog);
            }
            if (previousSchema != null) {
                connection.setSchema(previousSchema);
            }
        };
    }

    protected interface SchemaScope extends AutoCloseable {

        @Override
        void close() throws SQLException;
    }

    /**
     * The configured query timeout in seconds; 0, meaning none, when there is none.
     */
    private int queryTimeout() {
        if (connectionInfo == null || connectionInfo.getQueryTimeout() == null) {
            return 0;
        }
        return connectionInfo.getQueryTimeout();
    }

    private static Long getLong(ResultSet resultSet, String label) throws SQLException {
        long value = resultSet.getLong(label);
        return resultSet.wasNull() ? null : value;
    }

    @Override
    public void close() throws Exception {
        if (connectionFactory != null) {
            connectionFactory.close();
        }
    }
}
