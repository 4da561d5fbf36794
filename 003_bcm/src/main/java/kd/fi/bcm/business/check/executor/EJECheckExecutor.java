/*
 * Supplies only the EJE elimination type to AbstractCheckExecutor; the context goes straight to
 * the superclass and everything else is inherited.
 */
package kd.fi.bcm.business.check.executor;

import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.enums.ElimTypeEnum;

public class EJECheckExecutor extends AbstractCheckExecutor {

	public EJECheckExecutor(ICheckContext checkContext) {
		super(checkContext);
	}

	@Override
	protected ElimTypeEnum getElimType() {
		return ElimTypeEnum.EJE;
	}
	
}
