/*
 * Checks a configured OBS bucket and lists the account's bucket names. Both public methods build a
 * fresh ObsConfiguration with the same socket and connection timeouts and the endpoint from the
 * connection info. Each then opens an ObsClient in try-with-resources, so the client is closed on
 * every path. testConnection relies on bucketExist and raises an IllegalArgumentException naming
 * the bucket when it reports false.
 */
package com.gitee.garnetia.bee.core.fs.impl;

import com.gitee.garnetia.bee.core.fs.FileSystem;
import com.gitee.garnetia.bee.core.fs.FsConnectionInfo;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.model.ListBucketsRequest;
import com.obs.services.model.ObsBucket;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HuaweiObsFileSystem implements FileSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(HuaweiObsFileSystem.class);

    @Override
    public boolean bucketExist(FsConnectionInfo connectionInfo) throws IOException {
        ObsConfiguration config = new ObsConfiguration();
        config.setSocketTimeout(30000);
        config.setConnectionTimeout(10000);
        config.setEndPoint(connectionInfo.getEndpoint());
        try (ObsClient obsClient = new ObsClient(connectionInfo.getAccessKeyId(),
                connectionInfo.getSecretAccessKey(), config)) {

            String bucket = connectionInfo.getBucket();
            return obsClient.headBucket(bucket);
        }
    }

    @Override
    public void testConnection(FsConnectionInfo connectionInfo) throws IOException {
        boolean exists = bucketExist(connectionInfo);
        if (!exists) {
            throw new IllegalArgumentException("bucket not exist: " + connectionInfo.getBucket());
        }
    }

    @Override
    public List<String> queryBuckets(FsConnectionInfo connectionInfo) {
        ObsConfiguration config = new ObsConfiguration();
        // 设置socket超时时间，配置一次即可
        config.setSocketTimeout(30000);
        // 设置建立连接的超时时间，配置一次即可
        config.setConnectionTimeout(10000);
        // 设置OBS域名，一次性配置即可
        config.setEndPoint(connectionInfo.getEndpoint());

        try (ObsClient obsClient = new ObsClient(connectionInfo.getAccessKeyId(),
                connectionInfo.getSecretAccessKey(), config)) {

                return queryBuckets(obsClient);

        } catch (Exception e) {
            // Every exception is wrapped in a RuntimeException, including one raised when the
            // client is closed. As a result, this method declares no checked exception, unlike
            // bucketExist.
            throw new RuntimeException("obs test connection error: " + e.getMessage(), e);
        }
    }

    private List<String> queryBuckets(ObsClient obsClient) {
        List<ObsBucket> buckets = obsClient.listBuckets(new ListBucketsRequest());
        return buckets.stream().map(ObsBucket::getBucketName).collect(Collectors.toList());
    }
}
