package com.gitee.garnetia.bee.core.enums;

/**
 * An enum whose constants stand for a text value, which is what JSON and lookups use.
 */
public interface BaseStringEnum {

    /**
     * Returns the text that stands for this constant.
     */
    String getValue();
}
