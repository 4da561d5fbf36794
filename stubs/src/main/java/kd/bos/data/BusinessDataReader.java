// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    /**
     * The reference-loading flag is ignored in this stub; the platform's reader honours it.
     */
    public static DynamicObject[] load(Object[] pks, IDataEntityType type, Boolean loadReferenceData) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }
}
