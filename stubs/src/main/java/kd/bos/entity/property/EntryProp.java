// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public DynamicObjectType _collectionItemPropertyType;

    public EntryProp() {
        propertyType = DynamicObjectCollection.class;
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        this();
        this.name = name;
        this._collectionItemPropertyType = itemType;
    }

    public DynamicObjectType getItemType() {
        return _collectionItemPropertyType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return _collectionItemPropertyType;
    }
}
