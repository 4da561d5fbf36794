// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeDocChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean changed;

    public WebOfficeDocChangeEvent(Object source, boolean changed) {
        super(source);
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }
}
