/*
 * Reads and adjusts fastjson data without casting at each step. getNode walks a path of keys
 * through nested Maps, and the public getters wrap it with defaults and type coercion.
 * convertLongToStringFromJson rewrites Long values in place across Maps and JSONArrays.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

public class DisclosureJsonHelper {

    /**
     * Value at the path given by all arguments but the last, which is the default (also fixing the result type).
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(Object json, Object... pathAndDefault) {
        // At least one argument is required, because the last one is always read as the default.
        // An empty call throws ArrayIndexOutOfBoundsException.
        int last = pathAndDefault.length - 1;
        Object def = pathAndDefault[last];
        Object node = getNode(json, pathAndDefault, last);
        if (node == null) {
            return (T) def;
        }
        // A null default disables coercion, and the raw node is returned.
        if (def == null || def.getClass().isInstance(node)) {
            return (T) node;
        }
        try {
            // Coerces through fastjson to the default's class. For example, a node "12" with
            // default 0 yields Integer 12, and a failed conversion yields the default.
            return (T) TypeUtils.cast(node, def.getClass(), ParserConfig.getGlobalInstance());
        } catch (RuntimeException e) {
            return (T) def;
        }
    }

    /**
     * Object at the path; a trailing JSONObject argument is the default.
     */
    public static JSONObject getJsonObject(Object json, Object... path) {
        int len = path.length;
        JSONObject def = null;
        // Only a trailing JSONObject counts as a default and is removed from the path. Any other
        // trailing value is treated as a key.
        if (len > 0 && path[len - 1] instanceof JSONObject) {
            def = (JSONObject) path[--len];
        }
        Object node = getNode(json, path, len);
        if (node instanceof JSONObject) {
            return (JSONObject) node;
        }
        if (node instanceof Map) {
            // Plain maps are wrapped so callers always receive a JSONObject.
            return new JSONObject((Map<String, Object>) node);
        }
        return def;
    }

    public static JSONArray getJSONArray(Object json, String... path) {
        Object node = getNode(json, path, path.length);
        // Returns null when the node is missing or is not a JSONArray, with no default.
        return node instanceof JSONArray ? (JSONArray) node : null;
    }

    /**
     * Replaces, at every depth, Long values by their text (ids would lose precision in the browser).
     */
    @SuppressWarnings("unchecked")
    public static void convertLongToStringFromJson(Object json) {
        if (json instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) json).entrySet()) {
                if (entry.getValue() instanceof Long) {
                    // Entry values are replaced in place. For example, {"id": 123L} becomes {"id":
                    // "123"}.
                    entry.setValue(entry.getValue().toString());
                } else {
                    convertLongToStringFromJson(entry.getValue());
                }
            }
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.size(); i++) {
                if (array.get(i) instanceof Long) {
                    array.set(i, array.get(i).toString());
                } else {
                    convertLongToStringFromJson(array.get(i));
                }
            }
        }
    }

    private static Object getNode(Object json, Object[] path, int len) {
        Object node = json;
        for (int i = 0; i < len; i++) {
            if (!(node instanceof Map)) {
                return null;
            }
            // Keys are looked up by their text, so a numeric path element like 1 reads key "1".
            // Lists are not indexed, and any non-Map step yields null.
            node = ((Map<?, ?>) node).get(String.valueOf(path[i]));
        }
        return node;
    }
}
