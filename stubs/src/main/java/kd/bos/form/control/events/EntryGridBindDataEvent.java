// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private int pageIndex;

    public EntryGridBindDataEvent(Object source) {
        super(source);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
