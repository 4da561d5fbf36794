// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeCheckboxEvent extends EventObject {
    public WebOfficeCheckboxEvent(Object source) { super(source); }
}
