/*
 * Pairs the shared CommonProperty settings with the type-specific SpecialProperty of one module;
 * the no-argument constructor leaves both null, so callers set them before reading.
 */
package kd.fi.bcm.business.disclosure.model;

/**
 * 模块属性模型
 * 封装公共属性与特殊属性
 */
public class ModuleProperty {

    private CommonProperty commonProperty;

    private SpecialProperty specialProperty;

    public ModuleProperty() {
    }

    /**
     * Stores the given references as they are, so later changes to either object show here.
     */
    public ModuleProperty(CommonProperty commonProperty, SpecialProperty specialProperty) {
        this.commonProperty = commonProperty;
        this.specialProperty = specialProperty;
    }

    public CommonProperty getCommonProperty() {
        return commonProperty;
    }

    public void setCommonProperty(CommonProperty commonProperty) {
        this.commonProperty = commonProperty;
    }

    public SpecialProperty getSpecialProperty() {
        return specialProperty;
    }

    public void setSpecialProperty(SpecialProperty specialProperty) {
        this.specialProperty = specialProperty;
    }
}
