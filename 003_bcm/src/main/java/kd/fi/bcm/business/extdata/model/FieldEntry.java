/*
 * Presents an extension field or a dimension as one uniform row, with fieldType telling which kind
 * it is. ExtendsModel.initData fills either the extfield slot or the dimension slot, together with
 * name, number, id, sequence and flags. Code that walks the merged list can therefore treat both
 * kinds alike.
 */
package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * 通用的扩展、非扩展字段
 *
 */
public class FieldEntry extends DynaEntityObject {
	public void setExtField(ExtField extField) {
		this.put("extfield", extField);
	}

	public ExtField getExtField() {
		return (ExtField) this.get("extfield");
	}
	public void setDimension(Dimension dimension) {
		this.put("dimension", dimension);
	}

	public Dimension getDimension() {
		return (Dimension) this.get("dimension");
	}

	public void setFieldType(int fieldType) {
		this.put("fieldType", fieldType);
	}

	public int getFieldType() {
		return (int) this.get("fieldType");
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
	 * Unlike the two source entry classes, this has no false default, so the flag must be set
	 * before it is read.
	 */
	public boolean getIsNecessary() {
		return (boolean) this.get("isnecessary");
	}

	public void setUniqueCheck(boolean uniquecheck) {
		this.put("uniquecheck", uniquecheck);
	}

	public boolean getUniqueCheck() {
		return (boolean) this.get("uniquecheck");
	}
}
