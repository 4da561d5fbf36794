/*
 * Hides a fixed set of workflow and style buttons for every adjustment, and hides three currency
 * and link-type text fields when ConfigServiceHelper.isHwApp is true.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

public class AdjustConfigStrategy extends AbstractAdjustStrategy {

    @Override
    public void checkBtnControl(AdjustStyleContext context, IControlModel controlModel) {
        hideControl("btn_check");
        hideControl("btn_changeliststyle");
        hideControl("btn_changeorgstyle");
        hideControl("btn_compute");
        hideControl("btn_cancel_submit");
        hideControl("btn_cancel_ratify");
        hideControl("btn_ratify");
    }

    @Override
    public void checkTextControl(AdjustStyleContext context, IControlModel controlModel) {
        // A field that is already not visible is skipped, since check would leave it hidden
        // anyway.
        if (controlModel.isVisible() && ConfigServiceHelper.isHwApp()) {
            hideControl("linkcreatetype");
            hideControl("multiplecurrencytext");
            hideControl("foreigncurrencytext");
        }
    }
}
