/*
 * Describes one table column: its name, declared and generic types, JDBC type, comment, key,
 * partition and auto-increment flags, default value, nullability, position and size figures.
 * Lombok's @Data generates the accessors, but getColumnType, getTypeName and toString are written
 * out here. Columns sort by ordinal position and fall back to name order when a position is
 * missing.
 */
package com.gitee.garnetia.bee.core.jdbc.relational;

import java.io.Serializable;
import java.sql.JDBCType;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class MetaColumn implements Serializable, Comparable<MetaColumn> {

    private static final long serialVersionUID = 6438514547501611599L;

    private String columnName;

    private String columnType;

    private String dataType;

    private JDBCType jdbcType;

    private String comment;

    private boolean primaryKey;

    private boolean partitionField;

    private boolean autoIncrement;

    private Object defaultValue;

    /**
     * Boxed Boolean that starts as true, so a column counts as nullable until a setter says
     * otherwise.
     */
    private Boolean nullable = true;

    private String columnDefinition;

    private Integer position;

    private Long length;

    private Long maxLength;

    private Long precision;

    private Integer scale;

    protected boolean unsigned;

    /**
     * Replaces the generated getter: when no full column type was set, the generic dataType is
     * returned in its place.
     */
    public String getColumnType() {
        if (columnType == null) {
            return dataType;
        }
        return columnType;
    }

    /**
     * Builds a display type from dataType. For example, "varchar" with length 20 gives
     * "varchar(20)". A null or blank dataType is returned unchanged.
     */
    public String getTypeName() {
        if (StringUtils.isBlank(dataType)) {
            return dataType;
        }

        if (length != null) {
            return dataType + "(" + length + ")";
        } else {
            // Precision is used only for a "number" type (any case) with no length. For example,
            // "NUMBER" with precision 10 gives "NUMBER(10)"; any other type with no length gives
            // the bare dataType.
            if ("number".equalsIgnoreCase(dataType) && this.precision != null) {
                return dataType + "(" + this.precision + ")";
            }
            return dataType;
        }
    }

    @Override
    public int compareTo(MetaColumn o) {
        // Positions decide the order only when both columns have one. For example, positions 2 and
        // 5 give a negative result; if either is null, names such as "age" and "id" are compared
        // as strings.
        if (this.position == null || o.position == null) {
            return this.columnName.compareTo(o.columnName);
        } else {
            return this.position.compareTo(o.position);
        }
    }

    /**
     * Replaces the generated toString. The value labelled columnType is dataType, not the result
     * of getColumnType.
     */
    @Override
    public String toString() {
        return "MetaColumn{" +
                "scale=" + scale +
                ", precision=" + precision +
                ", columnLength=" + length +
                ", position=" + position +
                ", columnDefinition='" + columnDefinition + '\'' +
                ", nullable=" + nullable +
                ", defaultValue='" + defaultValue + '\'' +
                ", autoIncrement=" + autoIncrement +
                ", partitionField=" + partitionField +
                ", primaryKey=" + primaryKey +
                ", comment='" + comment + '\'' +
                ", jdbcType=" + jdbcType +
                ", columnType='" + dataType + '\'' +
                ", columnName='" + columnName + '\'' +
                '}';
    }
}
