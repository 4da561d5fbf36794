/*
 * Dimension member node carrying three extra string attributes, dchangetype, enablehisrec and
 * datatype, through plain getters and setters, with construction left to the base tree. No
 * defaults are set, so all three stay null until assigned.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;

public class ScenarioMemTree extends AbstractDimensionMemTree {
	private static final long serialVersionUID = 1L;
	private String dchangetype;
	private String enablehisrec;
	private String datatype;

	public String getDchangetype() {
		return dchangetype;
	}

	public void setDchangetype(String dchangetype) {
		this.dchangetype = dchangetype;
	}

	public String getEnablehisrec() {
		return enablehisrec;
	}

	public void setEnablehisrec(String enablehisrec) {
		this.enablehisrec = enablehisrec;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public ScenarioMemTree() {
	}

	public ScenarioMemTree(DynamicObject model, Object dimension) {
		super(model, dimension);
	}
}
