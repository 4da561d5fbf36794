// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<kd.bos.entity.property.TextProp> {
    private int editStyle;
    private int maxLength;

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    protected kd.bos.entity.property.TextProp createDynamicProperty() {
        kd.bos.entity.property.TextProp p = new kd.bos.entity.property.TextProp();
        p.setName(getKey());
        return p;
    }
}
