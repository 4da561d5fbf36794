// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

public class BasedataFuzzySearchEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<Object> queryData = new java.util.ArrayList<>();

    public BasedataFuzzySearchEvent(Object source, List<Object> queryData) {
        super(source);
        this.queryData = queryData;
    }

    public List<Object> getQueryData() {
        return queryData;
    }

    public void setQueryData(List<Object> queryData) {
        this.queryData = queryData;
    }
}
