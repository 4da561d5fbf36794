/*
 * Groups elements into an entry. addElement sets each element's back-reference so the element's
 * addToFront puts its descriptor into this entry's EntryAp. addToFront and bindCtrlMapping simply
 * delegate to every element in insertion order.
 */
package kd.fi.bcm.business.page.model.entry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.metadata.form.control.EntryAp;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.PageBasicInfo;

/**
 * desc: Entry class
 *
 */
public class DynamicEntry extends PageBasicInfo {

    //Elements of the entry
    private List<Element> elementListList = new ArrayList<>();
    /**
     * Transient and lazily created, so it is rebuilt after deserialization.
     */
    private transient EntryAp entryAp;

    public DynamicEntry(String sign) {
        this.setSign(sign);
    }

    /**
     * The back-reference makes the element pick EntryFieldAp and target this entry when it builds
     * its descriptor.
     */
    public void addElement(Element element) {
        elementListList.add(element);
        element.setEntry(this);
    }

    public List<Element> getElementListList() {
        return elementListList;
    }

    @Override
    public void bindCtrlMapping(IFormView view) {
        elementListList.forEach(e -> {
            e.bindCtrlMapping(view);
        });
    }

    @Override
    public void addToFront() {
        elementListList.forEach(e -> {
            e.addToFront();
        });

    }

    /**
     * Created on first use and keyed by this entry's sign, so all elements share one descriptor.
     */
    public EntryAp getEntryAp() {
        if (entryAp == null) {
            entryAp = new EntryAp();
            entryAp.setKey(getSign());
        }
        return entryAp;
    }

}
