/*
 * Dimension member node with no fields of its own; both constructors defer entirely to the base
 * tree.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;

public class UserDefinedMemTree extends AbstractDimensionMemTree {
	private static final long serialVersionUID = 1L;

	public UserDefinedMemTree() {
	}

	public UserDefinedMemTree(DynamicObject model, Object dimension) {
		super(model, dimension);
	}
}
