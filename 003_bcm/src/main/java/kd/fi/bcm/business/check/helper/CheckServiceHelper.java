/*
 * Static entry points for running checks. Each method builds or receives a CheckContext and hands
 * it to CheckService, or hands a CheckParam to CheckSumService. The result is then read back from
 * that context or param, so it travels through shared state rather than through the service's
 * return value.
 */
package kd.fi.bcm.business.check.helper;

import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckService;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.sum.CheckSumService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;

public class CheckServiceHelper {
	
	@SuppressWarnings("unchecked")
	public static CheckResult check(CheckParam param){
		ICheckContext ctx = new CheckContext(param);
		new CheckService(ctx).execute();
		return ctx.getCheckResult();
	}
	
	public static CheckResult check(Pair<Long,String> model, Pair<Long,String> scene, Pair<Long,String> year, Pair<Long,String> period, Pair<Long,String> entity, Pair<Long,String> currency){
		// The model's CM022 boolean setting decides both the elimination flag passed into the
		// param and its creation type: CHECKADJUST_CREATE when true, CHECK_CREATE when false.
		boolean isGenerateElim = ConfigServiceHelper.getBoolParam(model.p1, "CM022");
		CheckParam param = new CheckParam(
				model, scene, year, period, entity, currency, true,
				isGenerateElim, null, null, null,
				isGenerateElim ? CheckCreateTypeEnum.CHECKADJUST_CREATE:CheckCreateTypeEnum.CHECK_CREATE);
		ICheckContext ctx = new CheckContext(param);
		// Both settings are made on the context before execute(), so the run sees them; the
		// CheckParam-only variant above leaves them at the context's defaults.
		ctx.setNeedMonitorDataStatus(false);
		ctx.setCheckExecuteType("1");
		new CheckService(ctx).execute();
		return ctx.getCheckResult();
	}

	public static CheckResult check(CheckContext ctx, DiffModeEnum checkMode) {
		new CheckService(ctx).check(checkMode);
		return ctx.getCheckResult();
	}
	
	@SuppressWarnings("unchecked")
	public static CheckResult sumCheckRecord(CheckParam param){
		new CheckSumService(param).execute();
		// The result is read from the param under the key "CheckResult" after the run, and the
		// cast expects that entry to hold a CheckResult.
		return (CheckResult) param.get("CheckResult");
	}
	
}
