// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class FilterContainer extends Control {
    private String billFormId;
    private LocaleString title;
    private final Map<String, Object> context = new HashMap<>();
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    /** The filter's search clicked: each search click listener hears the common filters (as the filter parameter's) and the fast ones. */
    public void search(List<kd.bos.orm.query.QFilter> common, List<kd.bos.orm.query.QFilter> fast) {
        kd.bos.entity.filter.FilterParameter parameter = new kd.bos.entity.filter.FilterParameter();
        parameter.getQFilters().addAll(common);
        kd.bos.form.control.events.SearchClickEvent evt = new kd.bos.form.control.events.SearchClickEvent(this);
        evt.setFilterParameter(parameter);
        evt.getFastQFilters().addAll(fast);
        for (SearchClickListener l : new ArrayList<>(searchClickListeners)) {
            l.search(evt);
        }
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }
}
