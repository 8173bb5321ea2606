/*
 * Serializable, comparable record of one table's metadata: storage, statistics, columns, partition
 * keys and properties. Lombok supplies accessors and equality over all instance fields, while the
 * qualified name, primary keys and column digest are computed on demand from whatever was last
 * set.
 */
package com.gitee.garnetia.bee.core.jdbc.relational;

import com.gitee.garnetia.bee.core.jdbc.enums.FileFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

@Setter
@Getter
@EqualsAndHashCode
public class MetaTable implements Serializable, Comparable<MetaTable> {

    private static final long serialVersionUID = 4209205512472367171L;

    private String schemaName;
    private String tableName;
    private String location;
    /**
     * Format and table type start as UNKNOW rather than null.
     */
    private FileFormat fileFormat = FileFormat.UNKNOW;
    private String comment;
    private BeeTableType tableType = BeeTableType.UNKNOW;
    private boolean partition = false;
    private String engine;
    private Long dataSize;
    private Long numRows;
    private Long numFiles;
    private Date createTime;
    private Date updateTime;
    private Date lastDdlTime;
    private List<MetaColumn> columns;
    /**
     * Starts as an empty list, unlike columns, which stay null until set.
     */
    private List<String> partitionKeys = new ArrayList<>();

    private Map<String, Object> properties;

    public MetaTable() {
    }

    public MetaTable(String tableName) {
        this.tableName = tableName;
    }

    public MetaTable(String schemaName, String tableName) {
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    public String getSchemaTableName() {
        // Blank covers null, empty or whitespace, e.g. schema " " with table t yields t, while
        // schema s yields s.t.
        return StringUtils.isBlank(schemaName)
                ? tableName : schemaName + "." + tableName;
    }

    /**
     * Columns must be set before this call; it returns the names of columns flagged as primary
     * key, in list order.
     */
    public List<String> getPrimaryKeys() {
        return columns.stream().filter(MetaColumn::isPrimaryKey)
                .map(MetaColumn::getColumnName).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        // Engine, size counts and dates are left out of this text.
        return new StringBuilder().append("MetaTable{, schemaName='").append(schemaName).append('\'')
                .append(", tableName='").append(tableName).append('\'')
                .append(", location='").append(location).append('\'')
                .append(", fileFormat=").append(fileFormat)
                .append(", comment='").append(comment).append('\'')
                .append(", tableType=").append(tableType)
                .append(", partition=").append(partition)
                .append(", columns=").append(columns)
                .append(", properties=").append(properties)
                .append(", partitionKeys=").append(partitionKeys)
                .append('}').toString();
    }

    @Override
    public int compareTo(MetaTable o) {
        // Orders by table name alone, so same-named tables in different schemas compare as equal.
        return tableName.compareTo(o.getTableName());
    }

    public String getColMetadataMd5() {
        // Joins each column's string form with semicolons and hashes the result, so a change in
        // any column's toString output changes the hex digest; unset columns give null.
        if (getColumns() == null) {
            return null;
        } else {
            return DigestUtils.md5Hex(StringUtils.join(getColumns(), ";"));
        }
    }
}
