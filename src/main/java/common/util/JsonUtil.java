/*
 * Reads a value from nested org.json objects. parent follows every key except the last with
 * getJSONObject, and each public getter applies its typed get to the last key. A missing key, or a
 * step that is not an object, throws JSONException instead of returning null.
 */
package common.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Readers for org.json objects that follow a path of keys. A missing key throws JSONException.
 */
public class JsonUtil {

    public static Object get(JSONObject json, String... path) throws JSONException {
        // path must hold at least one key. With none, path.length - 1 is -1 and the array index
        // throws.
        return parent(json, path).get(path[path.length - 1]);
    }

    public static JSONArray getList(JSONObject json, String... path) throws JSONException {
        return parent(json, path).getJSONArray(path[path.length - 1]);
    }

    public static String getString(JSONObject json, String... path) throws JSONException {
        return parent(json, path).getString(path[path.length - 1]);
    }

    public static double getDouble(JSONObject json, String... path) throws JSONException {
        // org.json's getDouble also accepts numeric text such as "2.5".
        return parent(json, path).getDouble(path[path.length - 1]);
    }

    private static JSONObject parent(JSONObject json, String[] path) throws JSONException {
        JSONObject current = json;
        // For the path a, b, c the loop steps into a and then b, and the caller reads c from the
        // result.
        for (int i = 0; i < path.length - 1; i++) {
            current = current.getJSONObject(path[i]);
        }
        return current;
    }
}
