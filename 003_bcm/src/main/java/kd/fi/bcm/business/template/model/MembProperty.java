/*
 * A custom property value record for the bcm_definedpropertyvalue entity, holding its
 * CustomProperty and a scope in the map; getScope returns 10 when no scope was set.
 */
package kd.fi.bcm.business.template.model;

/**
 * 成员自定义属性值
 *
 */
public class MembProperty extends DynaEntityObject {


    private static final long serialVersionUID = 1L;

    public MembProperty() {
        this.setDataEntityNumber("bcm_definedpropertyvalue");
    }

    public CustomProperty getCustomProperty() {
        return this.get("customproperty");
    }

    public void setCustomProperty(CustomProperty p) {
        this.put("customproperty", p);
    }

    public void setScope(int scopeType) {
        this.put("scope", scopeType);
    }

    public int getScope() {
        return this.get("scope") == null ? 10 : this.get("scope");
    }

}
