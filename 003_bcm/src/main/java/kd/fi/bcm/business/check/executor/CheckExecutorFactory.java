/*
 * Maps an elimination type to a new executor built on the shared check context. EOTHER and any
 * other unmatched type throw a localized KDBizException instead of returning an executor.
 */
package kd.fi.bcm.business.check.executor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.enums.ElimTypeEnum;

public class CheckExecutorFactory {

	public static ICheckExecutor getExecutor(ICheckContext ctx, ElimTypeEnum elimType) {
		switch(elimType) {
			case EJE:
				return new EJECheckExecutor(ctx);
			case ECF:
				return new CashFlowCheckExecutor(ctx);
			case EIT:
				return new ExchCheckExecutor(ctx);
			case EICA:
				return new InterCheckExecutor(ctx);
			case EOE:
				return new InvestCheckExecutor(ctx);
			// EOTHER is a known type that has no executor, so it gets its own message, separate
			// from the default case.
			case EOTHER:
				throw new KDBizException(ResManager.loadKDString("未定义其他抵销类型的对账服务", "CheckExecutorFactory_0", "fi-bcm-business"));
			default:
				throw new KDBizException(ResManager.loadKDString("未知抵销类型", "CheckExecutorFactory_1", "fi-bcm-business"));
		}
	}
	
	
	
}
