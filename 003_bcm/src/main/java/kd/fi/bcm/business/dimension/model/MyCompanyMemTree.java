/*
 * Adds nothing to AbstractDimensionMemTree; the second constructor only passes model and dimension
 * on.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;

public class MyCompanyMemTree extends AbstractDimensionMemTree {
	private static final long serialVersionUID = 1L;

	public MyCompanyMemTree() {
	}

	public MyCompanyMemTree(DynamicObject model, Object dimension) {
		super(model, dimension);
	}
}
