// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

public class ListColumnContext {
    private final MainEntityType entityType;
    private final boolean lookUp;
    private final List<Object> entryEntityDtos = new ArrayList<>();

    public ListColumnContext(MainEntityType entityType, boolean lookUp) {
        this.entityType = entityType;
        this.lookUp = lookUp;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public List<Object> getEntryEntityDtos() {
        return entryEntityDtos;
    }
}
