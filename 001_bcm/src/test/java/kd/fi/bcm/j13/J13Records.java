package kd.fi.bcm.j13;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test input of jobs J13 to J16: puts the records of a resource file (under j13/) into the host's
 * store, as the host's database holds them when a form opens. The file maps entity names to
 * records; a nested object with "entity" and "id" is a reference to a stored record, a list of
 * objects is an entry.
 */
public final class J13Records {
    private J13Records() {
    }

    public static void load(String resource) {
        try (InputStream in = J13Records.class.getResourceAsStream("/j13/" + resource)) {
            JSONObject file = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            for (Map.Entry<String, Object> e : file.entrySet()) {
                for (Object record : (JSONArray) e.getValue()) {
                    DynamicObject o = BusinessDataServiceHelper.newDynamicObject(e.getKey());
                    fill(o, (JSONObject) record);
                    SaveServiceHelper.save(new DynamicObject[] {o});
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(DynamicObject o, JSONObject record) {
        for (Map.Entry<String, Object> f : record.entrySet()) {
            Object v = f.getValue();
            if (v instanceof JSONObject && ((JSONObject) v).containsKey("entity")) {
                JSONObject ref = (JSONObject) v;
                v = BusinessDataServiceHelper.loadSingle(ref.get("id"), ref.getString("entity"));
            } else if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(f.getKey());
                for (Object row : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) row);
                }
                continue;
            } else if (v instanceof Integer) {
                v = Long.valueOf((Integer) v);
            }
            o.set(f.getKey(), v);
        }
    }
}
