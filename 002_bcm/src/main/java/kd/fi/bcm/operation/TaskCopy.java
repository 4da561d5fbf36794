/*
 * An entity operation service whose executeOperate override leaves the passed objects untouched.
 */
package kd.fi.bcm.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.operation.EntityOperateService;

/**
 * 任务复制数据的单据
 * 
 */
public class TaskCopy extends EntityOperateService {

	@Override
	protected void executeOperate(DynamicObject[] dynamicObjects){

	}
}
