// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<kd.bos.entity.property.BooleanProp> {
    private int showStyle;

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    @Override
    protected kd.bos.entity.property.BooleanProp createDynamicProperty() {
        kd.bos.entity.property.BooleanProp p = new kd.bos.entity.property.BooleanProp();
        p.setName(getKey());
        return p;
    }
}
