/*
 * Lombok data holder describing one SQL type: its name, numeric type code, precision and scale
 * range.
 */
package com.gitee.garnetia.bee.core.jdbc.relational;

import lombok.Data;

@Data
public class MetaTypeInfo {

    private String typeName;
    private Integer dataType;
    private Integer precision;
    private Short minScale;
    private Short maxScale;
}
