/*
 * Stand-in object store for tests and tries; not any vendor's server. A JDK HTTP(S) server over a
 * local folder: each subfolder is a bucket, its modification time the creation date. It answers
 * only what MinioFileSystem, AliyunOssFileSystem, HuaweiObsFileSystem and TencentCosFileSystem
 * send: list buckets (GET /), head bucket (HEAD /bucket, or HEAD / on the bucket's own host
 * name), the bucket ACL read of OSS and the bucket location read of MinIO; a missing bucket gets
 * a 404 with an S3-style error body (code NoSuchBucket). It checks no signatures.
 *
 * From the command line: FOLDER [PORT [HTTPS_PORT KEYSTORE PASSWORD]].
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;

public class ObjectStoreServer implements AutoCloseable {

    private static final String S3_NAMESPACE = " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"";

    private static final String OWNER = "<Owner><ID>standin</ID><DisplayName>standin</DisplayName></Owner>";

    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Path root;

    private final List<HttpServer> servers = new ArrayList<>();

    public ObjectStoreServer(Path root) {
        this.root = root;
    }

    /**
     * Serves HTTP on 127.0.0.1 and returns the port; 0 takes a free one.
     */
    public int startHttp(int port) throws IOException {
        return start(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    /**
     * Serves HTTPS on 127.0.0.1 with the key in the PKCS12 key store and returns the port.
     */
    public int startHttps(int port, File keyStore, String password) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(keyStore, password.toCharArray()), password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return start(server);
    }

    private int start(HttpServer server) {
        server.createContext("/", this::handle);
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = StringUtils.defaultString(exchange.getRequestURI().getRawQuery());
        String bucket = path.length() > 1 ? StringUtils.substringBefore(path.substring(1), "/")
                : bucketOfHost(StringUtils.substringBefore(exchange.getRequestHeaders().getFirst("Host"), ":"));
        if (bucket == null) {
            reply(exchange, 200, listBuckets());
        } else if (!Files.isDirectory(root.resolve(bucket))) {
            reply(exchange, 404, "<Error><Code>NoSuchBucket</Code><Message>The specified bucket does not exist</Message>"
                    + "<BucketName>" + bucket + "</BucketName><Resource>/" + bucket + "</Resource>"
                    + "<RequestId>standin</RequestId><HostId>standin</HostId></Error>");
        } else if (query.startsWith("location")) {
            reply(exchange, 200, "<LocationConstraint" + S3_NAMESPACE + "></LocationConstraint>");
        } else if (query.startsWith("acl")) {
            reply(exchange, 200, "<AccessControlPolicy>" + OWNER
                    + "<AccessControlList><Grant>private</Grant></AccessControlList></AccessControlPolicy>");
        } else {
            reply(exchange, 200, "");
        }
    }

    /**
     * A virtual-hosted request names the bucket in the first label of the host, e.g.
     * data-1250000000.cos.ap-guangzhou.myqcloud.com; an address, localhost or a service.* host
     * names none.
     */
    private static String bucketOfHost(String host) {
        if (host == null || !host.contains(".") || host.matches("[0-9.]+") || host.startsWith("service.")) {
            return null;
        }
        return StringUtils.substringBefore(host, ".");
    }

    private String listBuckets() throws IOException {
        StringBuilder xml = new StringBuilder("<ListAllMyBucketsResult>" + OWNER + "<Buckets>");
        try (Stream<Path> folders = Files.list(root)) {
            for (Path folder : folders.filter(Files::isDirectory).sorted().toList()) {
                xml.append("<Bucket><Name>").append(folder.getFileName()).append("</Name><CreationDate>")
                        .append(DATE_FORMAT.format(Files.getLastModifiedTime(folder).toInstant()))
                        .append("</CreationDate><Location>standin</Location></Bucket>");
            }
        }
        return xml.append("</Buckets></ListAllMyBucketsResult>").toString();
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.getResponseHeaders().set("x-amz-request-id", "standin");
        if (body.length == 0 || "HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        servers.forEach(server -> server.stop(0));
    }

    public static void main(String[] args) throws Exception {
        ObjectStoreServer server = new ObjectStoreServer(Paths.get(args[0]));
        System.out.println("object store stand-in over " + args[0] + " on http://127.0.0.1:"
                + server.startHttp(args.length > 1 ? Integer.parseInt(args[1]) : 9000));
        if (args.length > 4) {
            System.out.println("and https on port " + server.startHttps(Integer.parseInt(args[2]), new File(args[3]), args[4]));
        }
    }
}
