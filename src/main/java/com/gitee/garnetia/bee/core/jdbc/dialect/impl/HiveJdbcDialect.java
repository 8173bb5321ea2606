/*
 * Hive dialect that runs most metadata, query and connection operations as a Hadoop user, through
 * Kerberos or a SIMPLE user, by passing the base dialect's work to runSecured. Table and column
 * metadata come from switching the session's DDL output to JSON, running `show tables` or
 * `describe extended`, and parsing the single JSON value that comes back. getTable then sorts a
 * table into Iceberg, Paimon, Hudi or plain Hive by its parameters and input format, and fills
 * partition keys, primary keys and filtered properties to match. JDBC types for columns come from
 * the Hive driver's JdbcColumn through a reflective handle looked up at construction. A static
 * helper goes the other way and builds a CREATE TABLE statement from a MetaTable by mapping JDBC
 * types to Hive types.
 */
package com.gitee.garnetia.bee.core.jdbc.dialect.impl;

import com.gitee.garnetia.bee.core.jdbc.ConnectionFactory;
import com.gitee.garnetia.bee.core.jdbc.QueryResult;
import com.gitee.garnetia.bee.core.jdbc.dialect.AbstractJdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.enums.DataSourceType;
import com.gitee.garnetia.bee.core.jdbc.enums.FileFormat;
import com.gitee.garnetia.bee.core.jdbc.relational.BeeTableType;
import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaColumn;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaDataSource;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaTable;
import com.gitee.garnetia.bee.core.jdbc.relational.SchemaIdentifier;
import com.gitee.garnetia.bee.util.JsonUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.security.SaslRpcServer;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authentication.util.KerberosName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both constructors run init after the base constructor, so the reflective lookup happens once for
 * each dialect instance.
 */
public class HiveJdbcDialect extends AbstractJdbcDialect {

    private static final Logger LOG = LoggerFactory.getLogger(HiveJdbcDialect.class);

    /**
     * Handle to the static JdbcColumn.hiveTypeToSqlType(String). It stays null when the driver
     * class or method is missing. Its invocation in getTable then throws, the exception is caught,
     * and the column's jdbcType stays null.
     */
    private Method hiveTypeToSqlTypeMethod;

    @Override
    public DataSourceType getDataSourceType() {
        return DataSourceType.HIVE;
    }

    public HiveJdbcDialect(ConnectionInfo connectionInfo) {
        super(connectionInfo);
        init();
    }

    public HiveJdbcDialect(Connection connection) {
        super(connection);
        init();
    }

    /**
     * A failed lookup is only logged, so the dialect still works without the Hive driver on the
     * classpath. Only the JDBC type of columns read by getTable is lost.
     */
    private void init() {
        try {
            Class<?> clazz = Class.forName("org.apache.hive.jdbc.JdbcColumn");
            this.hiveTypeToSqlTypeMethod = clazz.getMethod("hiveTypeToSqlType", String.class);
            hiveTypeToSqlTypeMethod.setAccessible(true);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * Runs the callable as a Hadoop user so the driver's connection and login work see that
     * identity, or as it is when the dialect has no settings. Kerberos is chosen when any of
     * principal, krb5 file or keytab is non-blank.
     * Otherwise a SIMPLE user named after the connection username is used. Any exception, checked
     * or not, comes back wrapped in a RuntimeException that names the auth mode.
     */
    protected <T> T runSecured(final Callable<T> securedCallable) {
        // The value starts as "simple" so the error message names a mode even when the failure
        // comes before Kerberos is chosen. This includes failures of the callable when there are
        // no connection settings.
        String authentication = "simple";
        try {
            // A dialect on the caller's own connection has no settings, so there is no login to make.
            if (connectionInfo == null) {
                return securedCallable.call();
            }
            UserGroupInformation userGroupInformation;
            // Kerberos is chosen when any one of the three settings is present. The username is
            // then ignored.
            if (StringUtils.isNotBlank(connectionInfo.getPrincipal())
                    || StringUtils.isNotBlank(connectionInfo.getKrb5File())
                    || StringUtils.isNotBlank(connectionInfo.getKeytabFile())) {
                authentication = "kerberos";
                userGroupInformation = loginToKerberos();
            } else {
                String hadoopPrincipal = connectionInfo.getUsername();
                userGroupInformation = UserGroupInformation.createRemoteUser(hadoopPrincipal,
                        SaslRpcServer.AuthMethod.SIMPLE);
                // setLoginUser replaces the process-wide Hadoop login user, so code elsewhere in
                // the JVM that asks for the login user sees this name from now on.
                UserGroupInformation.setLoginUser(userGroupInformation);
            }
            // The method reference turns the Callable into a PrivilegedExceptionAction, so checked
            // exceptions from the work leave doAs instead of being swallowed. The catch below then
            // wraps whatever comes out.
            return userGroupInformation.doAs((PrivilegedExceptionAction<T>) securedCallable::call);
        } catch (final Exception e) {
            String msg = "Authentication: " + authentication + " 登录失败: " + e.getMessage();
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Returns the current Hadoop user when it is already logged in from a keytab. Otherwise it
     * applies the connection's Hadoop configuration and logs in with the configured principal and
     * keytab. In both cases the ticket is checked and renewed from the keytab before the user is
     * returned.
     */
    private UserGroupInformation loginToKerberos() throws IOException {
        // The krb5 path is a JVM-wide system property; without a krb5 file the JVM's own krb5
        // config stays. resetDefaultRealm makes KerberosName re-read the default realm from the
        // config instead of keeping a cached one.
        if (StringUtils.isNotBlank(connectionInfo.getKrb5File())) {
            System.setProperty("java.security.krb5.conf", connectionInfo.getKrb5File());
        }
        KerberosName.resetDefaultRealm();

        // Checking isFromKeytab first skips a new keytab login on each call once the current user
        // already holds one.
        UserGroupInformation connectUgi = UserGroupInformation.getCurrentUser();
        if (!connectUgi.isFromKeytab()) {
            // The configuration must be set before the login call so that the login uses the
            // connection's security settings.
            UserGroupInformation.setConfiguration(connectionInfo.getConfiguration());

            String hadoopPrincipal = connectionInfo.getPrincipal();
            connectUgi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(
                    hadoopPrincipal, connectionInfo.getKeytabFile());
        }
        // The ticket is renewed from the keytab only when it is close to expiry, so calling this
        // on every operation keeps long-lived users logged in.
        connectUgi.checkTGTAndReloginFromKeytab();
        return connectUgi;
    }

    @Override
    protected Driver getDriver() {
        return loadDriver(DataSourceType.HIVE.getDriverClass());
    }

    @Override
    protected String getJdbcUrl() {
        // Kerberos is detected here from the Hive principal, not from the client principal used in
        // runSecured. The principal part is appended only when the URL has none, so a principal
        // already written in the URL wins. For example, ".../db" with Hive principal P becomes
        // ".../db;principal=P".
        String jdbcUrl = connectionInfo.getUrl();
        if ((StringUtils.isNotBlank(connectionInfo.getHivePrincipal())
                || StringUtils.isNotBlank(connectionInfo.getKrb5File())
                || StringUtils.isNotBlank(connectionInfo.getKeytabFile()))
                && !StringUtils.contains(jdbcUrl, ";principal=")) {
            jdbcUrl = jdbcUrl + ";principal=" + connectionInfo.getHivePrincipal();
        }
        return jdbcUrl;
    }

    @Override
    protected String getDDLColumnName(BeeTableType type) {
        // SHOW CREATE TABLE returns the DDL in a column with this name, whatever the table type.
        return "createtab_stmt";
    }

    /**
     * This and the overrides below only pass the base implementation to runSecured, so the base
     * class's connection opening and statements run as the Hadoop user. Any exception they throw
     * comes back as a RuntimeException.
     */
    @Override
    public final List<String> getSchemas() {
        return runSecured(super::getSchemas);
    }

    @Override
    public ConnectionFactory createConnectionFactory(Map<String, String> properties) {
        return runSecured(() -> super.createConnectionFactory(properties));
    }

    @Override
    public Connection getConnection() throws SQLException {
        return runSecured(super::getConnection);
    }

    @Override
    public MetaDataSource testConnection(ConnectionInfo connectionInfo) {
        return runSecured(() -> super.testConnection(connectionInfo));
    }

    @Override
    protected List<String> listSchemas(Connection connection) {
        return runSecured(() -> super.listSchemas(connection));
    }

    @Override
    public List<String> getTableNames(String schemaName) {
        return runSecured(() -> super.getTableNames(schemaName));
    }

    @Override
    public List<MetaTable> getSchemaTables(String schemaName) {
        // Uses this class's JSON-based getTables instead of the base class's listing.
        return runSecured(() -> getTables(schemaName));
    }

    @Override
    public List<MetaColumn> getSchemaColumns(String schemaName, String tableName) {
        // Reads the columns in two passes. JDBC metadata gives each column's JDBCType by name, and
        // `describe extended` JSON gives names, Hive type strings, comments and partition flags. A
        // column that the JDBC metadata does not report gets a null jdbcType. getConnection here
        // is the override, so it enters runSecured again inside this one.
        return runSecured(() -> {
            // Resources close in reverse order, so the output scope sets the format back to text
            // before the connection is closed.
            try (Connection connection = getConnection();
                 SchemaScope output = useJsonOutput(connection)) {
                List<MetaColumn> columns = new ArrayList<>();

                Map<String, JDBCType> jdbcTypeMap = Maps.newHashMap();
                // Under JDBC, the schema and table arguments are LIKE patterns, so "_" or "%" in a
                // name can match other tables too.
                try (ResultSet results = connection.getMetaData().getColumns(null, schemaName, tableName, null)) {
                    while (results.next()) {
                        String columnName = results.getString("COLUMN_NAME");
                        int jdbcType = results.getInt("DATA_TYPE");
                        // JDBCType.valueOf(int) throws IllegalArgumentException for a type code
                        // with no JDBCType constant. That exception is not caught here and is
                        // wrapped by runSecured.
                        jdbcTypeMap.put(columnName, JDBCType.valueOf(jdbcType));
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("Get Scheme Error: " + e.getMessage(), e);
                }

                String sql = " describe extended " + quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName);
                try (PreparedStatement preparedStatement = connection.prepareStatement(sql);
                     ResultSet resultSet = preparedStatement.executeQuery()) {

                    ResultSetMetaData metaData = resultSet.getMetaData();
                    List<String> columnList = new ArrayList<>();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        columnList.add(metaData.getColumnLabel(i));
                    }

                    // With JSON output the whole description is one row, so only the first row is
                    // read. No row at all gives an empty list.
                    if (resultSet.next()) {
                        // The JSON is the first column: col_name up to Hive 3, json from Hive 4 on.
                        String json = resultSet.getString(1);
                        Map<String, Object> map = JsonUtils.toJavaMap(json);

                        // Each entry of "columns" is a map with the keys name, type and comment.
                        ArrayList<LinkedHashMap<String, String>> cols = (ArrayList<LinkedHashMap<String, String>>) map.get("columns");
                        for (LinkedHashMap<String, String> colMap : cols) {
                            MetaColumn field = new MetaColumn();
                            field.setColumnName(colMap.get("name"));
                            field.setDataType(colMap.get("type"));
                            field.setJdbcType(jdbcTypeMap.get(field.getColumnName()));
                            field.setComment(colMap.get("comment"));
                            columns.add(field);
                        }

                        LinkedHashMap<String, Object> tableInfo = (LinkedHashMap<String, Object>) map.get("tableInfo");
                        ArrayList<LinkedHashMap<String, String>> partitionKeys = (ArrayList<LinkedHashMap<String, String>>) tableInfo.get("partitionKeys");
                        // Each partition key marks the first column of the same name. A key with
                        // no matching column in the list marks nothing.
                        for (LinkedHashMap<String, String> keyMap : partitionKeys) {
                            for (MetaColumn columnInfo : columns) {
                                if (StringUtils.equals(keyMap.get("name"), columnInfo.getColumnName())) {
                                    columnInfo.setPartitionField(true);
                                    break;
                                }
                            }
                        }
                    }
                }
                return columns;
            } catch (SQLException ex) {
                throw new RuntimeException("Get Scheme Error: " + ex.getMessage(), ex);
            }
        });
    }

    @Override
    public String showCreateTable(BeeTableType type, String schemaName, String tableName) {
        // The table type is not used, because Hive's SHOW CREATE TABLE works the same for every
        // type.
        return runSecured(() -> getCreateHiveTableScript(schemaName, tableName));
    }

    public String getCreateHiveTableScript(String databaseName, String tableName) {
        // The Kerberos context comes from showCreateTable calling this inside runSecured.
        try (Connection connection = getConnection();
             PreparedStatement dbStat =
                     connection.prepareStatement(
                             "SHOW CREATE table " + quoteIdentifier(databaseName) + "." + quoteIdentifier(tableName));
             ResultSet dbResult = dbStat.executeQuery()) {

            // Each result row is one line of the DDL, so the lines are joined with a newline after
            // each one, including the last. An empty result gives the placeholder text instead of
            // an empty string.
            StringBuffer createTableScript = new StringBuffer();
            while (dbResult.next()) {
                createTableScript.append(dbResult.getString(1)).append("\n");
            }
            if (createTableScript.length() > 0) {
                return createTableScript.toString();
            }
            return "DDL is not available";
        } catch (SQLException ex) {
            // This message carries no driver text, but the SQLException stays attached as the
            // cause.
            throw new RuntimeException("Get Scheme Error", ex);
        }
    }

    @Override
    public QueryResult query(String sql) {
        return runSecured(() -> super.query(sql));
    }

    @Override
    public QueryResult query(String sql, int maxRecords) {
        return runSecured(() -> super.query(sql, maxRecords));
    }

    @Override
    public Boolean execute(String sql) {
        return runSecured(() -> super.execute(sql));
    }

    @Override
    public Boolean execute(String schema, String sql) {
        return runSecured(() -> super.execute(schema, sql));
    }

    @Override
    public Integer executeUpdate(String sql, Object... params) {
        return runSecured(() -> super.executeUpdate(sql, params));
    }

    @Override
    public Integer executeUpdate(SchemaIdentifier schema, String sql, Object... params) {
        return runSecured(() -> super.executeUpdate(schema, sql, params));
    }

    @Override
    public CompletableFuture<QueryResult> asyncQuery(String sql, int maxRecords) {
        return runSecured(() -> super.asyncQuery(sql, maxRecords));
    }

    @Override
    public CompletableFuture<QueryResult> asyncQuery(String schema, String sql, int maxRecords) {
        return runSecured(() -> super.asyncQuery(schema, sql, maxRecords));
    }

    @Override
    public MetaTable getSchemaTable(String schemaName, String tableName, boolean containColumn) {
        // The blank checks run before runSecured, so bad names fail with IllegalStateException and
        // no login is made. containColumn is not consulted, because getTable always fills the
        // columns.
        if (StringUtils.isBlank(schemaName)) {
            throw new IllegalStateException("schemaName can not blank");
        }

        if (StringUtils.isBlank(tableName)) {
            throw new IllegalStateException("tableName can not blank");
        }

        return runSecured(() -> getTable(schemaName, tableName));
    }

    protected List<MetaTable> getTables(final String schemaName) {
        // Three scopes close in reverse order: the schema scope first, then the output format is
        // reset, then the connection is closed.
        try (Connection connection = getConnection();
             SchemaScope output = useJsonOutput(connection);
             SchemaScope schema = useSchema(connection, schemaName)) {
            String sql = "show tables";
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql);
                 ResultSet resultSet = preparedStatement.executeQuery()) {

                List<MetaTable> tableList = new ArrayList<>();
                // Each row holds a JSON object whose "tables" array is read, and the names from
                // all rows go into one list in order.
                while (resultSet.next()) {
                    // The JSON is the only column: tab_name up to Hive 3, json from Hive 4 on.
                    String json = resultSet.getString(1);
                    Map<String, Object> map = JsonUtils.toJavaMap(json);

                    ArrayList<String> tables = (ArrayList<String>) map.get("tables");
                    for (String table : tables) {
                        MetaTable tableInfo = new MetaTable();
                        tableInfo.setTableName(table);
                        tableList.add(tableInfo);
                    }
                }
                return tableList;
            }
        } catch (SQLException ex) {
            throw new RuntimeException("Get Scheme Error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Builds a MetaTable from one `describe extended` JSON row. It returns null when there is no
     * row. It throws for a table type that getTableType rejects, and for an unknown provider in
     * parseFileFormat.
     */
    protected MetaTable getTable(String schemaName, String tableName) {
        try (Connection connection = getConnection();
             SchemaScope output = useJsonOutput(connection);
             Statement statement = connection.createStatement()) {

            String descTableSql = " describe extended " + quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName);
            try (ResultSet rs = statement.executeQuery(descTableSql);) {
                if (!rs.next()) {
                    return null;
                }

                String json = rs.getString(1);
                Map<String, Object> map = JsonUtils.toJavaMap(json);
                LinkedHashMap<String, Object> tableInfoMap = (LinkedHashMap<String, Object>) map.get("tableInfo");
                LinkedHashMap<String, String> parameters = (LinkedHashMap<String, String>) tableInfoMap.get("parameters");
                LinkedHashMap<String, Object> sd = (LinkedHashMap<String, Object>) tableInfoMap.get("sd");
                String location = (String) sd.get("location");
                String tableType = (String) tableInfoMap.get("tableType");
                // createTime is in seconds. Multiplying by 1000L makes the product a long, so
                // 2000000000 seconds becomes 2000000000000 ms without int overflow.
                Integer createTime = (Integer) tableInfoMap.get("createTime");

                MetaTable tableInfo = new MetaTable();
                tableInfo.setTableName(tableName);
                tableInfo.setLocation(location);

                // The cast is unchecked and only the size is used, so the real element type, maps,
                // does not matter here.
                ArrayList<String> partitionKeys = (ArrayList<String>) tableInfoMap.get("partitionKeys");
                if (partitionKeys != null && partitionKeys.size() > 0) {
                    tableInfo.setPartition(true);
                }
                // Throws for any table type other than VIEW, VIRTUAL_VIEW, MANAGED_TABLE or
                // EXTERNAL_TABLE.
                tableInfo.setTableType(getTableType(tableType));

                tableInfo.setComment(parameters.getOrDefault("comment", null));
                tableInfo.setCreateTime(new Date(createTime.intValue() * 1000L));
                // transient_lastDdlTime is a string of seconds. It is parsed as a long and scaled
                // to milliseconds. When it is absent, the last DDL time is left unset.
                String lastDdlTime = parameters.getOrDefault("transient_lastDdlTime", null);
                if (lastDdlTime != null) {
                    tableInfo.setLastDdlTime(new Date(Long.parseLong(lastDdlTime) * 1000L));
                }

                // Keeps the table info entries as properties after dropping keys that start with
                // "set", Boolean values and null values. Removing nulls is required because
                // Collectors.toMap throws NullPointerException on a null value. The resulting map
                // does not keep the JSON order.
                Map<String, Object> filterTableInfoMap = tableInfoMap.entrySet().stream()
                        .filter(entry -> !StringUtils.startsWith(entry.getKey(), "set")
                                && entry.getValue() != null
                                && !(entry.getValue() instanceof Boolean))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

                FileFormat fileFormat = parseFileFormat(parameters, sd);
                tableInfo.setFileFormat(fileFormat);

                String hudiType = null;
                String[] primaryKeys = null;
                // Only the Hudi and Paimon branches set primaryKeys. StringUtils.split returns
                // null for a missing parameter, so primaryKeys then stays null and no column is
                // marked.
                if (fileFormat == FileFormat.HUDI) {
                    hudiType = parameters.get("type");
                    tableInfo.setEngine(hudiType);
                    primaryKeys = StringUtils.split(parameters.get("primaryKey"), ",");
                } else if (fileFormat == FileFormat.ICEBERG) {
                    parseIcebergTableProperties(tableInfo, parameters);
                } else if (fileFormat == FileFormat.PAIMON) {
                    primaryKeys = parsePaimonTableProperties(tableInfo, parameters);
                } else {
                    // Plain Hive formats, including UNKNOW, take their partition names from the
                    // filtered "partitionKeys" list of maps.
                    parseHiveTablePartitionName(tableInfo, filterTableInfoMap);
                }

                // The storage descriptor gets the same filter as the table info, for the same
                // toMap reason.
                Map<String, Object> filterSd = sd.entrySet().stream()
                        .filter(entry -> !StringUtils.startsWith(entry.getKey(), "set")
                                && entry.getValue() != null
                                && !(entry.getValue() instanceof Boolean))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                ArrayList<LinkedHashMap<String, Object>> cols = (ArrayList<LinkedHashMap<String, Object>>) filterSd.get("cols");
                List<MetaColumn> columns = new ArrayList<>();
                for (LinkedHashMap<String, Object> colMap : cols) {
                    MetaColumn field = new MetaColumn();
                    String columnName = (String) colMap.get("name");
                    // Columns whose names start with _hoodie_ are left out for every file format,
                    // not only for Hudi tables.
                    if (StringUtils.startsWith(columnName, "_hoodie_")) {
                        continue;
                    }
                    field.setColumnName(columnName);

                    String hiveType = (String) colMap.get("type");
                    field.setDataType(hiveType);
                    field.setComment((String) colMap.get("comment"));

                    try {
                        // Static invoke with the Hive type name without its parameters, e.g. varchar
                        // for varchar(20). Any failure, such as a missing method or an unmapped type,
                        // leaves jdbcType null instead of failing the whole table.
                        int jdbcTypeInt = (int) this.hiveTypeToSqlTypeMethod.invoke(null,
                                StringUtils.substringBefore(hiveType, "("));
                        field.setJdbcType(JDBCType.valueOf(jdbcTypeInt));
                    } catch (Exception ex) {
                        // ignore exception
                    }
                    // Matching is exact, so a key written as " b" after a comma does not match a
                    // column named "b".
                    if (primaryKeys != null && ArrayUtils.contains(primaryKeys, columnName)) {
                        field.setPrimaryKey(true);
                    }
                    columns.add(field);
                }
                tableInfo.setColumns(columns);

                // "cols" is removed from the properties because the same data is already in the
                // columns list. The filtered descriptor then replaces the original "sd" entry.
                filterSd.remove("cols");
                filterTableInfoMap.put("sd", filterSd);

                tableInfo.setProperties(filterTableInfoMap);
                return tableInfo;
            }
        } catch (SQLException ex) {
            throw new RuntimeException("Get Scheme Error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Switches the session's DDL output to JSON until the returned scope closes and sets it back to
     * text, Hive's default, so that the connection goes back to the pool or its owner as it came.
     */
    private static SchemaScope useJsonOutput(Connection connection) throws SQLException {
        // The set statement runs and closes before the scope exists. If it fails, there is no
        // scope to reset the format.
        try (Statement statement = connection.createStatement()) {
            statement.execute("set hive.ddl.output.format=json");
        }
        return () -> {
            try (Statement statement = connection.createStatement()) {
                statement.execute("set hive.ddl.output.format=text");
            }
        };
    }

    /**
     * Wraps the name in backticks and doubles any backtick inside it, so a`b becomes `a``b` and
     * the name cannot end the quoted identifier early.
     */
    private static String quoteIdentifier(String name) {
        return "`" + StringUtils.replace(name, "`", "``") + "`";
    }

    /**
     * Checks in this order: the table_type parameter for ICEBERG or PAIMON, then the provider
     * parameter, then the input format class name. With a provider, valueOf on its upper-case form
     * must match a FileFormat constant, so "delta" gives DELTA and an unknown provider throws
     * IllegalArgumentException.
     */
    private FileFormat parseFileFormat(LinkedHashMap<String, String> parameters, LinkedHashMap<String, Object> sd) {
        String tableType = parameters.get("table_type");
        if (StringUtils.equals(tableType, "ICEBERG")) {
            return FileFormat.ICEBERG;
        }

        if (StringUtils.equals(tableType, "PAIMON")) {
            return FileFormat.PAIMON;
        }

        String provider = parameters.getOrDefault("provider", null);
        if (provider == null) {
            String inputFormat = (String) sd.get("inputFormat");
            if ("org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat".equals(inputFormat)) {
                return FileFormat.PARQUET;
            }
            if ("org.apache.hadoop.hive.ql.io.orc.OrcInputFormat".equals(inputFormat)) {
                return FileFormat.ORC;
            }
            if ("org.apache.hadoop.hive.ql.io.avro.AvroContainerInputFormat".equals(inputFormat)) {
                return FileFormat.AVRO;
            }
            if ("org.apache.hadoop.mapred.TextInputFormat".equals(inputFormat)) {
                return FileFormat.TEXT;
            }
            if (StringUtils.startsWith(inputFormat, "org.apache.paimon")) {
                return FileFormat.PAIMON;
            }
            if (StringUtils.startsWith(inputFormat, "org.apache.hudi.hadoop")) {
                return FileFormat.HUDI;
            }
            if (StringUtils.startsWith(inputFormat, "iceberg")) {
                return FileFormat.ICEBERG;
            }
            if (StringUtils.startsWith(inputFormat, "delta")) {
                return FileFormat.DELTA;
            }
            // Reached when nothing matches, including a null input format, since both equals and
            // StringUtils.startsWith are false for null.
            return FileFormat.UNKNOW;
        } else {
            return FileFormat.valueOf(provider.toUpperCase());
        }
    }

    /**
     * numFiles and numRows are parsed with Long.valueOf, so a non-numeric value throws
     * NumberFormatException. The partition spec is a JSON string whose "fields" entries give the
     * names in order; for example {"fields":[{"name":"dt"}]} gives ["dt"].
     */
    private void parseIcebergTableProperties(MetaTable metaTable, LinkedHashMap<String, String> parameters) {
        if (parameters.containsKey("numFiles")) {
            metaTable.setNumFiles(Long.valueOf(parameters.get("numFiles")));
        }

        if (parameters.containsKey("numRows")) {
            metaTable.setNumRows(Long.valueOf(parameters.get("numRows")));
        }

        if (parameters.containsKey("default-partition-spec")) {
            String json = parameters.get("default-partition-spec");
            LinkedHashMap<String, Object> partitionSpec = JsonUtils.toJavaMap(json);
            ArrayList<LinkedHashMap<String, Object>> fields = (ArrayList<LinkedHashMap<String, Object>>) partitionSpec.get("fields");
            List<String> partitionNames = fields.stream().map(map -> (String) map.get("name")).collect(Collectors.toList());
            metaTable.setPartitionKeys(partitionNames);
        }
    }

    /**
     * Sets the partition keys from the comma-separated "partition" parameter and returns the
     * comma-separated "primary-key" parameter split into an array, or null. StringUtils.split
     * drops empty tokens, so "a,,b" gives ["a","b"].
     */
    private String[] parsePaimonTableProperties(MetaTable metaTable, LinkedHashMap<String, String> parameters) {
        String[] primaryKeys = null;
        if (parameters.containsKey("partition")) {
            String partition = parameters.get("partition");
            String[] partitions = StringUtils.split(partition, ",");
            metaTable.setPartitionKeys(Lists.newArrayList(partitions));
        }

        if (parameters.containsKey("primary-key")) {
            String primaryKey = parameters.get("primary-key");
            primaryKeys = StringUtils.split(primaryKey, ",");
        }
        return primaryKeys;
    }

    /**
     * Each entry of partitionKeys is a map, and only its "name" is taken, keeping the list order.
     */
    private void parseHiveTablePartitionName(MetaTable metaTable, Map<String, Object> filterTableInfoMap) {
        ArrayList<LinkedHashMap<String, Object>> partitionKeyList = (ArrayList<LinkedHashMap<String, Object>>) filterTableInfoMap.get("partitionKeys");
        List<String> partitions = Lists.newArrayList();
        for (LinkedHashMap<String, Object> keyMap : partitionKeyList) {
            partitions.add((String) keyMap.get("name"));
        }
        metaTable.setPartitionKeys(partitions);
    }

    /**
     * Maps Hive's table type names case-insensitively; a VIRTUAL_VIEW is a view. Anything else is
     * rejected.
     */
    @Override
    protected BeeTableType getTableType(String type) {
        if (StringUtils.equalsAnyIgnoreCase(type, "VIEW", "VIRTUAL_VIEW")) {
            return BeeTableType.VIEW;
        } else if (StringUtils.equalsIgnoreCase(type, "MANAGED_TABLE")) {
            return BeeTableType.TABLE;
        } else if (StringUtils.equalsIgnoreCase(type, "EXTERNAL_TABLE")) {
            return BeeTableType.EXTERNAL_TABLE;
        } else {
            throw new IllegalArgumentException("table type is invalid: " + type);
        }
    }

    /**
     * Builds one column line for each column from its JDBC type, nullability and comment. It then
     * adds USING with the given format, or parquet when the format is null, then a primary-key
     * TBLPROPERTIES block when there are keys, then the table comment.
     */
    public static String getCreateTableSql(MetaTable table, FileFormat fileFormat) {
        String createTableDDL = "CREATE TABLE IF NOT EXISTS '" + table.getTableName() + "' (\n";

        List<String> columnStrList = new ArrayList<>();
        // Unsigned integer types are widened one step so that their range fits. For example, an
        // unsigned TINYINT (0 to 255) becomes SMALLINT, and an unsigned BIGINT, up to 20 digits,
        // becomes DECIMAL(20, 0).
        for (MetaColumn metaColumn : table.getColumns()) {
            String colDataType = "STRING";
            switch (metaColumn.getJdbcType()) {
                case CHAR:
                case VARCHAR:
                    colDataType = "STRING";
                    break;
                case TINYINT:
                    colDataType = "TINYINT";
                    if (metaColumn.isUnsigned()) {
                        colDataType = "SMALLINT";
                    }
                    break;
                case SMALLINT:
                    colDataType = "SMALLINT";
                    if (metaColumn.isUnsigned()) {
                        colDataType = "INT";
                    }
                    break;
                case INTEGER:
                    colDataType = "INT";
                    if (metaColumn.isUnsigned()) {
                        colDataType = "BIGINT";
                    }
                    break;
                case BIGINT:
                    colDataType = "BIGINT";
                    if (metaColumn.isUnsigned()) {
                        colDataType = "DECIMAL(20, 0)";
                    }
                    break;
                case BIT:
                    colDataType = "BINARY";
                    // A one-bit BIT is taken as a flag and becomes BOOLEAN. Any wider BIT becomes
                    // BINARY.
                    if (metaColumn.getPrecision() == 1) {
                        colDataType = "BOOLEAN";
                    } else {
                        colDataType = "BINARY";
                    }
                    break;
                case REAL:
                case FLOAT:
                    colDataType = "FLOAT";
                    break;
                case BINARY:
                case VARBINARY:
                case DOUBLE:
                case DATE:
                    // These types use their JDBC name in lower case, so DOUBLE becomes "double"
                    // and DATE becomes "date".
                    colDataType = metaColumn.getJdbcType().name().toLowerCase(Locale.ROOT);
                    break;
                case DECIMAL:
                    // Hive decimals allow a precision of at most 38. For example, DECIMAL with
                    // precision 10 and scale 2 gives "DECIMAL(10, 2)", and a precision of 40 falls
                    // back to STRING.
                    if (metaColumn.getPrecision() <= 38) {
                        colDataType = "DECIMAL("
                                + metaColumn.getPrecision() + ", "
                                + metaColumn.getScale() + ")";
                    } else {
                        colDataType = "STRING";
                    }
                    break;
                case TIME:
                case TIMESTAMP:
                    colDataType = "TIMESTAMP";
                    break;
                // Any other JDBC type keeps the STRING default.
                default:
                    break;
            }

            String notNullStr = "NULL";
            if (!metaColumn.getNullable()) {
                notNullStr = "NOT NULL";
            }

            // For example, a non-null INTEGER column id gives the line "  'id' INT NOT NULL".
            String columnStr = "  '" + metaColumn.getColumnName() + "' " + colDataType + " " + notNullStr;
            if (StringUtils.isNotBlank(metaColumn.getComment())) {
                columnStr =
                        columnStr + " COMMENT \"" + encodeComment(metaColumn.getComment()) + "\"";
            }
            columnStrList.add(columnStr);
        }
        // Lines are joined with ",\n", so the last column has no trailing comma before the closing
        // parenthesis.
        createTableDDL += StringUtils.join(columnStrList, ",\n") + "\n)";

        if (fileFormat != null) {
            createTableDDL += " USING " + fileFormat.getName().toLowerCase() + "\n";
        } else {
            createTableDDL += " USING parquet\n";
        }

        if (table.getPrimaryKeys().size() > 0) {
            // Several keys are joined with ", ", so a and b become 'primary-key' = 'a, b'.
            createTableDDL += "TBLPROPERTIES (\n    'primary-key' = '"
                    + StringUtils.join(table.getPrimaryKeys(), ", ") + "'\n)\n";
        }

        if (StringUtils.isNotBlank(table.getComment())) {
            createTableDDL += "COMMENT \"" + table.getComment() + "\"\n";
        }

        return createTableDDL;
    }
}
