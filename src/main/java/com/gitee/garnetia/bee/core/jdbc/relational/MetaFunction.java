/*
 * Serializable holder for one database function's location, name, type and comment, with Lombok
 * accessors and a qualified-name toString.
 */
package com.gitee.garnetia.bee.core.jdbc.relational;

import java.io.Serializable;

import lombok.Data;

@Data
public class MetaFunction implements Serializable {

    private String funcDatabase;

    private String funcSchema;

    private String funcName;

    private String funcType;

    private String comment;

    @Override
    public String toString() {
        // A database without a schema is dropped, e.g. database db, schema null, name f gives just
        // f.
        if (funcDatabase != null && funcSchema != null) {
            return funcDatabase + "." + funcSchema + "." + funcName;
        } else if (funcSchema != null) {
            return funcSchema + "." + funcName;
        } else {
            return funcName;
        }
    }
}
