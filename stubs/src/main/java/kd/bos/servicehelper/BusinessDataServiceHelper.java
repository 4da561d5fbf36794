// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final ORMImpl ORM = new ORMImpl();

    public static DynamicObject newDynamicObject(String entityName) {
        return ORM.newDynamicObject(entityName);
    }

    private static DynamicObject first(List<DynamicObject> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return first(ORM.load(entityName, new Object[] {pk}));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        // The property list is ignored in this stub, so every property of the entity is loaded;
        // the platform loads only the listed properties.
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(ORM.load(entityName, filters, null, 1));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return ORM.load(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        DynamicObject[] all = load(entityName, selectProperties, filters, orderBy, -1);
        int from = Math.min(all.length, Math.max(0, pageIndex) * pageSize);
        return java.util.Arrays.copyOfRange(all, from, Math.min(all.length, from + pageSize));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return ORM.load(type.getName(), pks).toArray(new DynamicObject[0]);
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        // No cache is read in this stub: each call loads the rows afresh through the ORM, where
        // the platform can answer from its cache.
        return byPk(ORM.load(entityName, pks).toArray(new DynamicObject[0]));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, IDataEntityType type) {
        return loadFromCache(pks, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return byPk(load(entityName, selectProperties, filters, orderBy));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(IDataEntityType type, QFilter[] filters) {
        return loadFromCache(type.getName(), null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, IDataEntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        return kd.bos.servicehelper.operation.SaveServiceHelper.save(type, dataEntities);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        ORM.delete(type.getName(), pks);
    }
}
