/*
 * Names three SQL compatibility modes, each with a display label. getValue returns that label,
 * e.g. "PostgreSQL" for POSTGRESQL, rather than the constant name, and JSON output goes through
 * the project's enum string serializer.
 */
package com.gitee.garnetia.bee.core.jdbc.enums;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.gitee.garnetia.bee.core.enums.BaseStringEnum;
import com.gitee.garnetia.bee.core.enums.jackson.JacksonEnumStringSerializer;

@JsonSerialize(using = JacksonEnumStringSerializer.class)
public enum CompatibleMode implements BaseStringEnum {

    MYSQL("MySQL"),
    ORACLE("Oracle"),
    POSTGRESQL("PostgreSQL");

    private String name;

    CompatibleMode(String name) {
        this.name = name;
    }

    @Override
    public String getValue() {
        return name;
    }
}
