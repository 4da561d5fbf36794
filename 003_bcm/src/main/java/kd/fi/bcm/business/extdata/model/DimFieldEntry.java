/*
 * Holds one dimension row of an extension model in the underlying key-value store: the owning
 * model id, the dimension, its sequence and two flags. ExtendsModel.initData builds these objects
 * from loaded rows.
 */
package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;

public class DimFieldEntry extends DynaEntityObject {

	public void setExtModelId(long extmodelid) {
		this.put("extmodelid", extmodelid);
	}

	/**
	 * The cast to a primitive needs a value, so setExtModelId must run before this is read.
	 */
	public long getExtModelId() {
		return (long) this.get("extmodelid");
	}

	public void setDimension(Dimension dimension) {
		this.put("dimension", dimension);
	}

	public Dimension getDimension() {
		return (Dimension) this.get("dimension");
	}

	public void setSeq(int seq) {
		this.put("sequence", seq);
	}

	public int getSeq() {
		return (int) this.get("sequence");
	}

	public void setIsNecessary(boolean isnecessary) {
		this.put("isnecessary", isnecessary);
	}

	/**
	 * A flag that was never set reads as false instead of failing the cast.
	 */
	public boolean getIsNecessary() {
		return this.get("isnecessary") != null ? (boolean) this.get("isnecessary") : false;
	}

	public void setUniqueCheck(boolean uniquecheck) {
		this.put("uniquecheck", uniquecheck);
	}

	public boolean getUniqueCheck() {
		return this.get("uniquecheck") != null ? (boolean) this.get("uniquecheck") : false;
	}
}
