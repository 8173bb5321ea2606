/*
 * Runs every object-storage file system against one local ObjectStoreServer that serves a JUnit
 * temporary folder. Directories in that folder act as buckets. The server starts once before all
 * tests and listens on plain HTTP at a free port and on HTTPS at port 443. The static store,
 * server and port are shared, so @BeforeAll must finish before any test runs. Endpoint-based file
 * systems and the region-based TencentCosFileSystem go through the same bucket checks; a further
 * test checks how MinioFileSystem reports an endpoint where nothing listens.
 */
package com.gitee.garnetia.bee.core.fs.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.oss.common.comm.IdleConnectionReaper;
import com.gitee.garnetia.bee.core.fs.FileSystem;
import com.gitee.garnetia.bee.core.fs.FsConnectionInfo;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import standin.ObjectStoreServer;

/**
 * Each object-storage class through its own SDK against the stand-in store over a temporary
 * folder; COS over HTTPS on port 443, its host names pointed here by the test JVM's hosts file.
 */
class ObjectStorageTest {

    @TempDir
    static Path store;

    private static ObjectStoreServer server;

    private static int port;

    @BeforeAll
    static void startStore() throws Exception {
        // queryBuckets is expected to return exactly these two directories, in this order.
        Files.createDirectories(store.resolve("data-1250000000"));
        Files.createDirectories(store.resolve("logs"));
        server = new ObjectStoreServer(store);
        // Port 0 asks for any free port. The port actually bound is kept for the endpoint URLs.
        port = server.startHttp(0);
        // The fixed port 443 is needed because the COS test gives only a region, so its SDK
        // connects to the default HTTPS port at host names derived from that region.
        server.startHttps(443, new File(System.getProperty("standin.keystore")), "changeit");
    }

    @AfterAll
    static void stopStore() {
        server.close();
    }

    static Stream<FileSystem> endpointFileSystems() {
        // Each of these three takes an endpoint URL, so all three can point at the HTTP port.
        // TencentCosFileSystem is addressed by region instead.
        return Stream.of(new MinioFileSystem(), new AliyunOssFileSystem(), new HuaweiObsFileSystem());
    }

    @ParameterizedTest
    @MethodSource("endpointFileSystems")
    void checksBucketsAtTheEndpoint(FileSystem fileSystem) throws IOException {
        // IdleConnectionReaper tracks live OSS clients. An unchanged count afterwards shows that
        // the calls shut down every client they created.
        int ossClients = IdleConnectionReaper.size();
        checkBuckets(fileSystem, connectionInfo("http://127.0.0.1:" + port, null));
        assertEquals(ossClients, IdleConnectionReaper.size(), "OSS clients left open");
    }

    @Test
    void cosChecksBucketsAtItsRegionHostNames() throws IOException {
        checkBuckets(new TencentCosFileSystem(), connectionInfo(null, "ap-guangzhou"));
    }

    /**
     * The info is changed in place. The last queryBuckets call therefore runs with the missing
     * bucket set, which shows that listing ignores the chosen bucket.
     */
    private static void checkBuckets(FileSystem fileSystem, FsConnectionInfo info) throws IOException {
        info.setBucket("data-1250000000");
        assertTrue(fileSystem.bucketExist(info));
        fileSystem.testConnection(info);
        info.setBucket("missing-1250000000");
        assertFalse(fileSystem.bucketExist(info));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> fileSystem.testConnection(info));
        assertEquals("bucket not exist: missing-1250000000", e.getMessage());
        assertEquals(List.of("data-1250000000", "logs"), fileSystem.queryBuckets(info));
    }

    @Test
    void minioWrapsTheErrorOfAnEndpointWhereNothingListens() throws IOException {
        int freePort;
        // Binding port 0 and then closing the socket yields a port on which nothing is listening
        // for the call below.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        FsConnectionInfo info = connectionInfo("http://127.0.0.1:" + freePort, null);
        RuntimeException e = assertThrows(RuntimeException.class, () -> new MinioFileSystem().queryBuckets(info));
        // Only the prefix is checked: the outer "test connection error" wraps "query buckets
        // error", which wraps the client's own connect failure, and the rest of that text varies.
        assertTrue(e.getMessage().startsWith("test connection error: query buckets error: Failed to connect"), e.getMessage());
    }

    private static FsConnectionInfo connectionInfo(String endpoint, String region) {
        FsConnectionInfo info = new FsConnectionInfo();
        info.setEndpoint(endpoint);
        info.setRegion(region);
        info.setAccessKeyId("access-key");
        info.setSecretAccessKey("secret-key");
        return info;
    }
}
