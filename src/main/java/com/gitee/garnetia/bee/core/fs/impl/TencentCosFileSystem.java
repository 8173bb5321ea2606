/*
 * Checks a configured COS bucket and lists the account's bucket names. Each public method builds
 * credentials from the access key pair and a ClientConfig from the region in the connection info,
 * then creates a COSClient. It shuts that client down in a finally block. testConnection relies on
 * bucketExist and turns a false result into an IllegalArgumentException naming the bucket.
 */
package com.gitee.garnetia.bee.core.fs.impl;

import com.gitee.garnetia.bee.core.fs.FileSystem;
import com.gitee.garnetia.bee.core.fs.FsConnectionInfo;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.exception.CosServiceException;
import com.qcloud.cos.model.Bucket;
import com.qcloud.cos.model.HeadBucketRequest;
import com.qcloud.cos.region.Region;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TencentCosFileSystem implements FileSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(TencentCosFileSystem.class);

    @Override
    public boolean bucketExist(FsConnectionInfo connectionInfo) {
// 1 初始化用户身份信息（secretId, secretKey）
        COSCredentials cred = new BasicCOSCredentials(connectionInfo.getAccessKeyId(), connectionInfo.getSecretAccessKey());
// 2 设置bucket的区域
        Region region = new Region(connectionInfo.getRegion());
        // This client takes its location from the region rather than from an endpoint, so the
        // connection info must carry a region here.
        ClientConfig clientConfig = new ClientConfig(region);
// 3 生成 cos 客户端
        COSClient cosClient = new COSClient(cred, clientConfig);

        try {
            String bucket = connectionInfo.getBucket();
            HeadBucketRequest headBucketRequest = new HeadBucketRequest(bucket);

            // Only whether headBucket throws matters. If it returns, the bucket counts as
            // existing. A service error with status 404 yields false, and any other exception
            // propagates to the caller.
            cosClient.headBucket(headBucketRequest);
        } catch (CosServiceException e) {
            if (e.getStatusCode() != 404) {
                throw e;
            }
            // The finally block still shuts the client down before this false is returned.
            return false;
        } finally {
// 4 操作结束后，关闭 COSClient，释放资源
            cosClient.shutdown();
        }
        // Reached only when headBucket returned normally.
        return true;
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
// 1 初始化用户身份信息（secretId, secretKey）
        COSCredentials cred = new BasicCOSCredentials(connectionInfo.getAccessKeyId(), connectionInfo.getSecretAccessKey());
// 2 设置bucket的区域
        Region region = new Region(connectionInfo.getRegion());
        ClientConfig clientConfig = new ClientConfig(region);
// 3 生成 cos 客户端
        COSClient cosClient = new COSClient(cred, clientConfig);

        try {
            // Unlike in bucketExist, nothing is caught here, so any failure from listBuckets
            // reaches the caller as thrown, after the client is shut down.
            return queryBuckets(cosClient);
        } finally {
// 4 操作结束后，关闭 COSClient，释放资源
            cosClient.shutdown();
        }
    }

    private List<String> queryBuckets(COSClient cosClient) {
        // Maps each Bucket to its name, keeping the order in which listBuckets returned them.
        return cosClient.listBuckets().stream().map(Bucket::getName).collect(Collectors.toList());
    }
}
