// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.org.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            if (!"id".equalsIgnoreCase(e.getKey()) && target.containsProperty(e.getKey())) {
                target.set(e.getKey(), e.getValue());
            }
        }
    }
}
