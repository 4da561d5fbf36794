/*
 * Supplies only the EIT elimination type to AbstractCheckExecutor; the context goes straight to
 * the superclass and everything else is inherited.
 */
package kd.fi.bcm.business.check.executor;

import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.enums.ElimTypeEnum;

public class ExchCheckExecutor extends AbstractCheckExecutor {

	public ExchCheckExecutor(ICheckContext checkContext) {
		super(checkContext);
	}

	@Override
	protected ElimTypeEnum getElimType() {
		return ElimTypeEnum.EIT;
	}
	
}
