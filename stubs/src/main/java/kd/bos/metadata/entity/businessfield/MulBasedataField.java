// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField extends kd.bos.metadata.entity.commonfield.Field<kd.bos.entity.property.MulBasedataProp> {
    private String baseEntityId;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    protected kd.bos.entity.property.MulBasedataProp createDynamicProperty() {
        kd.bos.entity.property.MulBasedataProp p = new kd.bos.entity.property.MulBasedataProp();
        p.setName(getKey());
        p.setBaseEntityId(baseEntityId);
        return p;
    }
}
