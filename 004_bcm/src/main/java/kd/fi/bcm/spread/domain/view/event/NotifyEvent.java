/*
 * Event object handed to listeners, carrying its source, an optional action name, a free-form
 * parameter and a separate check parameter. The cancel flag starts false and can be changed, so a
 * listener can mark the event cancelled and later readers of the same object see it. Name and
 * param are fixed at construction, while checkParam can be set at any time; EventObject rejects a
 * null source with IllegalArgumentException.
 */
package kd.fi.bcm.spread.domain.view.event;

import java.util.EventObject;

public class NotifyEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private EventConstant.ActionName name;
    private boolean isCancel = false;
    private Object param;
    private Object checkParam;

    public NotifyEvent(Object source) {
        super(source);
    }

    public NotifyEvent(Object source, EventConstant.ActionName name) {
        this(source);
        this.name = name;
    }

    public Object getCheckParam(){
        return checkParam;
    }

    public void setCheckParam(Object checkParam){
        this.checkParam = checkParam;
    }

    public NotifyEvent(Object source, EventConstant.ActionName name, Object param) {
        this(source,name);
        this.param = param;
    }

    public EventConstant.ActionName getActionName() {
        return name;
    }

    public boolean isCancel() {
        return isCancel;
    }

    public void setCancel(boolean isCancel) {
        this.isCancel = isCancel;
    }

    public Object getParam() {
        return param;
    }

}
