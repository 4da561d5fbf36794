// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
