/*
 * An entity operation service whose executeOperate override leaves the passed objects untouched.
 */
package kd.fi.bcm.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.operation.EntityOperateService;

/**
 * 数据归集
 * 
 */
public class DataCollect extends EntityOperateService {

	@Override
	protected void executeOperate(DynamicObject[] dynamicObjects){

	}
}
