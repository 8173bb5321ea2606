package com.gitee.garnetia.bee.core.support;

import lombok.Data;

/**
 * The reply of a service call: a status code, a message and the data it carries.
 */
@Data
public class Result<T> {

    private Integer code;

    private String message;

    private T data;
}
