/*
 * Describes one member of a check member range as map entries: its dimension or dimension id,
 * scope type, custom property, member bound type and limit type. These are stored under the
 * bcm_definedpropertyvalue entity number. ChkFormulaModel filters range entries by the limit type
 * read here.
 */
package kd.fi.bcm.business.chkcheck.model;

import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * 校验的成员实体属性，弱不满足当前业务，会使用到
 * 自定义属性。自定义属性要做
 * 扩展
 */
public class ChkMember extends DynaEntityObject {

	private static final long serialVersionUID = 1L;

	public ChkMember(){
		this.setDataEntityNumber("bcm_definedpropertyvalue");
	}

	public void setDimension(Dimension dim){
		this.put("dimension", dim);
	}
	public Dimension getDimension(){
		return (Dimension) this.get("dimension");
	}

	public void setScope(int scopeType) {
		this.put("scope", scopeType);
	}

	public int getScope() {

		// Defaults to 10 when no scope was set.
		return this.get("scope") == null ? 10 : (Integer) this.get("scope");
	}

	public CustomProperty getCustomProperty() {
		return (CustomProperty) this.get("customproperty");
	}

	public void setCustomProperty(CustomProperty p) {
		this.put("customproperty", p);
	}

	public void setMembboundtype(String membboundtype){
		this.put("membboundtype", membboundtype);
	}

	public String getMembboundtype(){
		return (String)this.get("membboundtype");
	}

	public void setLimittype(String limittype){
		this.put("limittype", limittype);
	}

	public String getLimittype(){
		return (String)this.get("limittype");
	}

	public void setDimId(long dimId) {
		this.put("dimensionid", dimId);
	}
	public Long getDimId() {
		// Returns a boxed value, so an unset dimension id gives null rather than 0.
		return (Long) this.get("dimensionid");
	}

}
