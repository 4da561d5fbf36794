// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.list.events;

import kd.bos.form.events.HyperLinkClickEvent;

public class ListHyperLinkClickEvent extends HyperLinkClickEvent {
    private String key;
    private String colId;
    private int index;

    public ListHyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }

    public ListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, String key, String colId, int index) {
        this(source, fieldName, rowIndex);
        this.key = key;
        this.colId = colId;
        this.index = index;
    }

    public String getKey() {
        return key;
    }

    public String getColId() {
        return colId;
    }

    public int getIndex() {
        return index;
    }
}
