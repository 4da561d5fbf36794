/*
 * The host calls setFilter, which only delegates to addCustomF7Filter. Each subclass implements
 * that method to add its own filters to the event before the F7 or list shows.
 */
package kd.fi.bcm.formplugin;

import java.io.Serializable;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

/**
 * Customises the base-data F7s and lists of one entity: the host hands it the event of an F7 or
 * list about to show, and the subclass adds its filters.
 */
public abstract class AbstractBCMIndividuationPlugin implements Serializable {

    private static final long serialVersionUID = 1L;

    public void setFilter(BaseDataCustomControllerEvent evt) {
        addCustomF7Filter(evt);
    }

    protected abstract void addCustomF7Filter(BaseDataCustomControllerEvent evt);
}
