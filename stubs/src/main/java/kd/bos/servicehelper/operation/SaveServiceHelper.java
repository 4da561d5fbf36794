// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.ORMImpl;

public class SaveServiceHelper {
    private static final ORMImpl ORM = new ORMImpl();

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        ORM.save(dataEntities);
        return dataEntities;
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        return ORM.save(objs);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities, OperateOption option) {
        return save(type, dataEntities);
    }

    public static void update(DynamicObject... dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        save(dataEntities);
    }

    public static void clearDataEntityCache(String entityName) {
    }
}
