/*
 * Listens for row clicks on the entry grid and ties the add, delete and delete-organisation
 * buttons to whether the click hit a row.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.EventObject;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Function permission page: node editing is open only while an entry row is selected.
 */
public class CommonFunPermPlugin extends AbstractBaseFormPlugin implements RowClickEventListener {
    protected static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A form without this grid registers no listener, so the buttons keep their state.
        EntryGrid grid = getControl(ENTRY);
        if (grid != null) {
            grid.addRowClickListener(this);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A negative row index, as when no row is hit, disables the three buttons; any real row
        // enables them.
        getView().setEnable(evt.getRow() >= 0, "btn_addnode", "btn_delnode", "delete_org");
    }
}
