// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private String searchKey;
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** The text entered: each enter listener hears it. */
    public void search(String text) {
        search(text, new ArrayList<>());
    }

    /** The text entered, searched in those fields (none: the event lists no search field). */
    public void search(String text, List<String> fields) {
        for (SearchEnterListener l : new ArrayList<>(listeners)) {
            kd.bos.form.control.events.SearchEnterEvent evt = new kd.bos.form.control.events.SearchEnterEvent(this, text);
            if (!fields.isEmpty()) {
                java.util.Map<String, Object> field = new java.util.HashMap<>();
                field.put("fieldName", new ArrayList<>(fields));
                field.put("value", new ArrayList<>(java.util.Collections.singletonList(text)));
                evt.getSearchFields().add(field);
            }
            l.search(evt);
        }
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getSearchKey() {
        return searchKey;
    }
}
