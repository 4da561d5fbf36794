// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.entity.businessfield;

public class BasedataField extends kd.bos.metadata.entity.commonfield.Field<kd.bos.entity.property.BasedataProp> {
    private String baseEntityId;
    private String displayProp;
    private int basedataEditStyle;
    private boolean viewDetail = true;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setBasedataEditStyle(int basedataEditStyle) {
        this.basedataEditStyle = basedataEditStyle;
    }

    public void setViewDetail(boolean viewDetail) {
        this.viewDetail = viewDetail;
    }

    @Override
    protected kd.bos.entity.property.BasedataProp createDynamicProperty() {
        kd.bos.entity.property.BasedataProp p = new kd.bos.entity.property.BasedataProp();
        p.setName(getKey());
        p.setBaseEntityId(baseEntityId);
        p.setDisplayProp(displayProp);
        return p;
    }
}
