// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends BasedataProp {
    private DynamicObjectType itemType;

    public MulBasedataProp() {
        propertyType = DynamicObjectCollection.class;
    }

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        this();
        this.name = name;
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
