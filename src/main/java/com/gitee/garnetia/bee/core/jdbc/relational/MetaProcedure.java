/*
 * Serializable holder for one stored procedure's location, name, type and comment, with Lombok
 * accessors and a qualified-name toString.
 */
package com.gitee.garnetia.bee.core.jdbc.relational;

import java.io.Serializable;

import lombok.Data;

@Data
public class MetaProcedure implements Serializable {

    private String procDatabase;

    private String procSchema;

    private String procName;

    private String procType;

    private String comment;

    @Override
    public String toString() {
        // A database without a schema is dropped, e.g. database db, schema null, name p gives just
        // p.
        if (procDatabase != null && procSchema != null) {
            return procDatabase + "." + procSchema + "." + procName;
        } else if (procSchema != null) {
            return procSchema + "." + procName;
        } else {
            return procName;
        }
    }
}
