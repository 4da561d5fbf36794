// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {
    private String id;
    private final List<Object> items = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Object> getItems() {
        return items;
    }
}
