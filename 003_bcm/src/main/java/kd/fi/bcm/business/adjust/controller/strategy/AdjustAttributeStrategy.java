/*
 * Shows or hides the journal-conversion, check-record, entity and business-type controls according
 * to the adjustment's journal type, check record, process and link-page state.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.JournalTypeEnum;

/**
 * 调整属性组件
 **/
public class AdjustAttributeStrategy extends AbstractAdjustStrategy{

    @Override
    public void checkBtnControl(AdjustStyleContext context, IControlModel controlModel) {
        AdjustModel adjustModel= context.getAdjust();
        // The journal type is stored as an int and looked up by its string key.
        JournalTypeEnum journalType= JournalTypeEnum.getEumByKey(Integer.toString(adjustModel.getJournaltype()));
        // Period and year journals keep only btn_continue_to_normal, normal journals keep the two
        // conversion buttons, and any other type hides all three.
        if (JournalTypeEnum.PERIOD != journalType && JournalTypeEnum.YEAR != journalType) {
            if (JournalTypeEnum.NORMAL == journalType) {
                hideControl("btn_continue_to_normal");
            } else {
                hideControl("btn_normal_to_period");
                hideControl("btn_normal_to_year");
                hideControl("btn_continue_to_normal");
            }
        } else {
            hideControl("btn_normal_to_period");
            hideControl("btn_normal_to_year");
        }
        // The null test comes first, so the comparison with 0 never unboxes a null id.
        if(adjustModel.getCheckrecordId()==null||adjustModel.getCheckrecordId()==0){
            hideControl("btn_viewcheckrecord");
        }
    }

    @Override
    public void checkTextControl(AdjustStyleContext context, IControlModel controlModel) {
        AdjustModel adjustModel= context.getAdjust();
        // The entity field is shown only for a related process when no spread dimension is the
        // merge node.
        if (!OrgRelaProcessMembPool.isRelaProcess(adjustModel.getProcess())
                || adjustModel.getSpreadDimensionEntries().stream().anyMatch(entry -> entry.getNumber().equals("bcm_mergenode"))) {
            hideControl("entity");
        }
        // Outside a link page, CADJ and ADJ processes hide the business-type text and keep the
        // field; every other case disables and hides the field.
        if (!context.isLinkPage() && ("CADJ".equals(adjustModel.getProcess()) || "ADJ".equals(adjustModel.getProcess()))) {
            hideControl("businesstypetext");
        } else {
            disableControl("bussnesstype");
            hideControl("bussnesstype");
        }
    }
}
