/*
 * Stores head objects in a list that is created lazily, with initial capacity 10, on the first
 * call to getObjects.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.model.HeadObject;

public class Header implements IHeader, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until getObjects is first called; entries may be null slots left by IHeader.get.
     */
    private List<HeadObject> objects;

    public Header() {
    }

    @Override
    public List<HeadObject> getObjects() {
        if (objects == null) {
            this.objects = new ArrayList<>(10);
        }
        return objects;
    }

}
