/*
 * Wraps one shared Jackson ObjectMapper and offers static helpers that turn objects into JSON
 * text, and JSON text or streams into typed objects, maps, lists and Result values. The static
 * initializer configures the mapper once, before any helper can run, so every helper reads and
 * writes with the same date formats, modules and lenient parsing flags. IOException, which
 * Jackson's processing errors extend, is rethrown as RuntimeException with the same message. The
 * node helpers parse text into a tree, find a node by JSON Pointer, read or edit it, and edited
 * trees are written back through toJSONString.
 */
package com.gitee.garnetia.bee.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.deser.InstantDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalTimeSerializer;
import com.gitee.garnetia.bee.core.support.Result;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class JsonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonUtils.class);

    /**
     * These patterns drive both java.util.Date handling and the three java.time Local types, on
     * both write and read, so a change here changes what is produced and what is accepted; for
     * example, a LocalTime of 14:05:09.5 is written as "14:05:09" with no fraction.
     */
    public static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    public static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        // A fixed offset is used instead of the JVM default zone; it governs how Date values are
        // formatted and parsed, while the Local types carry no zone at all.
        OBJECT_MAPPER.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        OBJECT_MAPPER.setDateFormat(new SimpleDateFormat(DEFAULT_DATE_TIME_FORMAT));

        // The module is loaded by name so it stays optional on the classpath; catching Throwable
        // covers both a missing class and linkage errors, and startup continues after a warning.
        try {
            Class<?> clazz  = Class.forName("com.fasterxml.jackson.datatype.jdk8.Jdk8Module");
            OBJECT_MAPPER.registerModule((Module) clazz.newInstance());
        } catch (Throwable e) {
            LOGGER.warn("jackson-datatype-jdk8 not exist");
        }

        try {
            // A Scala object keeps its singleton in the static MODULE$ field of the class whose
            // name ends in $, so get(null) reads it without an instance.
            Class<?> clazz  = Class.forName("com.fasterxml.jackson.module.scala.DefaultScalaModule$");
            Module module = (Module) clazz.getField("MODULE$").get(null);
            OBJECT_MAPPER.registerModule(module);
        } catch (Throwable e) {
            LOGGER.warn("jackson-module-scala not exist");
        }

        try {
            JavaTimeModule javaTimeModule = new JavaTimeModule();

            // These custom serializers and deserializers replace the module's ISO defaults for the
            // three Local types.
            javaTimeModule.addSerializer(LocalDateTime.class, new LocalDateTimeSerializer(DateTimeFormatter.ofPattern(DEFAULT_DATE_TIME_FORMAT)));
            javaTimeModule.addSerializer(LocalDate.class, new LocalDateSerializer(DateTimeFormatter.ofPattern(DEFAULT_DATE_FORMAT)));
            javaTimeModule.addSerializer(LocalTime.class, new LocalTimeSerializer(DateTimeFormatter.ofPattern(DEFAULT_TIME_FORMAT)));

            javaTimeModule.addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer(DateTimeFormatter.ofPattern(DEFAULT_DATE_TIME_FORMAT)));
            javaTimeModule.addDeserializer(LocalDate.class, new LocalDateDeserializer(DateTimeFormatter.ofPattern(DEFAULT_DATE_FORMAT)));
            javaTimeModule.addDeserializer(LocalTime.class, new LocalTimeDeserializer(DateTimeFormatter.ofPattern(DEFAULT_TIME_FORMAT)));
            // Instant keeps Jackson's stock deserializer and gets no custom serializer.
            javaTimeModule.addDeserializer(Instant.class, InstantDeserializer.INSTANT);

            OBJECT_MAPPER.registerModule(javaTimeModule);
        } catch (Throwable e) {
            LOGGER.warn("jackson-datatype-jsr310 not exist");
        }

        // Input such as {name:'a'} parses like {"name":"a"}; output is still standard JSON.
        OBJECT_MAPPER.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        OBJECT_MAPPER.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        // Extra fields in the input are ignored instead of failing the read.
        OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Properties whose value is null are left out of the output.
        OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Enum names match regardless of case, so "active" reads into ACTIVE.
        OBJECT_MAPPER.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);
        // Objects with no serializable properties are written as {} instead of raising an error.
        OBJECT_MAPPER.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    /**
     * Returns the shared mapper itself, so any setting a caller changes on it applies to every
     * helper in this class.
     */
    public static ObjectMapper getInstance() {
        return OBJECT_MAPPER;
    }

    public static String toJSONString(Object obj) {
        return toJSONString(obj, false);
    }

    /**
     * A null object gives a null string, not the text "null".
     */
    public static String toJSONString(Object obj, boolean pretty) {
        if (obj == null) {
            return null;
        }

        try {
            if (pretty) {
                return OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
            } else {
                return OBJECT_MAPPER.writeValueAsString(obj);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * json 字符串转换成 Result 对象
     *
     * @param jsonString json 字符串
     * @param ref 目标类型
     * @return Result 对象
     */
    public static <T> Result<T> toJavaResult(String jsonString, TypeReference<Result<T>> ref) {
        try {
            // The flag holds for this read alone; the shared mapper is left as it is.
            return OBJECT_MAPPER.readerFor(ref).with(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY).readValue(jsonString);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> T toJavaObject(String jsonString, Class<T> clazz ) {
        try {
            // The flag holds for this read alone: a lone value where an array or collection is
            // expected becomes a one-element one, so "\"a\"" read as String[].class gives ["a"]. A
            // Class loses generic arguments, so use the TypeReference overload for nested generic
            // types.
            return OBJECT_MAPPER.readerFor(clazz).with(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY).readValue(jsonString);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> T toJavaObject(String jsonString, TypeReference<T> ref ) {
        try {
            return OBJECT_MAPPER.readerFor(ref).with(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY).readValue(jsonString);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> LinkedHashMap<String, T> toJavaMap(String jsonInput) {
        try {
            // T is a type variable here, which Jackson resolves to Object, so values come back as
            // Jackson's natural types (String, Integer, Boolean, LinkedHashMap, ArrayList)
            // whatever T the caller names; LinkedHashMap keeps the input's key order.
            TypeReference<LinkedHashMap<String,T>> typeRef = new TypeReference<LinkedHashMap<String,T>>() {};
            return OBJECT_MAPPER.readValue(jsonInput, typeRef);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> LinkedHashMap<String, T> toJavaMap(InputStream inputStream) {
        try {
            TypeReference<LinkedHashMap<String,T>> typeRef = new TypeReference<LinkedHashMap<String,T>>() {};
            return OBJECT_MAPPER.readValue(inputStream, typeRef);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> ArrayList<T> toArrayList(String jsonInput) {
        try {
            // Unlike toJavaObject, this reads through the mapper without the single-value flag, so
            // a lone non-array value fails instead of being wrapped.
            TypeReference<ArrayList<T>> typeRef = new TypeReference<ArrayList<T>>() {};
            return OBJECT_MAPPER.readValue(jsonInput, typeRef);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> ArrayList<T> toArrayList(InputStream inputStream) {
        try {
            TypeReference<ArrayList<T>> typeRef = new TypeReference<ArrayList<T>>() {};
            return OBJECT_MAPPER.readValue(inputStream, typeRef);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> ArrayList<LinkedHashMap<String, T>> toArrayListMap(String jsonInput) {
        try {
            TypeReference<ArrayList<LinkedHashMap<String,T>>> typeRef = new TypeReference<ArrayList<LinkedHashMap<String,T>>>() {};
            return OBJECT_MAPPER.readValue(jsonInput, typeRef);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <R> Result<R> jsonToResult(String jsonInput) {
        try {
            // The input is parsed into a plain map first, then converted to Result<R>; R resolves
            // to Object, so the data arrives in natural types. convertValue throws
            // IllegalArgumentException, which this catch does not wrap.
            Map<String, Object> map = OBJECT_MAPPER.readValue(jsonInput, new TypeReference<Map<String,Object>>() {});
            TypeReference<Result<R>> typeRef = new TypeReference<Result<R>>() {};
            return OBJECT_MAPPER.convertValue(map, typeRef);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static String prettyFormat(String jsonString) {
        try {
            // Any input the lenient parser accepts comes back as indented standard JSON, for
            // example {a:'x'} becomes {"a":"x"} with double quotes.
            JsonNode rootNode = OBJECT_MAPPER.readTree(jsonString);
            return OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static String addNodes(String jsonString, String parentPath, Map<String, Object> childNodes) {
        // parentPath is a JSON Pointer such as "/data/user". The root pointer "" is blank and is
        // rejected; "/" points to a child with an empty key, not to the root.
        if (StringUtils.isBlank(parentPath)) {
            throw new IllegalArgumentException("parentPath can not blank");
        }

        try {
            JsonNode rootNode = OBJECT_MAPPER.readTree(jsonString);
            // at() returns a MissingNode for an absent path, so the pointer must resolve to an
            // existing object node, or this cast throws ClassCastException, which is not wrapped.
            ObjectNode node = (ObjectNode) rootNode.at(parentPath);
            // Values are stored as POJOs and serialized only when the tree is written; a key that
            // already exists is overwritten.
            childNodes.forEach(node::putPOJO);
            return toJSONString(rootNode);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static String removeNodes(String jsonString, String parentPath, String... childNodes) {
        if (StringUtils.isBlank(parentPath)) {
            throw new IllegalArgumentException("parentPath can not blank");
        }

        // A null varargs array returns the input untouched without parsing it; removing a key that
        // is not present has no effect.
        if (childNodes == null) {
            return jsonString;
        }

        try {
            JsonNode rootNode = OBJECT_MAPPER.readTree(jsonString);
            ObjectNode node = (ObjectNode) rootNode.at(parentPath);
            for (String key : childNodes) {
                node.remove(key);
            }
            return toJSONString(rootNode);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static String getNodeValue(String jsonString, String path) {
        try {
            JsonNode rootNode = OBJECT_MAPPER.readTree(jsonString);
            JsonNode node = rootNode.at(path);
            // For {"a":{"b":1}}, "/a/b" yields "1", while "/a" yields "" because container nodes
            // have no text, a JSON null yields "null", and an absent path yields null.
            if (node instanceof MissingNode) {
                return null;
            } else {
                return node.asText();
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
