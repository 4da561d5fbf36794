// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Users are read from the in-memory "bos_user" entity. */
public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject u = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        Map<String, Object> m = new HashMap<>();
        if (u != null) {
            for (Map.Entry<String, Object> e : u.getValues().entrySet()) {
                m.put(e.getKey(), e.getValue() instanceof DynamicObject ? ((DynamicObject) e.getValue()).getPkValue() : e.getValue());
            }
        }
        return m;
    }

    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Long id : userIds) {
            Map<String, Object> m = getUserInfoByID(id);
            if (!m.isEmpty()) {
                out.add(m);
            }
        }
        return out;
    }

    public static String getUsernameByUserid(long userId) {
        Object name = getUserInfoByID(userId).get("name");
        return name == null ? "" : name.toString();
    }
}
