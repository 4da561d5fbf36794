/*
 * showFromView checks that the user administers a model of the current business app, then opens a
 * list inside a panel. Subclasses add parameters through buildShowParameter and change the check
 * through isAdmin.
 */
package kd.fi.bcm.formplugin.perm;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.builder.ListFormParamBuilder;

/**
 * Model permission list: administrators of the application see the user list in a panel.
 */
public class CommonModelPermListPlugin extends AbstractBaseListPlugin {

    protected void showFromView(String panelKey, String formId) {
        // A user who administers no model gets a tip, and nothing opens.
        if (!isAdmin()) {
            getView().showTipNotification(ResManager.loadKDString("只有模型管理员可以分配权限。", "CommonModelPermListPlugin_0", "fi-bcm-formplugin"));
            return;
        }
        ListShowParameter param = ModelPermCommon.listInPanel(panelKey, formId);
        buildShowParameter(new ListFormParamBuilder(param));
        getView().showForm(param);
    }

    protected void buildShowParameter(ListFormParamBuilder builder) {
        // The business app id is passed on to the opened list under FormShowParam_appNum.
        builder.customParam("FormShowParam_appNum", getBizAppId());
    }

    protected boolean isAdmin() {
        return ModelPermCommon.isAdmin(getBizAppId());
    }
}
