// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    Class<?> getPropertyType();

    int getOrdinal();

    Object getValue(Object entity);

    void setValue(Object entity, Object value);

    IDataEntityType getParent();

    default boolean isDbIgnore() {
        return false;
    }

    default Object getValueFast(Object entity) {
        return getValue(entity);
    }

    default void setValueFast(Object entity, Object value) {
        setValue(entity, value);
    }

    default LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    default String getAlias() {
        return getName();
    }
}
