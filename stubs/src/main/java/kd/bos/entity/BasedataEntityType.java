// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public Map<String, IDataEntityProperty> getFields() {
        return getAllFields();
    }
}
