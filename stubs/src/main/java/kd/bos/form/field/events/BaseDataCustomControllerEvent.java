// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private ListShowParameter listShowParameter;
    private List<QFilter> qfilters = new java.util.ArrayList<>();

    public BaseDataCustomControllerEvent(Object source, ListShowParameter listShowParameter, List<QFilter> qfilters) {
        super(source);
        this.listShowParameter = listShowParameter;
        this.qfilters = qfilters;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void setQfilters(List<QFilter> qfilters) {
        this.qfilters = qfilters;
    }
}
