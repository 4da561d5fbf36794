/*
 * Base for strategies that narrow a control's visibility and enabled state. check routes the model
 * to a per-kind hook by its class. The hooks record keys through hideControl and disableControl,
 * and check then switches off the model's flags only for the model's own key.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.BaseDataControlModel;
import kd.fi.bcm.business.adjust.controller.model.BtnControlModel;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;
import kd.fi.bcm.business.adjust.controller.model.TextControlModel;

abstract class AbstractAdjustStrategy implements IAdjustStrategy{

    private Set<String> hideSet;
    /**
     * Despite its name, this set holds the keys to disable; disableControl fills it.
     */
    private Set<String> enableSet;

    AbstractAdjustStrategy() {
        hideSet= new HashSet<>();
        enableSet= new HashSet<>();
    }

    @Override
    public void check(AdjustStyleContext context, IControlModel controlModel) {
        if (controlModel instanceof BtnControlModel) {
            checkBtnControl(context, controlModel);
        }else if (controlModel instanceof TextControlModel) {
            checkTextControl(context, controlModel);
        }else if (controlModel instanceof BaseDataControlModel) {
            checkBaseDataControl(context, controlModel);
        }

        // Flags are only ever cleared here. A control that is already hidden or disabled stays
        // that way, and keys recorded for other controls have no effect on this one.
        if (controlModel.isVisible()) {
            controlModel.setVisible(!hideSet.contains(controlModel.getKey()));
        }

        if (controlModel.isEnable()) {
            controlModel.setEnable(!enableSet.contains(controlModel.getKey()));
        }

        // Clearing after each call keeps one control's keys from leaking into the next check on
        // the same instance.
        hideSet.clear();
        enableSet.clear();
    }

    protected void checkTextControl(AdjustStyleContext context, IControlModel controlModel) {
    }

    protected void checkBtnControl(AdjustStyleContext context, IControlModel controlModel) {
    }

    protected void checkBaseDataControl(AdjustStyleContext context, IControlModel controlModel) {
    }

    protected void hideControl(String key) {
        this.hideSet.add(key);
    }

    protected void disableControl(String key) {
        this.enableSet.add(key);
    }
}
