/*
 * Extends the platform's base data edit field with the model id, member entity name, picker name
 * and title, search property and a custom data map. The picker fields that extend it build on
 * these values.
 */
package kd.fi.bcm.formplugin.database;

import java.util.Map;

import kd.bos.form.field.BasedataEdit;

/**
 * Base data field of a dimension member picker: holds the model, the member entity and the texts
 * and data handed to the picker page.
 */
public class DimSingleBasedataedit extends BasedataEdit {
    /**
     * Primitive long, so an unset model reads as 0, not null.
     */
    private long modelId;
    private String entity;
    private String f7Name;
    private String f7title;
    private String editSearchProp;
    private Map<String, Object> customData;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getF7Name() {
        return f7Name;
    }

    public void setF7Name(String f7Name) {
        this.f7Name = f7Name;
    }

    public String getF7title() {
        return f7title;
    }

    public void setF7title(String f7title) {
        this.f7title = f7title;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    /**
     * The cast is unchecked, so any map is accepted and the same reference is stored. Keys that
     * are not strings fail only when a reader uses them as strings.
     */
    @SuppressWarnings("unchecked")
    public void setCustomData(Map<?, ?> customData) {
        this.customData = (Map<String, Object>) customData;
    }
}
