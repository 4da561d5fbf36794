// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private String displayProp;
    private List<QFilter> qFilters = new ArrayList<>();
    protected final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    protected final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    protected final List<kd.bos.form.field.events.BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setQFilter(QFilter qFilter) {
        qFilters = new ArrayList<>();
        if (qFilter != null) {
            qFilters.add(qFilter);
        }
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }

    /** The F7 button pressed: the listeners hear the event (its list show parameter for the field's entity). */
    public void fireBeforeF7Select(kd.bos.form.field.events.BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
    }

    /** Rows picked in the field's F7 list: its listeners hear them. */
    public void fireAfterF7Select(kd.bos.form.field.events.AfterF7SelectEvent e) {
        new ArrayList<>(afterF7SelectListeners).forEach(l -> l.afterF7Select(e));
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void addBasedataFuzzySearchListener(kd.bos.form.field.events.BasedataFuzzySearchListener listener) {
        fuzzySearchListeners.add(listener);
    }

    public List<kd.bos.form.field.events.BasedataFuzzySearchListener> getFuzzySearchListeners() {
        return fuzzySearchListeners;
    }

    /**
     * Text typed into the field (its fuzzy search): the rows [id, number, name] of the field's entity, under the field's filters,
     * whose number or name holds the text; its fuzzy search listeners hear them and may change them; answers the rows then held.
     */
    public List<Object> fuzzySearch(String text) {
        kd.bos.dataentity.metadata.IDataEntityProperty p = getModel() == null || getFieldKey() == null ? null : getModel().getProperty(getFieldKey());
        String entity = p instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId() : null;
        List<Object> rows = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject r : entity == null ? new ArrayList<kd.bos.dataentity.entity.DynamicObject>()
                : kd.bos.servicehelper.QueryServiceHelper.query(entity, "id,number,name", qFilters.toArray(new QFilter[0]))) {
            if (String.valueOf(r.get("number")).contains(text) || String.valueOf(r.get("name")).contains(text)) {
                rows.add(new ArrayList<>(java.util.Arrays.asList(r.get("id"), r.get("number"), r.get("name"))));
            }
        }
        kd.bos.form.field.events.BasedataFuzzySearchEvent e = new kd.bos.form.field.events.BasedataFuzzySearchEvent(this, rows);
        new ArrayList<>(getFuzzySearchListeners()).forEach(l -> l.handleData(e));
        return e.getQueryData();
    }

    /**
     * The F7 button pressed in code, as by the user: the listeners hear it with a list show parameter of the field's
     * entity (its custom filters joined to the list's), which the view then shows unless they cancel.
     */
    public void click() {
        kd.bos.list.ListShowParameter list = new kd.bos.list.ListShowParameter();
        list.setFormId("bos_listf7");
        kd.bos.dataentity.metadata.IDataEntityProperty p = getModel() == null || getFieldKey() == null ? null : getModel().getProperty(getFieldKey());
        list.setBillFormId(p instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId() : null);
        kd.bos.form.field.events.BeforeF7SelectEvent f7 = new kd.bos.form.field.events.BeforeF7SelectEvent(this, -1, p == null ? null : getModel().getValue(getFieldKey()));
        f7.setFormShowParameter(list);
        fireBeforeF7Select(f7);
        if (!f7.isCancel() && getView() != null) {
            kd.bos.form.FormShowParameter shown = f7.getFormShowParameter();
            if (shown instanceof kd.bos.list.ListShowParameter) {
                ((kd.bos.list.ListShowParameter) shown).getListFilterParameter().getQFilters().addAll(f7.getCustomQFilters());
            }
            getView().showForm(shown);
        }
    }
}
