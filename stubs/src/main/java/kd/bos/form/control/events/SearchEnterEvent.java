// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String text;
    private List<Map<String, Object>> searchFields = new java.util.ArrayList<>();

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }

    public void setSearchFields(List<Map<String, Object>> searchFields) {
        this.searchFields = searchFields;
    }
}
