package com.gitee.garnetia.bee.core.jdbc.relational;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MetaBeansTest {

    @Test
    void databaseVersionReadsTheLeadingNumbers() {
        assertEquals(new DatabaseVersion(10, 11, 6), new DatabaseVersion("10.11.6-MariaDB"));
        assertEquals(new DatabaseVersion(15, 19, 0), new DatabaseVersion("15.19 (Debian 15.19-0+deb12u1)"));
        assertEquals(new DatabaseVersion(8, 0, 0), new DatabaseVersion("8"));
        assertEquals("3.1.2", new DatabaseVersion("3.1.2").toString());
        assertThrows(IllegalArgumentException.class, () -> new DatabaseVersion("MariaDB 10"));
    }
}
