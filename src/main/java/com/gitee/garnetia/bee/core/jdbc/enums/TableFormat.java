/*
 * Names table formats by a lower-case label, which getName, getValue (the JSON form) and toString
 * all return; fromString maps text back to a constant.
 */
package com.gitee.garnetia.bee.core.jdbc.enums;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.gitee.garnetia.bee.core.enums.BaseStringEnum;
import com.gitee.garnetia.bee.core.enums.jackson.JacksonEnumStringSerializer;

@JsonSerialize(using = JacksonEnumStringSerializer.class)
public enum TableFormat implements BaseStringEnum {

    ICEBERG_PAIMON("iceberg_paimon"),
    ICEBERG("iceberg"),
    PAIMON("paimon"),
    HUDI("hudi"),
    DELTA("delta");

    private String name;

    TableFormat(String name) {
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

    /**
     * Scans values() in declaration order and returns the first constant whose label matches
     * ignoring case, e.g. "Paimon" gives PAIMON. If nothing matches, null input included, it
     * returns null, so callers must check the result.
     */
    public static TableFormat fromString(String code) {
        for (TableFormat type: values()) {
            if (type.getName().equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }
}
