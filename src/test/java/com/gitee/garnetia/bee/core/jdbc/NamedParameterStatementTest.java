/*
 * Checks NamedParameterStatement against a PostgreSQL connection from DialectFixtures. A name used
 * twice is bound by one setter call, while quoted text, :: casts and quoted identifiers holding a
 * colon are not treated as parameters.
 */
package com.gitee.garnetia.bee.core.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitee.garnetia.bee.core.jdbc.dialect.impl.DialectFixtures;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class NamedParameterStatementTest {

    @Test
    void bindsEveryPlaceOfANameAndLeavesQuotesAndCastsAlone() throws Exception {
        // Expected results: both :name places get "four", so length gives 4. :other is "41" cast
        // to int, plus 1, which is 42. ':skip' and "d:e" stay literal text.
        String sql = "select :name::text as a, ':skip' as b, length(:name) as c, :other::int + 1 as \"d:e\"";
        try (Connection connection = DialectFixtures.connect(DialectFixtures.postgres());
             NamedParameterStatement statement = new NamedParameterStatement(connection, sql)) {
            statement.setString("name", "four");
            statement.setString("other", "41");
            // Setting a name that was never parsed as a parameter throws IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> statement.setString("skip", "x"));
            assertThrows(IllegalArgumentException.class, () -> statement.setString("e", "x"));
            try (ResultSet resultSet = statement.executeQuery()) {
                assertTrue(resultSet.next());
                assertEquals("four", resultSet.getString("a"));
                assertEquals(":skip", resultSet.getString("b"));
                assertEquals(4, resultSet.getInt("c"));
                assertEquals(42, resultSet.getInt("d:e"));
            }
        }
    }
}
