// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.service.operation;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class EntityOperateService {
    protected void executeOperate(DynamicObject[] dataEntities) { }

    public void execute(DynamicObject[] dataEntities) { executeOperate(dataEntities); }
}
