/*
 * Internal-transaction executor: it supplies only the EICA type to AbstractCheckExecutor and
 * passes the context straight to the superclass.
 */
package kd.fi.bcm.business.check.executor;

import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.enums.ElimTypeEnum;

/**
 * 内部往来
 */
public class InterCheckExecutor extends AbstractCheckExecutor {

	public InterCheckExecutor(ICheckContext checkContext) {
		super(checkContext);
	}

	@Override
	protected ElimTypeEnum getElimType() {
		return ElimTypeEnum.EICA;
	}
	
}
