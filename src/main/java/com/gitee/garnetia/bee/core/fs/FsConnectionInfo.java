package com.gitee.garnetia.bee.core.fs;

import lombok.Data;

/**
 * Where and how an object store is reached, and the bucket that is checked.
 */
@Data
public class FsConnectionInfo {

    private String endpoint;

    private String accessKeyId;

    private String secretAccessKey;

    private String bucket;

    private String region;
}
