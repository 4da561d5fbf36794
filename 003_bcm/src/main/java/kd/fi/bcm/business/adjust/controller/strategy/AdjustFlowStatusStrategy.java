/*
 * Sets what can be edited or pressed from the adjustment's status: temp-save, save and back count
 * as editable, and all other statuses count as locked. Each hook reads the status from
 * context.getAdjust() and records the keys that check should hide or disable.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

public class AdjustFlowStatusStrategy extends AbstractAdjustStrategy{

    @Override
    protected void checkBaseDataControl(AdjustStyleContext context, IControlModel controlModel) {
        AdjustModel adjustModel= context.getAdjust();
        RptAdjustStatusEnum status = RptAdjustStatusEnum.getStatusEnumBy(adjustModel.getStatus());
        // Any status other than temp-save, save or back disables the current base-data control;
        // the editable statuses record nothing.
        switch(status){
            case TEMPSAVE:
            case SAVE:
            case BACK:
                break;
            default:
                disableControl(controlModel.getKey());
                break;
        }
    }

    @Override
    public void checkBtnControl(AdjustStyleContext context, IControlModel controlModel) {
        AdjustModel adjustModel= context.getAdjust();
        RptAdjustStatusEnum status = RptAdjustStatusEnum.getStatusEnumBy(adjustModel.getStatus());
        // In audit, commit or ratify status, every button of type 1 is hidden, in addition to that
        // status's own list below.
        if ((status == RptAdjustStatusEnum.AUDIT || status == RptAdjustStatusEnum.COMMIT
                || status == RptAdjustStatusEnum.RATIFY) && controlModel.getType() == 1) {
            hideControl(controlModel.getKey());
        }
        switch(status){
            // Temp-save hides btn_submit and then falls through, so it also gets the whole
            // save/back list.
            case TEMPSAVE:
                hideControl("btn_submit");
                // falls through
            case SAVE:
            case BACK:
                hideControl("btn_ratify");
                // In an editable status, btn_audit stays visible only when the model's CM046
                // parameter is true.
                if (!ConfigServiceHelper.getBoolParam(context.getModelId(), "CM046")) {
                    hideControl("btn_audit");
                }
                hideControl("btn_cancel_submit");
                hideControl("btn_cancel_ratify");
                hideControl("btn_back");
                hideControl("btn_elim");
                hideControl("btn_continue");
                hideControl("btn_entrysearch");
                hideControl("btn_shareentrysearch");
                hideControl("btn_sharesetting");
                break;
            // Commit leaves btn_back and btn_audit visible, and keeps btn_save visible but
            // disabled.
            case COMMIT:
                hideControl("btn_tempsave");
                hideControl("btn_submit");
                hideControl("btn_cancel_ratify");
                hideControl("btn_ratify");
                hideControl("btn_cancel_submit");
                disableControl("btn_save");
                hideControl("btn_elim");
                hideControl("btn_continue");
                hideControl("btn_createlinkage");
                hideControl("btn_addentry");
                hideControl("btn_adddiffentry");
                hideControl("btn_layout");
                hideControl("btn_entrysearch");
                hideControl("btn_shareentrysearch");
                hideControl("btn_sharesetting");
                break;
            // Ratify leaves btn_cancel_ratify and btn_audit visible and hides btn_back.
            case RATIFY:
                hideControl("btn_tempsave");
                hideControl("btn_submit");
                hideControl("btn_cancel_submit");
                hideControl("btn_ratify");
                hideControl("btn_back");
                disableControl("btn_save");
                hideControl("btn_elim");
                hideControl("btn_continue");
                hideControl("btn_createlinkage");
                hideControl("btn_addentry");
                hideControl("btn_adddiffentry");
                hideControl("btn_layout");
                hideControl("btn_entrysearch");
                hideControl("btn_shareentrysearch");
                hideControl("btn_sharesetting");
                break;
            // Audit keeps btn_back, btn_elim, btn_continue and the entry search and share buttons,
            // which the other locked statuses hide.
            case AUDIT:
                hideControl("btn_tempsave");
                hideControl("btn_submit");
                hideControl("btn_cancel_submit");
                hideControl("btn_ratify");
                hideControl("btn_cancel_ratify");
                hideControl("btn_audit");
                disableControl("btn_save");
                hideControl("btn_createlinkage");
                hideControl("btn_addentry");
                hideControl("btn_adddiffentry");
                hideControl("btn_layout");
                break;

            default:
                break;
        }
    }

    @Override
    public void checkTextControl(AdjustStyleContext context, IControlModel controlModel) {
        AdjustModel adjustModel= context.getAdjust();
        RptAdjustStatusEnum status = RptAdjustStatusEnum.getStatusEnumBy(adjustModel.getStatus());
        // Here text controls set their own data-permission and enabled flags instead of recording
        // keys. check can still disable a field afterwards, because its enable step runs after
        // this hook.
        switch(status){
            case TEMPSAVE:
            case SAVE:
            case BACK:
                controlModel.setDataPerm(true);
                controlModel.setEnable(true);
                break;
            default:
                controlModel.setDataPerm(false);
                controlModel.setEnable(false);
                break;
        }
        // This key is recorded for every text control, but it only takes effect when the control
        // being checked is balancetext.
        hideControl("balancetext");
    }
}
