// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field<kd.bos.entity.property.IntegerProp> {

    @Override
    protected kd.bos.entity.property.IntegerProp createDynamicProperty() {
        kd.bos.entity.property.IntegerProp p = new kd.bos.entity.property.IntegerProp();
        p.setName(getKey());
        return p;
    }
}
