/*
 * Sets up the disclosure role hierarchy-assignment list: after new data it shows the role page
 * inside a panel, and its show parameters name the model dimension, the role-assignment pages and
 * the current app number.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import java.util.EventObject;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.builder.ListFormParamBuilder;
import kd.fi.bcm.formplugin.perm.CommonRolePermListPlugin;
import kd.fi.bcm.formplugin.perm.ModelPermCommon;

/**
 * @description: 层级分配列表
 */
public class FidmRolePermListPlugin extends CommonRolePermListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Base setup runs first, then the role page is embedded in the flexpanelap panel.
        showFromView("flexpanelap", "fidm_perm_role");
    }

    @Override
    protected void buildShowParameter(ListFormParamBuilder builder) {
        builder.customParam("FormShowParam_dimension", "fidm_model");
        builder.customParam("formShowParm_RoleAssignFormName_left", "fidm_roleorguser");
        //角色分配右侧页面
        builder.customParam("formShowParm_RoleAssignFormName_right", "fidm_roleuserorg");

        // The app comes from this view's own show parameters; an app other than FIDM or FAR sets
        // no app number.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (ApplicationTypeEnum.FIDM.getAppnum().equals(appId)) {
            builder.customParam("FormShowParam_appNum", ApplicationTypeEnum.FIDM.getAppnum());
        }else if (ApplicationTypeEnum.FAR.getAppnum().equals(appId)) {
            builder.customParam("FormShowParam_appNum", ApplicationTypeEnum.FAR.getAppnum());

        }


    }

    @Override
    protected boolean isAdmin() {
        if (isFIDM()) {
            return ModelPermCommon.isFidmAdmin();
        } else if (isFAR()) {
            return ModelPermCommon.isFarAdmin();
        }
        // An app that is neither FIDM nor FAR gets no admin rights.
        return false;
    }
}
