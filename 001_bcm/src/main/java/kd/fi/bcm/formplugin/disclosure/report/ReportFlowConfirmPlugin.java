/*
 * Confirmation dialog of the report flow. It shows the text passed in the custom parameter "info",
 * and on OK returns the entered remark to the parent view under the key "remark", then closes.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 报告流程-确认
 */
public class ReportFlowConfirmPlugin extends AbstractBaseFormPlugin {

    public static final String disc_model = "disc_model";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is registered, so click acts on "btnok" alone.
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String info = (String) this.getFormCustomParam("info");
        Label labelapInfo = this.getControl("labelap_info");
        labelapInfo.setText(info);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Button) {
            String key = ((Button) evt.getSource()).getKey();
            switch (key) {
                case "btnok":
                    returnMsgToParent();
                    break;
                default:
            }
        }
    }

    private void returnMsgToParent() {
         Object value = this.getModel().getValue("textareafield");
        // The remark goes back as a string map so the parent can read it from the returned data
        // under "remark".
        Map<String, String> data = new HashMap<>(16);
        data.put("remark", value.toString());
        this.getView().returnDataToParent(data);
        this.getView().close();
    }
}
