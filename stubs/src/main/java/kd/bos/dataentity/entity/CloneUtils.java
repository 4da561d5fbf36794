// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKey;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKey = clearPrimaryKey;
    }

    /**
     * The onlyDbProperty flag is never read in this stub, so every held value is copied; the
     * platform's CloneUtils then copies only properties stored in the database.
     */
    public Object clone(Object entity) {
        if (!(entity instanceof DynamicObject)) {
            return entity;
        }
        DynamicObject src = (DynamicObject) entity;
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection items = copy.getDynamicObjectCollection(e.getKey());
                items.setDynamicObjectType(((DynamicObjectCollection) v).getDynamicObjectType());
                for (DynamicObject item : (DynamicObjectCollection) v) {
                    DynamicObject c = (DynamicObject) clone(item);
                    c.setParent(copy);
                    items.add(c);
                }
            } else {
                copy.set(e.getKey(), v instanceof OrmLocaleValue ? new OrmLocaleValue(((LocaleString) v).getLocaleValue())
                        : v instanceof LocaleString ? LocaleString.fromMap((LocaleString) v) : v);
            }
        }
        if (clearPrimaryKey) {
            copy.getValues().remove(src.getDynamicObjectType().getPrimaryKey().getName());
        }
        return copy;
    }

    public Object clone(IDataEntityType type, Object entity) {
        return clone(entity);
    }
}
