/*
 * Names storage file formats by a lower-case label. getName, getValue and toString all return that
 * same label, e.g. "parquet", and getValue gives the JSON form.
 */
package com.gitee.garnetia.bee.core.jdbc.enums;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.gitee.garnetia.bee.core.enums.BaseStringEnum;
import com.gitee.garnetia.bee.core.enums.jackson.JacksonEnumStringSerializer;

@JsonSerialize(using = JacksonEnumStringSerializer.class)
public enum FileFormat implements BaseStringEnum {
    ORC("orc"),
    PARQUET("parquet"),
    HUDI("hudi"),
    PAIMON("paimon"),
    DELTA("delta"),
    ICEBERG("iceberg"),
    TEXT("text"),
    CSV("csv"),
    AVRO("avro"),
    /**
     * UNKNOW keeps the label "unknow" exactly as spelled, so any JSON written from it carries that
     * text.
     */
    UNKNOW("unknow");

    private String name;

    FileFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    @JsonValue
    public String getValue() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
