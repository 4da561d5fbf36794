/*
 * Dimension member node that only adds a datatype string with plain accessors; the two-argument
 * constructor passes model and dimension to the base tree.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;

public class ProjectMemTree extends AbstractDimensionMemTree {
	private static final long serialVersionUID = 1L;
	private String datatype;

	public ProjectMemTree() {
	}

	public ProjectMemTree(DynamicObject model, Object dimension) {
		super(model, dimension);
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}
}
