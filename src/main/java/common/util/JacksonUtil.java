/*
 * Wraps one shared ObjectMapper so that JSON conversion throws an unchecked
 * IllegalArgumentException, with the IOException kept as its cause. Reading with getTypeRef yields
 * nested Maps and Lists, and get walks that tree one key at a time. The typed getters all build on
 * get, so they share its rule: a missing key, a JSON null or a step into something that is not a
 * map gives null.
 */
package common.util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Jackson helpers that throw no checked exceptions, and readers for trees of maps and lists as
 * Jackson maps them. The readers follow a path of keys and give null for a missing key.
 */
public class JacksonUtil {

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * The anonymous subclass keeps the generic HashMap<String, Object> type at runtime, which a
     * plain Class cannot express. It holds no state, so one instance is shared.
     */
    private static final TypeReference<HashMap<String, Object>> typeRef =
            new TypeReference<HashMap<String, Object>>() {};

    public static String toJson(Object o) {
        try {
            return mapper.writeValueAsString(o);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            // Binds to a Class; for generic targets such as a list of beans, use the TypeReference
            // overload below.
            return mapper.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, TypeReference<T> type) {
        try {
            return (T) mapper.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static TypeReference<HashMap<String, Object>> getTypeRef() {
        return typeRef;
    }

    /**
     * An empty path returns the node itself. For example, get(tree, "a", "b") on {"a":{"b":1}}
     * gives 1, while on {"a":5} the second step meets a non-map and gives null.
     */
    public static Object get(Object node, String... path) {
        Object current = node;
        for (String key : path) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> getList(Object node, String... path) {
        // A value that is not a List throws ClassCastException at this cast; a missing value gives
        // null.
        return (List<Object>) get(node, path);
    }

    /**
     * Numbers and other values are given as their text.
     */
    public static String getString(Object node, String... path) {
        Object value = get(node, path);
        // For example, a number read as Integer 5 gives "5".
        return value == null ? null : value.toString();
    }

    public static Long getLong(Object node, String... path) {
        Object value = get(node, path);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // A Double such as 3.9 is truncated to 3.
            return ((Number) value).longValue();
        }
        // Text is parsed, so "12" gives 12; text that is not a number throws
        // NumberFormatException.
        return Long.valueOf(value.toString());
    }

    public static Double getDouble(Object node, Double dflt, String... path) {
        Object value = get(node, path);
        if (value == null) {
            // dflt is used only for a missing value or a JSON null; text that is not a number
            // still throws.
            return dflt;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return Double.valueOf(value.toString());
    }

    /**
     * Parses the text with the SimpleDateFormat pattern.
     */
    public static Date getDate(Object node, String pattern, String... path) {
        String value = getString(node, path);
        if (value == null) {
            return null;
        }
        try {
            // Uses the device's default locale and a new formatter on each call.
            return new SimpleDateFormat(pattern).parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
