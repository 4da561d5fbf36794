// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mutex.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.context.RequestContext;
import kd.bos.mutex.DataMutex;

public class MutexFactory {
    /**
     * Held locks live only in this process's static map, keyed by entity key and object id, so no
     * other process ever sees them, unlike the platform's data mutex, which is shared across the
     * cluster.
     */
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex createDataMutex() {
        return new DataMutex() {
            public boolean require(String id, String group, String entityKey, String opKey, boolean isStrict) {
                Map<String, String> info = new HashMap<>();
                info.put("dataObjId", id);
                info.put("groupId", group);
                info.put("entityKey", entityKey);
                info.put("operationKey", opKey);
                info.put("userid", RequestContext.get().getUserId());
                Map<String, String> old = LOCKS.putIfAbsent(entityKey + "/" + id, info);
                if (old == null) {
                    // a held lock is a record of the platform's lock table
                    kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("bos_datalock"));
                    row.set("objectid", id);
                    row.set("entitykey", entityKey);
                    row.set("groupid", group);
                    row.set("opkey", opKey);
                    row.set("userid", info.get("userid"));
                    new kd.bos.orm.impl.ORMImpl().save(new kd.bos.dataentity.entity.DynamicObject[] {row});
                    info.put("rowid", String.valueOf(row.getPkValue()));
                }
                return old == null || !isStrict && info.get("userid").equals(old.get("userid"));
            }
            public boolean release(String id, String entityKey, String opKey) {
                Map<String, String> info = LOCKS.remove(entityKey + "/" + id);
                if (info != null && info.get("rowid") != null) {
                    new kd.bos.orm.impl.ORMImpl().delete("bos_datalock", new Object[] {info.get("rowid")});
                }
                return info != null;
            }
            public boolean forcerelease(String id, String entityKey, String opKey) { return release(id, entityKey, opKey); }
            public Map<String, String> getLockInfo(String id, String group, String entityKey) { return LOCKS.get(entityKey + "/" + id); }
            public Map<String, Boolean> batchrequire(List<Map<String, Object>> params) {
                Map<String, Boolean> r = new HashMap<>();
                for (Map<String, Object> p : params) {
                    r.put(s(p, "dataObjId"), require(s(p, "dataObjId"), s(p, "groupId"), s(p, "entityKey"), s(p, "operationKey"), Boolean.TRUE.equals(p.get("isStrict"))));
                }
                return r;
            }
            public Map<String, Boolean> batchRelease(List<Map<String, Object>> params) {
                Map<String, Boolean> r = new HashMap<>();
                for (Map<String, Object> p : params) r.put(s(p, "dataObjId"), release(s(p, "dataObjId"), s(p, "entityKey"), s(p, "operationKey")));
                return r;
            }
            public void close() { }
        };
    }

    /** Drops every lock (the launcher does so when it loads a fresh database from a data file). */
    public static void clear() {
        LOCKS.clear();
    }

    /** The lock table's rows (bos_datalock of a loaded data file) as held locks: the table outlives a request. */
    public static void held(java.util.Collection<kd.bos.dataentity.entity.DynamicObject> rows) {
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            Map<String, String> info = new HashMap<>();
            info.put("dataObjId", row.getString("objectid"));
            info.put("groupId", row.getString("groupid"));
            info.put("entityKey", row.getString("entitykey"));
            info.put("operationKey", row.getString("opkey"));
            info.put("userid", row.getString("userid"));
            info.put("rowid", String.valueOf(row.getPkValue()));
            LOCKS.putIfAbsent(info.get("entityKey") + "/" + info.get("dataObjId"), info);
        }
    }

    private static String s(Map<String, Object> p, String k) { Object v = p.get(k); return v == null ? null : v.toString(); }
}
