// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] objs, DynamicObjectType type) {
        List<Object> list = new ArrayList<>();
        for (Object o : objs) {
            list.add(toMap((DynamicObject) o));
        }
        return JSON.toJSONString(list);
    }

    private static Map<String, Object> toMap(DynamicObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = toMap((DynamicObject) v);
            } else if (v instanceof DynamicObjectCollection) {
                List<Object> items = new ArrayList<>();
                for (DynamicObject d : (DynamicObjectCollection) v) {
                    items.add(toMap(d));
                }
                v = items;
            }
            m.put(e.getKey(), v);
        }
        return m;
    }

    public static Object[] deserialize(String json, DynamicObjectType type) {
        JSONArray arr = JSON.parseArray(json);
        Object[] out = new Object[arr.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = fromMap(arr.getJSONObject(i), type);
        }
        return out;
    }

    private static DynamicObject fromMap(JSONObject m, DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : m.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(e.getKey());
                for (Object item : (JSONArray) v) {
                    c.add(fromMap((JSONObject) item, c.getDynamicObjectType()));
                }
                continue;
            }
            if (v instanceof JSONObject) {
                JSONObject j = (JSONObject) v;
                v = type.getProperty(e.getKey()) != null && LocaleString.class == type.getProperty(e.getKey()).getPropertyType()
                        ? LocaleString.fromMap(j.toJavaObject(Map.class)) : fromMap(j, new DynamicObjectType(e.getKey()));
            }
            o.set(e.getKey(), v);
        }
        return o;
    }
}
