// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.filter;

import kd.bos.form.control.events.SearchClickEvent;

public interface SearchClickListener {
    void search(SearchClickEvent evt);
}
