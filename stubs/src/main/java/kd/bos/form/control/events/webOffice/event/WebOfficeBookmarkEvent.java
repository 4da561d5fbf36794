// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeBookmarkEvent extends EventObject {
    public WebOfficeBookmarkEvent(Object source) { super(source); }
}
