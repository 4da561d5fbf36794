/*
 * Runnable that sets one execution record's status to SUCCESS and its end time to the current
 * time, then saves that single record.
 */
package kd.fi.bcm.business.computing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.BRExecStatusEnum;

public class BizRuleExecutorWithModelId implements Runnable {
	private static Log log = LogFactory.getLog(BizRuleExecutorWithModelId.class);
	private DynamicObject rule;
	private DynamicObject record;

	BizRuleExecutorWithModelId(DynamicObject rule, DynamicObject record) {
		this.rule = rule;
		this.record = record;
	}

	@Override
	public void run() {
		rule.getString("content");
		rule.getDynamicObject("model");
		// 直接将执行记录标记为成功
		record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
		record.set("endtime", System.currentTimeMillis());
		// Only the record is saved; the rule object is not changed.
		SaveServiceHelper.save(new DynamicObject[] {record});
	}
}
