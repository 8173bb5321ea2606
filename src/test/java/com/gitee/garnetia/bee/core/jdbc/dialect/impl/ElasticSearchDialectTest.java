/*
 * Starts an in-process ElasticsearchServer with basic-auth credentials, seeds two indices over
 * plain HTTP, and checks that ElasticSearchDialect maps the cluster to a single database and
 * schema, each index to a table and the top-level mapping fields to columns. Writes go through the
 * send helper rather than the dialect, so the dialect is only used for reading.
 */
package com.gitee.garnetia.bee.core.jdbc.dialect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaColumn;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaDataSource;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaTable;
import com.gitee.garnetia.bee.core.jdbc.relational.SimpleMetaTable;
import com.gitee.garnetia.bee.util.DateUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.ElasticsearchServer;

class ElasticSearchDialectTest {

    /**
     * Kept as constants because the books data size is asserted as the sum of these two body
     * lengths.
     */
    private static final String DUNE = "{\"title\":\"Dune\",\"year\":1965}";

    private static final String EMMA = "{\"title\":\"Emma\",\"year\":1815}";

    @Test
    void describesTheClusterItsIndicesAndTheirFields() throws Exception {
        try (ElasticsearchServer server = new ElasticsearchServer("elastic", "secret")) {
            // Port 0 lets the server choose a free port; the value start returns becomes the
            // endpoint's port.
            String endpoint = "http://127.0.0.1:" + server.start(0);
            // author is an object with a nested keyword name; the assertion at 220 expects it as
            // one column of type object, not flattened into author.name.
            send(endpoint, "PUT", "/books", "{\"mappings\":{\"properties\":{\"title\":{\"type\":\"text\"},"
                    + "\"year\":{\"type\":\"integer\"},\"author\":{\"properties\":{\"name\":{\"type\":\"keyword\"}}}}}}");
            send(endpoint, "PUT", "/logs", "{\"mappings\":{\"properties\":{\"message\":{\"type\":\"text\"}}}}");
            send(endpoint, "POST", "/books/_doc", DUNE);
            send(endpoint, "POST", "/books/_doc", EMMA);

            ConnectionInfo info = ConnectionInfo.builder().withEndpoint(endpoint)
                    .withUsername("elastic").withPassword("secret").build();
            try (ElasticSearchDialect dialect = new ElasticSearchDialect(info)) {
                MetaDataSource source = dialect.testConnection(info);
                assertEquals(ElasticsearchServer.NODE_NAME, source.getDatabaseProductName());
                assertEquals(ElasticsearchServer.VERSION, source.getDatabaseProductVersion());
                // The build date is compared after DateUtils formatting, so the dialect must
                // render it the same way.
                assertEquals(DateUtils.formatDateTime(Instant.parse(ElasticsearchServer.BUILD_DATE)), source.getBuildDate());

                String cluster = ElasticsearchServer.CLUSTER_NAME;
                // The cluster name is the only database and the only schema, and it is also the
                // schema argument for the table calls below.
                assertEquals(List.of(cluster), dialect.getDatabases());
                assertEquals(List.of(cluster), dialect.getSchemas());
                assertEquals(List.of("books", "logs"), dialect.getTableNames(cluster).stream().sorted().toList());
                assertEquals(List.of("books", "logs"),
                        dialect.getSimpleTables(cluster).stream().map(SimpleMetaTable::getTableName).sorted().toList());
                Map<String, MetaTable> tables = dialect.getSchemaTables(cluster).stream()
                        .collect(Collectors.toMap(MetaTable::getTableName, table -> table));
                assertEquals(2L, tables.get("books").getNumRows());
                // The expected data size is the character count of the two stored documents as
                // they were sent.
                assertEquals((long) DUNE.length() + EMMA.length(), tables.get("books").getDataSize());
                // logs has a mapping but no documents, so its row count must be 0.
                assertEquals(0L, tables.get("logs").getNumRows());

                MetaTable books = dialect.getSchemaTable(cluster, "books", true);
                assertEquals(2L, books.getNumRows());
                assertEquals(Map.of("title", "text", "year", "integer", "author", "object"), books.getColumns().stream()
                        .collect(Collectors.toMap(MetaColumn::getColumnName, MetaColumn::getDataType)));
                assertEquals(books.getColumns(), dialect.getSchemaColumns(cluster, "books"));
                // Unlike the JDBC dialects, an unknown index raises a RuntimeException whose
                // message is the name followed by "index not exists", instead of returning null.
                RuntimeException e = assertThrows(RuntimeException.class, () -> dialect.getSchemaTable(cluster, "missing", false));
                assertEquals("missing index not exists", e.getMessage());
            }
        }
    }

    /**
     * Uses the same credentials the server was built with. Index creation by PUT must answer 200
     * and document indexing by POST must answer 201.
     */
    private static void send(String endpoint, String method, String path, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint + path)).header("Content-Type", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("elastic:secret".getBytes()))
                .method(method, HttpRequest.BodyPublishers.ofString(json)).build();
        int status = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
        assertEquals(method.equals("POST") ? 201 : 200, status);
    }
}
