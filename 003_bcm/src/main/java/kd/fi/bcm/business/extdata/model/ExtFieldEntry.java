/*
 * Holds one extension-field row of an extension model: the owning model id, the ExtField it points
 * to, its sequence, and the necessary and unique-check flags. ExtendsModel.initData builds these
 * and later copies them into FieldEntry objects.
 */
package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;

public class ExtFieldEntry extends DynaEntityObject {

	public void setExtModelId(long extmodelid) {
		this.put("extmodelid", extmodelid);
	}

	public long getExtModelId() {
		return (long) this.get("extmodelid");
	}

	public void setExtField(ExtField extField) {
		this.put("extfield", extField);
	}

	public ExtField getExtField() {
		return (ExtField) this.get("extfield");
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
	 * A flag that was never set reads as false instead of failing the cast, so entries built
	 * without it stay usable.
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
