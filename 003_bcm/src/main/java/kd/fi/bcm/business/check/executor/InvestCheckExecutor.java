/*
 * Internal-investment executor: it supplies only the EOE type to AbstractCheckExecutor and passes
 * the context straight to the superclass.
 */
package kd.fi.bcm.business.check.executor;

import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.enums.ElimTypeEnum;

/**
 * 内部投资
 */
public class InvestCheckExecutor extends AbstractCheckExecutor {

	public InvestCheckExecutor(ICheckContext checkContext) {
		super(checkContext);
	}

	@Override
	protected ElimTypeEnum getElimType() {
		return ElimTypeEnum.EOE;
	}
	
}
