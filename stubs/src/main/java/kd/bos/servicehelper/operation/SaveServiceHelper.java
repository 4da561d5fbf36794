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

    /**
     * The option is ignored here, so options the platform honours change nothing.
     */
    public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        // the saved objects themselves (ids set), as save(DynamicObject[]) answers
        return save(objs);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities, OperateOption option) {
        return save(type, dataEntities);
    }

    /** Writes the fields each object holds into its stored row (the row's other fields stay); an object with no row is saved. */
    public static void update(DynamicObject... dataEntities) {
        DynamicObject[] merged = new DynamicObject[dataEntities.length];
        for (int i = 0; i < merged.length; i++) {
            DynamicObject o = dataEntities[i];
            java.util.List<DynamicObject> stored = ORM.load(o.getDynamicObjectType().getName(), new Object[] {o.getPkValue()});
            merged[i] = o;
            if (!stored.isEmpty()) {
                merged[i] = stored.get(0);
                merged[i].getValues().putAll(o.getValues());
            }
        }
        save(merged);
    }

    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        update(dataEntities);
    }

    public static void clearDataEntityCache(String entityName) {
    }
}
