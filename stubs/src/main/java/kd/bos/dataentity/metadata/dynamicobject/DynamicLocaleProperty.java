// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicLocaleProperty extends DynamicSimpleProperty {
    private DynamicObjectType itemType;

    /** The multi-language row type; the stand-in keeps no separate table, so its alias is empty. */
    public DynamicObjectType getItemType() {
        if (itemType == null) {
            itemType = new DynamicObjectType(name + "_l");
            itemType.setAlias("");
        }
        return itemType;
    }

    public DynamicLocaleProperty() {
        propertyType = LocaleString.class;
    }

    public DynamicLocaleProperty(String name, Object defaultValue) {
        super(name, LocaleString.class, defaultValue);
    }

    /** Unset, an empty multi-language text, as the host's. */
    public Object getDefaultValue() {
        return defaultValue == null ? new kd.bos.dataentity.entity.OrmLocaleValue() : defaultValue;
    }
}
