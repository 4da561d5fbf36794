// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<kd.bos.entity.property.DecimalProp> {
    private java.math.BigDecimal defValue;

    public void setDefValue(java.math.BigDecimal defValue) {
        this.defValue = defValue;
    }

    @Override
    protected kd.bos.entity.property.DecimalProp createDynamicProperty() {
        kd.bos.entity.property.DecimalProp p = new kd.bos.entity.property.DecimalProp();
        p.setName(getKey());
        p.setDefaultValue(defValue);
        return p;
    }
}
