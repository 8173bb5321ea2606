/*
 * Checks a configured MinIO bucket and lists the server's bucket names through a MinioClient built
 * from the endpoint and access key pair. The client is opened in try-with-resources, so it is
 * closed each time. Both public methods wrap any exception in a RuntimeException, so callers see
 * only unchecked errors. testConnection adds an IllegalArgumentException naming the bucket when
 * bucketExist returns false.
 */
package com.gitee.garnetia.bee.core.fs.impl;

import com.gitee.garnetia.bee.core.fs.FileSystem;
import com.gitee.garnetia.bee.core.fs.FsConnectionInfo;

import io.minio.BucketExistsArgs;
import io.minio.MinioClient;
import io.minio.messages.Bucket;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinioFileSystem implements FileSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(MinioFileSystem.class);

    @Override
    public boolean bucketExist(FsConnectionInfo connectionInfo) {
        try (MinioClient minioClient = MinioClient.builder().endpoint(connectionInfo.getEndpoint())
                .credentials(connectionInfo.getAccessKeyId(), connectionInfo.getSecretAccessKey())
                .build()) {

            String bucket = connectionInfo.getBucket();
            BucketExistsArgs bucketExistsArgs = BucketExistsArgs.builder()
                    .bucket(bucket)
                    .build();
            return minioClient.bucketExists(bucketExistsArgs);
        } catch (Exception e) {
            // Catches the checked exceptions thrown by bucketExists and by closing the client,
            // which this override does not declare.
            throw new RuntimeException("minio test connection error: " + e.getMessage(), e);
        }
    }

    @Override
    public void testConnection(FsConnectionInfo connectionInfo) {
        boolean exists = bucketExist(connectionInfo);
        if (!exists) {
            throw new IllegalArgumentException("bucket not exist: " + connectionInfo.getBucket());
        }
    }

    @Override
    public List<String> queryBuckets(FsConnectionInfo connectionInfo) {
        try (MinioClient minioClient = MinioClient.builder().endpoint(connectionInfo.getEndpoint())
                .credentials(connectionInfo.getAccessKeyId(), connectionInfo.getSecretAccessKey())
                .build()) {
            return queryBuckets(minioClient);
        } catch (Exception e) {
            // A listing failure has already been logged and wrapped by the private overload, so it
            // is wrapped a second time here. For example, a failure whose message is "denied"
            // surfaces as "test connection error: query buckets error: denied".
            throw new RuntimeException("test connection error: " + e.getMessage(), e);
        }
    }

    private List<String> queryBuckets(MinioClient minioClient) {
        try {
            return minioClient.listBuckets().stream().map(Bucket::name).collect(Collectors.toList());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new RuntimeException("query buckets error: " + e.getMessage(), e);
        }
    }
}
