/*
 * Carries one investment ratio change row as a dynamic entity object bound to the given entity
 * number.
 */
package kd.fi.bcm.business.invest;

import java.io.Serializable;

import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * 投资占比变动信息
 */
public class InvChangeModel extends DynaEntityObject implements Serializable {

	private static final long serialVersionUID = 1l;

	public InvChangeModel(String entityNumber) {
		setDataEntityNumber(entityNumber);
	}
}
