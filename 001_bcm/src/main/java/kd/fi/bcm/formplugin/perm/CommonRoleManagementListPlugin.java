/*
 * Runs before the list opens. It cancels the open for users who administer no model of the app
 * being opened; otherwise it points the list at the role entity from getPageNumber and passes the
 * app id on.
 */
package kd.fi.bcm.formplugin.perm;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * Role management list of {@link #getPageNumber()}, open to administrators of the application only.
 */
public class CommonRoleManagementListPlugin extends AbstractBaseListPlugin {

    protected String getPageNumber() {
        return "bcm_perm_role";
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter param = e.getFormShowParameter();
        // The check uses the app id of the form being opened, not the app of this plug-in.
        if (!isAdmin(param.getAppId())) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("只有模型管理员可以管理角色。", "CommonRoleManagementListPlugin_0", "fi-bcm-formplugin"));
            return;
        }
        // Only a list parameter gets the bill form id; any other show parameter keeps its own.
        if (param instanceof ListShowParameter) {
            ((ListShowParameter) param).setBillFormId(getPageNumber());
        }
        buildFormShowParameter(param);
    }

    protected boolean isAdmin(String appId) {
        return ModelPermCommon.isAdmin(appId);
    }

    protected void buildFormShowParameter(FormShowParameter param) {
        // The app id is copied into a custom parameter so that the opened page can read it.
        param.setCustomParam("FormShowParam_appNum", param.getAppId());
    }
}
