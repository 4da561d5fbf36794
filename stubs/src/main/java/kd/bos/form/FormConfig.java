// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form;

public class FormConfig {
    private final String entityTypeId;

    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    private kd.bos.dataentity.entity.LocaleString height;

    public kd.bos.dataentity.entity.LocaleString getHeight() {
        return height;
    }

    public void setHeight(kd.bos.dataentity.entity.LocaleString height) {
        this.height = height;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
