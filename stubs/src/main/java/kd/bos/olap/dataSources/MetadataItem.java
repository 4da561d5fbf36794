// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.io.Serializable;

import kd.bos.olap.common.PropertyBag;

public abstract class MetadataItem implements Serializable {
    private String name;
    private final PropertyBag properties = new PropertyBag();

    protected MetadataItem() {
    }

    protected MetadataItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PropertyBag getProperties() {
        return properties;
    }
}
