// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<Object> schemeFilterColumns = new java.util.ArrayList<>();

    public FilterContainerInitEvent(Object source) {
        super(source);
    }

    public List<Object> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
