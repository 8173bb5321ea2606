/*
 * Checks a configured OSS bucket and lists the account's bucket names, using the endpoint and
 * access key pair from the connection info. testConnection delegates to bucketExist and turns a
 * false result into an IllegalArgumentException naming the bucket. queryBuckets hands its client
 * to a private overload that maps each Bucket to its name.
 */
package com.gitee.garnetia.bee.core.fs.impl;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.Bucket;
import com.gitee.garnetia.bee.core.fs.FileSystem;
import com.gitee.garnetia.bee.core.fs.FsConnectionInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object storage backed by Aliyun OSS. Each call builds its own client from the connection info
 * and shuts it down before it returns or throws, so nothing is kept between calls.
 */
public class AliyunOssFileSystem implements FileSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(AliyunOssFileSystem.class);

    @Override
    public boolean bucketExist(FsConnectionInfo connectionInfo) {
        OSS ossClient = new OSSClientBuilder().build(connectionInfo.getEndpoint(),
                                    connectionInfo.getAccessKeyId(),
                                    connectionInfo.getSecretAccessKey()
        );

        String bucket = connectionInfo.getBucket();
        try {
            return ossClient.doesBucketExist(bucket);
        } finally {
            // Exceptions from doesBucketExist reach the caller unwrapped, while listing failures
            // are wrapped in the private overload.
            ossClient.shutdown();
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
        OSS ossClient = new OSSClientBuilder().build(connectionInfo.getEndpoint(),
                connectionInfo.getAccessKeyId(),
                connectionInfo.getSecretAccessKey()
        );
        try {
            return queryBuckets(ossClient);
        } finally {
            ossClient.shutdown();
        }
    }

    private List<String> queryBuckets(OSS ossClient) {
        try {
            // Any failure while listing is logged and rethrown as a RuntimeException whose message
            // starts with "query buckets error: ", so callers see one unchecked type. The public
            // overload still shuts the client down afterwards.
            return ossClient.listBuckets().stream().map(Bucket::getName).collect(Collectors.toList());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new RuntimeException("query buckets error: " + e.getMessage(), e);
        }
    }
}
