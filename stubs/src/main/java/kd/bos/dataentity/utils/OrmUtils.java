// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    public static Object clone(Object entity, boolean onlyDbProperty, boolean clearPrimaryKey) {
        return new CloneUtils(onlyDbProperty, clearPrimaryKey).clone(entity);
    }

    public static Object clone(Object entity, IDataEntityType type, boolean onlyDbProperty, boolean clearPrimaryKey) {
        return clone(entity, onlyDbProperty, clearPrimaryKey);
    }

    public static DynamicObjectType getDataEntityType(Class<?> type) {
        // Only an empty type; the host's holds the class's annotated properties.
        return new DynamicObjectType(type.getSimpleName().toLowerCase());
    }
}
