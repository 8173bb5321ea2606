package com.gitee.garnetia.bee.core.fs;

import java.io.IOException;
import java.util.List;

/**
 * Checks against an object store, each reached from the given connection info.
 */
public interface FileSystem {

    /**
     * Returns whether the connection info's bucket exists.
     */
    boolean bucketExist(FsConnectionInfo connectionInfo) throws IOException;

    /**
     * Throws IllegalArgumentException when the connection info's bucket does not exist.
     */
    void testConnection(FsConnectionInfo connectionInfo) throws IOException;

    /**
     * Returns the names of the buckets the credentials can see.
     */
    List<String> queryBuckets(FsConnectionInfo connectionInfo);
}
