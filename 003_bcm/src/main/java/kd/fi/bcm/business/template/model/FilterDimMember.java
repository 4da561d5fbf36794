/*
 * A filter row's member that also records, in plain fields outside the map, whether it stands for
 * a custom property value and, if so, that value's details.
 */
package kd.fi.bcm.business.template.model;

/**
 * 维度过滤分录member对象数据，标准基础数据对象扁平化结构.
 *
 */
public class FilterDimMember extends Member {
    private static final long serialVersionUID = 1L;

    private MembProperty membProperty;
    private boolean isCustom;

    public MembProperty getMembProperty() {
        return membProperty;
    }

    public void setMembProperty(MembProperty membProperty) {
        this.membProperty = membProperty;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public void setCustom(boolean custom) {
        isCustom = custom;
    }
}
