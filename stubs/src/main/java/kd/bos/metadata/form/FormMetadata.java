// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.form;

public class FormMetadata {
    private String id;
    private String entityId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
