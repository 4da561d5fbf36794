// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String fieldKey;
    private String entryKey;
    private boolean mustInput;
    private LocaleString caption;
    private final java.util.List<kd.bos.entity.Tips> tips = new java.util.ArrayList<>();

    public void addTips(kd.bos.entity.Tips tip) {
        tips.add(tip);
    }

    public String getFieldKey() {
        return fieldKey == null ? key : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** The field's property in the form's entity, else one named after the field (its key as display name). */
    public IDataEntityProperty getProperty() {
        IDataEntityProperty p = getModel() == null ? null : getModel().getProperty(getFieldKey());
        if (p == null && getFieldKey() != null) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty named = new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(getFieldKey(), Object.class, null);
            named.setDisplayName(new kd.bos.dataentity.entity.LocaleString(getFieldKey()));
            p = named;
        }
        return p;
    }

    public void setVisible(String key, boolean visible) {
        if (view != null) {
            view.setVisible(visible, getKey());
        }
    }

    public void setEnable(String key, boolean enable, int row) {
        if (view != null) {
            view.setEnable(enable, row, getKey());
        }
    }

    public void setFocus(boolean focus) {
    }
}
