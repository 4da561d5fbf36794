/*
 * Custom property bound to entity bcm_definedproperty; the second constructor also sets the given
 * property id.
 */
package kd.fi.bcm.business.template.model;

/**
 * 自定义属性
 *
 */
public class CustomProperty extends DynaEntityObject {

	private static final long serialVersionUID = 1L;
	
	public CustomProperty() {
		setDataEntityNumber("bcm_definedproperty");
	}
	
	public CustomProperty(Long properyId) {
		this();
		setId(properyId);
	}
	
}
