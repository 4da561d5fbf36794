// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.ORMImpl;

public class OperationServiceHelper {
    private static final ORMImpl ORM = new ORMImpl();

    /**
     * Only delete and save reach the store; other keys still report success, where the platform
     * runs the named operation.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pksOrObjects, OperateOption option) {
        OperationResult r = new OperationResult();
        for (Object o : pksOrObjects) {
            Object pk = o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
            if ("delete".equals(operationKey)) {
                ORM.delete(entityName, new Object[] {pk});
            } else if ("save".equals(operationKey) && o instanceof DynamicObject) {
                ORM.save(new DynamicObject[] {(DynamicObject) o});
            }
            r.addSuccessPkId(pk);
        }
        r.setSuccess(true);
        r.setBillCount(pksOrObjects.length);
        return r;
    }
}
