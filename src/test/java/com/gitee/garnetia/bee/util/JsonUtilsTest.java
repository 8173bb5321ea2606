/*
 * Exercises JsonUtils, which writes dates as yyyy-MM-dd HH:mm:ss, leaves out null fields, reads
 * lenient JSON into beans, maps, lists and Result wrappers, and edits or reads nodes by slash
 * path; the last test checks PasswordUtils masking and password strength.
 */
package com.gitee.garnetia.bee.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.gitee.garnetia.bee.core.jdbc.enums.DataSourceType;
import com.gitee.garnetia.bee.core.support.Result;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {

    @Data
    static class Event {
        private String name;
        private LocalDateTime at;
        private Date when;
        private DataSourceType type;
        private String note;
    }

    @Test
    void writesAndReadsBeansInItsFormats() {
        Event event = new Event();
        event.setName("load");
        event.setAt(LocalDateTime.of(2024, 1, 2, 3, 4, 5));
        event.setWhen(new Date(0));
        event.setType(DataSourceType.STARROCKS);
        // note is null and missing from the text, so null fields are left out; new Date(0) is the
        // epoch, written as 08:00 that day, the clock time at UTC+8.
        String json = "{\"name\":\"load\",\"at\":\"2024-01-02 03:04:05\",\"when\":\"1970-01-01 08:00:00\",\"type\":\"StarRocks\"}";
        assertEquals(json, JsonUtils.toJSONString(event));
        // The true flag turns on indented output with spaces around the colon.
        assertEquals("{\n  \"name\" : \"load\"\n}", JsonUtils.toJSONString(Map.of("name", "load"), true));
        assertNull(JsonUtils.toJSONString(null));
        assertEquals(event, JsonUtils.toJavaObject(json, Event.class));
        // Reading is lenient: unquoted names, single quotes, a lower-case enum name and an unknown
        // field all pass.
        assertEquals(event, JsonUtils.toJavaObject("{name:'load',at:'2024-01-02 03:04:05',when:'1970-01-01 08:00:00',"
                + "type:'starrocks',unknown:1}", Event.class));
        assertEquals(List.of(event), JsonUtils.toJavaObject("[" + json + "]", new TypeReference<List<Event>>() { }));
        // Broken input fails with a RuntimeException.
        assertThrows(RuntimeException.class, () -> JsonUtils.toJavaObject("{name:", Event.class));
    }

    @Test
    void readsMapsListsAndResults() {
        Map<String, Object> map = JsonUtils.toJavaMap("{\"b\":1,\"a\":[1,2]}");
        // Keys keep the order of the text, b before a, and small numbers read as Integer.
        assertEquals(List.of("b", "a"), List.copyOf(map.keySet()));
        assertEquals(List.of(1, 2), map.get("a"));
        assertEquals(map, JsonUtils.toJavaMap(new ByteArrayInputStream("{\"b\":1,\"a\":[1,2]}".getBytes(StandardCharsets.UTF_8))));
        assertEquals(List.of("x", "y"), JsonUtils.toArrayList("[\"x\",\"y\"]"));
        assertEquals(List.of("x"), JsonUtils.toArrayList(new ByteArrayInputStream("[\"x\"]".getBytes(StandardCharsets.UTF_8))));
        assertEquals(List.of(Map.of("a", 1)), JsonUtils.toArrayListMap("[{\"a\":1}]"));

        // A single string where a list is expected is read as a one-element list.
        Result<List<String>> result = JsonUtils.toJavaResult("{\"code\":0,\"message\":\"ok\",\"data\":\"x\"}",
                new TypeReference<Result<List<String>>>() { });
        assertEquals(List.of("x"), result.getData());
        // jsonToResult reads data as a map without any type reference.
        Result<Map<String, String>> generic = JsonUtils.jsonToResult("{\"code\":1,\"message\":\"no\",\"data\":{\"k\":\"v\"}}");
        assertEquals(1, generic.getCode());
        assertEquals("no", generic.getMessage());
        assertEquals(Map.of("k", "v"), generic.getData());
    }

    @Test
    void editsAndReadsNodesByPath() {
        String json = "{\"a\":{\"b\":1,\"n\":null,\"o\":{}}}";
        assertEquals("{\n  \"a\" : {\n    \"b\" : 1\n  }\n}", JsonUtils.prettyFormat("{\"a\":{\"b\":1}}"));
        // The new node is appended after the existing ones, with the date in the same text format.
        assertEquals("{\"a\":{\"b\":1,\"n\":null,\"o\":{},\"at\":\"2024-01-02 03:04:05\"}}",
                JsonUtils.addNodes(json, "/a", Map.of("at", LocalDateTime.of(2024, 1, 2, 3, 4, 5))));
        // Names that are not present, like missing, are skipped silently.
        assertEquals("{\"a\":{\"n\":null}}", JsonUtils.removeNodes(json, "/a", "b", "o", "missing"));
        // A null name array leaves the text as it was.
        assertEquals(json, JsonUtils.removeNodes(json, "/a", (String[]) null));
        // A blank path is rejected.
        assertThrows(IllegalArgumentException.class, () -> JsonUtils.addNodes(json, " ", Map.of()));
        // Numbers come back as their text, a JSON null as the word null, an object as an empty
        // string and a missing path as null.
        assertEquals("1", JsonUtils.getNodeValue(json, "/a/b"));
        assertEquals("null", JsonUtils.getNodeValue(json, "/a/n"));
        assertEquals("", JsonUtils.getNodeValue(json, "/a/o"));
        assertNull(JsonUtils.getNodeValue(json, "/a/x"));
    }

    @Test
    void masksPasswordsAndChecksTheirStrength() {
        // The value after a password key becomes six stars whatever its length.
        assertEquals("-Dhive.server2.jdbc.url.password=******", PasswordUtils.mask("-Dhive.server2.jdbc.url.password=passwordValue"));
        assertEquals("; password=******", PasswordUtils.mask("; password=passwordValue"));
        // The closing quote ends the value, so the quote and the following -Dx=1 stay.
        assertEquals("\"-Djavax.net.ssl.trustStorePassword=******\" -Dx=1",
                PasswordUtils.mask("\"-Djavax.net.ssl.trustStorePassword=passwordValue\" -Dx=1"));
        assertEquals("javax.net.ssl.trustStorePassword=******", PasswordUtils.mask("javax.net.ssl.trustStorePassword=passwordValue"));
        // Without a closing quote the value runs to the end of the line.
        assertEquals("useSSL=true&password=******", PasswordUtils.mask("useSSL=true&password=passwordValue&otherProps=otherVal"));
        // Quotes around a value survive; only the text inside them is replaced.
        assertEquals("secretKey: '******'", PasswordUtils.mask("secretKey: 'abc'"));
        // Every secret of a line is masked, and each line takes the unquoted form on its own.
        assertEquals("password='******' secretKey=\"******\"", PasswordUtils.mask("password='pw' secretKey=\"sk\""));
        assertEquals("password: '******'\nsecretKey=******", PasswordUtils.mask("password: 'pw'\nsecretKey=sk"));
        // A line with no secret key comes back unchanged.
        assertEquals("user=ann", PasswordUtils.mask("user=ann"));
        assertNull(PasswordUtils.mask(null));

        // A mix with an upper-case letter passes; dropping the upper case or the digits fails.
        assertTrue(PasswordUtils.validatePassword("Abc12345"));
        assertFalse(PasswordUtils.validatePassword("abc12345"));
        assertFalse(PasswordUtils.validatePassword("ABCdefgh"));
    }
}
