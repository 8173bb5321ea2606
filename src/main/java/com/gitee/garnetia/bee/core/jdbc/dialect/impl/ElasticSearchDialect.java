/*
 * Connects to an Elasticsearch cluster through its Java API client and maps cluster metadata onto
 * the relational dialect interface. The cluster name serves as the single database and schema,
 * each index is reported as a table whose row count and byte size come from index statistics, and
 * each top-level mapping property is reported as a column. The constructor builds one REST client,
 * transport and API client chain that the metadata methods share and close() releases, while
 * testConnection builds and closes its own chain. SQL query, execute and DDL methods are not
 * supported.
 */
package com.gitee.garnetia.bee.core.jdbc.dialect.impl;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.ElasticsearchVersionInfo;
import co.elastic.clients.elasticsearch._types.mapping.TypeMapping;
import co.elastic.clients.elasticsearch.core.InfoResponse;
import co.elastic.clients.elasticsearch.indices.GetMappingRequest;
import co.elastic.clients.elasticsearch.indices.GetMappingResponse;
import co.elastic.clients.elasticsearch.indices.IndicesStatsResponse;
import co.elastic.clients.elasticsearch.indices.get_mapping.IndexMappingRecord;
import co.elastic.clients.elasticsearch.indices.stats.IndexStats;
import co.elastic.clients.elasticsearch.indices.stats.IndicesStats;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.ElasticsearchTransport;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.gitee.garnetia.bee.core.jdbc.QueryResult;
import com.gitee.garnetia.bee.core.jdbc.dialect.JdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.enums.DataSourceType;
import com.gitee.garnetia.bee.core.jdbc.relational.BeeTableType;
import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;
import com.gitee.garnetia.bee.core.jdbc.relational.DatabaseVersion;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaColumn;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaDataSource;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaTable;
import com.gitee.garnetia.bee.core.jdbc.relational.SchemaIdentifier;
import com.gitee.garnetia.bee.core.jdbc.relational.SimpleMetaTable;
import com.gitee.garnetia.bee.util.DateUtils;
import com.google.common.collect.Lists;

import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;

public class ElasticSearchDialect implements JdbcDialect {

    /**
     * Set only when the constructor receives a non-null argument; protected so subclasses can read
     * the endpoint and credentials.
     */
    protected ConnectionInfo connectionInfo;
    /**
     * restClient, transport and client form one chain built in the constructor: client sends
     * requests through transport, which sends them over restClient.
     */
    private RestClient restClient;
    private ElasticsearchTransport transport;
    private ElasticsearchClient client;

    public ElasticSearchDialect(ConnectionInfo connectionInfo) {
        // A null argument returns before anything is built, leaving every field unset; close()
        // still works in that state because IOUtils.close skips null.
        if (connectionInfo == null) {
            return;
        }
        this.connectionInfo = connectionInfo;

        // AuthScope.ANY makes the credentials apply to any host and realm; unlike testConnection,
        // they are set even when the username is null.
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(connectionInfo.getUsername(), connectionInfo.getPassword()));

        restClient = RestClient.builder(HttpHost.create(connectionInfo.getEndpoint()))
                .setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider))
                .build();

        // JacksonJsonpMapper serializes requests and deserializes responses for every API call
        // made through this transport.
        transport = new RestClientTransport(restClient, new JacksonJsonpMapper());
        client = new ElasticsearchClient(transport);
    }

    @Override
    public DataSourceType getDataSourceType() {
        return DataSourceType.ELASTICSEARCH;
    }

    /**
     * Opens a separate short-lived client from the argument's endpoint rather than using the
     * instance client, and try-with-resources closes it on every path. The argument's username
     * and password are sent when a username is given.
     */
    @Override
    public MetaDataSource testConnection(ConnectionInfo connectionInfo) {
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        if (connectionInfo.getUsername() != null) {
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(connectionInfo.getUsername(), connectionInfo.getPassword()));
        }
        try (RestClient restClient = RestClient.builder(HttpHost.create(connectionInfo.getEndpoint()))
                .setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider))
                .build();
             ElasticsearchTransport transport = new RestClientTransport(restClient, new JacksonJsonpMapper())) {

            ElasticsearchClient client = new ElasticsearchClient(transport);
            // The cluster info call is the actual connectivity check; any failure here or in the
            // mapping below is rethrown at 103 with the cause's message prefixed.
            InfoResponse infoResponse = client.info();
            ElasticsearchVersionInfo info = infoResponse.version();
            MetaDataSource metaDataSource = new MetaDataSource();
            metaDataSource.setDatabaseProductName(infoResponse.name());
            metaDataSource.setDatabaseProductVersion(info.number());
            // buildDate is converted to an Instant before DateUtils formats it, so the stored
            // build date is a formatted string.
            metaDataSource.setBuildDate(DateUtils.formatDateTime(info.buildDate().toInstant()));
            return metaDataSource;
        } catch (Exception e) {
            throw new RuntimeException("test es connection failed: " + e.getMessage(), e);
        }
    }

    @Override
    public DatabaseVersion getDatabaseVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> getDatabases() {
        try {
            // The cluster name from the info call becomes the only entry, so the list always has
            // one element and each call costs a network round trip.
            return Lists.newArrayList(client.info().clusterName());
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public List<String> getSchemas() {
        // Schemas and databases are the same single cluster name.
        return this.getDatabases();
    }

    @Override
    public List<String> getTableNames(String schemaName) {
        // schemaName is not used by getSchemaTables, so every index in the cluster is returned,
        // and each call fetches fresh statistics.
        return getSchemaTables(schemaName).stream().map(MetaTable::getTableName).collect(Collectors.toList());
    }

    @Override
    public List<SimpleMetaTable> getSimpleTables(String schemaName) {
        // Only the index name is copied; the row count and size gathered by getSchemaTables are
        // dropped.
        return this.getSchemaTables(schemaName).stream().map(metaTable -> {
            SimpleMetaTable table = new SimpleMetaTable();
            table.setTableName(metaTable.getTableName());
            return table;
        }).collect(Collectors.toList());
    }

    @Override
    public MetaTable getSchemaTable(String schemaName, String tableName, boolean containColumn) {
        try {
            // Statistics for all indices are fetched and then looked up by exact key, so tableName
            // must be a concrete index name as it appears in the stats response.
            IndicesStatsResponse response = client.indices().stats();
            if (!response.indices().containsKey(tableName)) {
                // For a missing "orders" index this throws "orders index not exists", which the
                // catch below wraps in a second RuntimeException with the same message.
                throw new RuntimeException(tableName + " index not exists");
            }

            IndicesStats indicesStats = response.indices().get(tableName);
            IndexStats indexStats = indicesStats.total();
            MetaTable metaTable = new MetaTable();
            metaTable.setTableName(tableName);
            metaTable.setTableType(BeeTableType.TABLE);
            // Both figures come from the total section of the index statistics rather than the
            // primaries section.
            metaTable.setNumRows(indexStats.docs().count());
            metaTable.setDataSize(indexStats.store().totalDataSetSizeInBytes());

            // Columns cost a second request, a mapping fetch, made only when containColumn is
            // true.
            if (containColumn) {
                List<MetaColumn> columns = this.getSchemaColumns(schemaName, tableName);
                metaTable.setColumns(columns);
            }
            return metaTable;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public List<MetaTable> getSchemaTables(String schemaName) {
        try {
            IndicesStatsResponse response = client.indices().stats();
            List<MetaTable> tables = Lists.newArrayList();
            // Tables come out in the iteration order of the response's index map.
            response.indices().forEach((index, indicesStats) -> {
                MetaTable metaTable = new MetaTable();
                metaTable.setTableType(BeeTableType.TABLE);
                metaTable.setTableName(index);
                IndexStats indexStats = indicesStats.total();
                metaTable.setNumRows(indexStats.docs().count());
                metaTable.setDataSize(indexStats.store().totalDataSetSizeInBytes());
                tables.add(metaTable);
            });
            return tables;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public LinkedHashSet<String> getPrimaryKeys(String schemaName, String tableName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<MetaColumn> getSchemaColumns(String schemaName, String tableName) {
        try {
            GetMappingRequest request = GetMappingRequest.of(re -> re.index(tableName));
            GetMappingResponse response = client.indices().getMapping(request);
            Map<String, IndexMappingRecord> indexMap = response.result();
            // The mapping response is keyed by index name, so the record is looked up with the
            // same name that was requested.
            IndexMappingRecord record = indexMap.get(tableName);
            TypeMapping typeMapping = record.mappings();
            List<MetaColumn> columns = Lists.newArrayList();
            // Only top-level properties are read; an object or nested field yields one column, and
            // its sub-fields are not listed.
            typeMapping.properties().forEach((key, property) -> {
                MetaColumn column = new MetaColumn();
                column.setColumnName(key);
                // The data type is the property kind's JSON name, so a keyword field gives
                // "keyword" and a long field gives "long".
                column.setDataType(property._kind().jsonValue());
                columns.add(column);
            });
            return columns;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public String showCreateTable(BeeTableType type, String schemaName, String tableName) {
        throw new UnsupportedOperationException();
    }

    /**
     * The statement, query and execute methods from here down throw UnsupportedOperationException,
     * except the SchemaIdentifier overload of executeUpdate, which returns null.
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
        throw new UnsupportedOperationException();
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
        throw new UnsupportedOperationException();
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
        return null;
    }

    @Override
    public CompletableFuture<Integer> asyncExecuteUpdate(String sql, Object... params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<Integer> asyncExecuteUpdate(SchemaIdentifier schema, String sql, Object... params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws Exception {
        // The transport is closed before the REST client it wraps; IOUtils.close skips a null
        // field, so this also runs after a null-argument constructor.
        IOUtils.close(transport);
        IOUtils.close(restClient);
    }
}
