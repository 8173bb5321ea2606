/*
 * Stand-in Elasticsearch for tests and tries; not Elasticsearch. A JDK HTTP server holding
 * indices in memory. It takes input as Elasticsearch does, an index created with its mapping
 * (PUT /INDEX) and a document added (POST /INDEX/_doc), and answers only what ElasticSearchDialect
 * sends: cluster info (GET /), index stats (GET /_stats: document count and the stored size of
 * the documents' source) and an index's mapping (GET /INDEX/_mapping). Every reply carries the
 * X-Elastic-Product header that the 8.x client requires. Made with a user and password, it answers
 * only requests that carry them (HTTP basic), as a secured cluster does, and challenges the rest
 * with 401; made without, it checks no credentials.
 *
 * From the command line: [PORT], 9200 by default.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ElasticsearchServer implements AutoCloseable {

    public static final String NODE_NAME = "standin-node";

    public static final String CLUSTER_NAME = "standin-cluster";

    public static final String VERSION = "8.15.5";

    public static final String BUILD_DATE = "2024-11-20T10:15:30.123Z";

    private final ObjectMapper json = new ObjectMapper();

    private final Map<String, Object> mappings = new TreeMap<>();

    private final Map<String, List<byte[]>> documents = new TreeMap<>();

    private HttpServer server;

    private final String authorization;

    public ElasticsearchServer() {
        this(null, null);
    }

    public ElasticsearchServer(String user, String password) {
        authorization = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Serves on 127.0.0.1 and returns the port; 0 takes a free one.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = StringUtils.split(exchange.getRequestURI().getPath(), '/');
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"security\"");
            error(exchange, 401, "security_exception", "missing authentication credentials for REST request");
        } else if (path.length == 0) {
            reply(exchange, 200, info());
        } else if (path.length == 1 && "_stats".equals(path[0])) {
            reply(exchange, 200, stats());
        } else if (path.length == 1 && "PUT".equals(method)) {
            if (mappings.containsKey(path[0])) {
                error(exchange, 400, "resource_already_exists_exception", path[0]);
                return;
            }
            Map<?, ?> request = body.length == 0 ? Map.of() : json.readValue(body, Map.class);
            mappings.put(path[0], request.get("mappings") == null ? Map.of() : request.get("mappings"));
            documents.put(path[0], new ArrayList<>());
            reply(exchange, 200, Map.of("acknowledged", true, "shards_acknowledged", true, "index", path[0]));
        } else if (!mappings.containsKey(path[0])) {
            error(exchange, 404, "index_not_found_exception", path[0]);
        } else if (path.length == 2 && "_doc".equals(path[1]) && "POST".equals(method)) {
            // readTree only rejects a body that is not JSON, and it does so by throwing out of the
            // handler; Elasticsearch instead answers such a body with a 400 error reply.
            json.readTree(body);
            documents.get(path[0]).add(body);
            reply(exchange, 201, Map.of("_index", path[0], "_id", UUID.randomUUID().toString(), "result", "created"));
        } else if (path.length == 2 && "_mapping".equals(path[1])) {
            reply(exchange, 200, Map.of(path[0], Map.of("mappings", mappings.get(path[0]))));
        } else {
            error(exchange, 400, "illegal_argument_exception", "not served by the stand-in: " + method + " " + exchange.getRequestURI());
        }
    }

    private void error(HttpExchange exchange, int status, String type, String reason) throws IOException {
        reply(exchange, status, Map.of("status", status, "error", Map.of("type", type, "reason", reason)));
    }

    private Map<String, Object> info() {
        Map<String, Object> version = new LinkedHashMap<>();
        version.put("number", VERSION);
        version.put("build_flavor", "default");
        version.put("build_type", "standin");
        version.put("build_hash", "standin");
        version.put("build_date", BUILD_DATE);
        version.put("build_snapshot", false);
        version.put("lucene_version", "9.11.1");
        version.put("minimum_wire_compatibility_version", "7.17.0");
        version.put("minimum_index_compatibility_version", "7.0.0");
        return Map.of("name", NODE_NAME, "cluster_name", CLUSTER_NAME, "cluster_uuid", "standin",
                "tagline", "stand-in", "version", version);
    }

    private Map<String, Object> stats() {
        Map<String, Object> indices = new TreeMap<>();
        long allCount = 0;
        long allSize = 0;
        for (Map.Entry<String, List<byte[]>> index : documents.entrySet()) {
            long count = index.getValue().size();
            // This size is the byte count of the documents' source as sent, unlike Elasticsearch,
            // which reports the size the index takes in its store.
            long size = index.getValue().stream().mapToLong(document -> document.length).sum();
            indices.put(index.getKey(), Map.of("uuid", index.getKey(), "primaries", indexStats(count, size),
                    "total", indexStats(count, size)));
            allCount += count;
            allSize += size;
        }
        // This counts one shard per index, and none ever fails, unlike Elasticsearch, where the
        // count follows each index's shard and replica settings.
        int shards = documents.size();
        return Map.of("_shards", Map.of("total", shards, "successful", shards, "failed", 0),
                "_all", Map.of("primaries", indexStats(allCount, allSize), "total", indexStats(allCount, allSize)),
                "indices", indices);
    }

    /**
     * Deleted and reserved are fixed at 0 here, and the total data set size always equals the
     * store size, whereas Elasticsearch reports these from the index's actual state.
     */
    private static Map<String, Object> indexStats(long count, long size) {
        return Map.of("docs", Map.of("count", count, "deleted", 0),
                "store", Map.of("size_in_bytes", size, "reserved_in_bytes", 0, "total_data_set_size_in_bytes", size));
    }

    private void reply(HttpExchange exchange, int status, Object reply) throws IOException {
        byte[] body = json.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new ElasticsearchServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        System.out.println("Elasticsearch stand-in on http://127.0.0.1:" + port);
    }
}
