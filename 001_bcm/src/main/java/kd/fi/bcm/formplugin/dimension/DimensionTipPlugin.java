/*
 * Handles a tip dialog: clicking its "detail" label returns "REPORT_DETAIL" to the parent form and
 * then closes this view.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class DimensionTipPlugin extends AbstractBaseFormPlugin {

    private static String DETAIL = "detail";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The label must exist on the form with this key, since the listener is attached without a
        // null check.
        Label label = this.getView().getControl(DETAIL);
        label.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();


        if (DETAIL.equals(key)) {
            // The data is returned before close so the parent receives it when this dialog closes.
            getView().returnDataToParent("REPORT_DETAIL");
            this.getView().close();
        }
    }
}
