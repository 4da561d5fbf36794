/*
 * Locks a template whose status is "1": the save, layout and group buttons, every text field and
 * every base-data control are disabled. In any other status, text fields are made editable.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;

public class AdjustPaperTemplateStrategy extends AbstractAdjustStrategy {

    @Override
    protected void checkBtnControl(AdjustStyleContext context, IControlModel controlModel) {
        AdjustModel adjustModel = context.getAdjust();
        if ("1".equals(adjustModel.getStatus())) {
            // Only these three buttons are disabled; other buttons are left as they are, even in
            // status "1".
            switch (controlModel.getKey()) {
                case "btn_save":
                    this.disableControl(controlModel.getKey());
                    break;
                case "btn_layout":
                    this.disableControl(controlModel.getKey());
                    break;
                case "btn_group":
                    this.disableControl(controlModel.getKey());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void checkTextControl(AdjustStyleContext context, IControlModel controlModel) {
        AdjustModel adjustModel = context.getAdjust();
        if ("1".equals(adjustModel.getStatus())) {
            this.disableControl(controlModel.getKey());
        } else {
            // This is needed because text controls start disabled and check can only turn the flag
            // off.
            controlModel.setEnable(true);
        }
    }

    @Override
    protected void checkBaseDataControl(AdjustStyleContext context, IControlModel controlModel) {
        AdjustModel adjustModel = context.getAdjust();
        // Base-data controls are not enabled in other statuses, so they keep whatever enabled flag
        // they already had.
        if ("1".equals(adjustModel.getStatus())) {
            this.disableControl(controlModel.getKey());
        }
    }
}
