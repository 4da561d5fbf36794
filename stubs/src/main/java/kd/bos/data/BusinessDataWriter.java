// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.data;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataWriter {
    /** Answers the saved objects themselves (their ids assigned), as callers read them. */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        SaveServiceHelper.save(type, dataEntities);
        return dataEntities;
    }

    /**
     * The option is ignored in this stub, unlike the platform's writer, which applies it to the
     * save.
     */
    public static Object[] save(IDataEntityType type, Object[] dataEntities, OperateOption option) {
        return save(type, dataEntities);
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        save(type, dataEntities);
    }

    public static int delete(String entityName, QFilter[] filters) {
        return new ORMImpl().delete(entityName, filters);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        new ORMImpl().delete(type.getName(), pks);
    }
}
