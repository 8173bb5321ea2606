/*
 * Lombok data holder wrapping a single schema name.
 */
package com.gitee.garnetia.bee.core.jdbc.relational;

import lombok.Data;

@Data
public class SchemaIdentifier {

    private String schemaName;

    protected SchemaIdentifier(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * Private, so this factory is callable only within this class.
     */
    private static SchemaIdentifier of(String schemaName) {
        return new SchemaIdentifier(schemaName);
    }
}
