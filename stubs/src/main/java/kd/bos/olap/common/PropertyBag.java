// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.common;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyBag implements Serializable {
    private final Map<String, String> values = new LinkedHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
