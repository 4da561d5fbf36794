/*
 * Dimension member node adding a vtype string and an isactual flag string, both with plain
 * accessors.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;

public class VersionMemTree extends AbstractDimensionMemTree {
	private static final long serialVersionUID = 1L;
	private String vtype;

	public VersionMemTree() {
	}

	public VersionMemTree(DynamicObject model, Object dimension) {
		super(model, dimension);
	}

	/**
	 * isactual starts as "0" rather than null, so a node whose flag is never assigned keeps that
	 * value.
	 */
	private String isactual = "0";

	public String getVtype() {
		return vtype;
	}

	public void setVtype(String vtype) {
		this.vtype = vtype;
	}

	public String getIsactual() {
		return isactual;
	}

	public void setIsactual(String isactual) {
		this.isactual = isactual;
	}
}
