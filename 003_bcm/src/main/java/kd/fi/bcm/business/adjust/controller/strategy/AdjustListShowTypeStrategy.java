/*
 * Sets button visibility from the list display style and from permissions. The two style toggles
 * are hidden and the list layout is set on the view, two setting buttons depend on organization
 * permission, and the search button depends on page function permission.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.bos.context.RequestContext;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class AdjustListShowTypeStrategy extends AbstractAdjustStrategy{

    @Override
    public void checkBtnControl(AdjustStyleContext context, IControlModel controlModel) {
        // Either toggle hides both toggles, so whichever key is checked ends up hidden.
        if(controlModel.getKey().equals("btn_changeliststyle") || controlModel.getKey().equals("btn_changeorgstyle")){
            boolean isAdjustListType= false;
            hideControl("btn_changeorgstyle");
            hideControl("btn_changeliststyle");

            // These calls write to the view directly and bypass the model; the cast expects the
            // body control to be a SplitContainer.
            context.getView().setVisible(isAdjustListType, "entity");
            SplitContainer con = (SplitContainer) context.getView().getControl("body");
            con.hidePanel(SplitDirection.left, isAdjustListType);

        }else if ("adjustcvtsetting".equals(controlModel.getKey())
                || "showadjusttemplatelist".equals(controlModel.getKey())) {
            String formId= "adjustcvtsetting".equals(controlModel.getKey()) ? "bcm_adjustcvtsetting" : "bcm_adjusttemplatelist";
            // The form id chosen above decides which form's organization permissions are read for
            // the current user, under the fixed permission item id.
            HasPermOrgResult allPermOrgs= PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), ApplicationTypeEnum.CM.getAppnum(),
                    formId, "47150e89000000ac");

            // The button is hidden only when a result exists, lists no organizations and grants no
            // all-organization permission; a null result leaves it visible.
            if (allPermOrgs != null && CollectionUtils.isEmpty(allPermOrgs.getHasPermOrgs()) && !allPermOrgs.hasAllOrgPerm()) {
                hideControl(controlModel.getKey());
            }
        }else if ("btn_search".equals(controlModel.getKey())) {
            if(!BcmFunPermissionHelper.isHasModelFuncPermToPage(context.getModelId(), "bcm_rptadjustquery_list")){
                hideControl(controlModel.getKey());
            }
        }
    }
}
