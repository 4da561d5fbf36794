/*
 * Configures the model-permission list for the FIDM and FAR applications. After new data is
 * created, it passes the flexpanelap panel and the fidm_usergroup_user form to the inherited
 * showFromView. It passes dimension and form names to the list by app id and chooses the admin
 * check by app.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import java.util.EventObject;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.builder.ListFormParamBuilder;
import kd.fi.bcm.formplugin.perm.CommonModelPermListPlugin;
import kd.fi.bcm.formplugin.perm.ModelPermCommon;

/**
 * 披露模型权限配置
 * 
 *
 */
public class FidmModelPermListPlugin extends CommonModelPermListPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		showFromView("flexpanelap", "fidm_usergroup_user");
	}

	@Override
	protected void buildShowParameter(ListFormParamBuilder builder) {
		String appId = this.getBizAppId();
		// FIDM and FAR get the same dimension, assign-role and assign-perm forms and differ only
		// in app number; any other app gets none of these parameters.
		if (ApplicationTypeEnum.FIDM.getAppnum().equals(appId)) {
			builder.customParam("FormShowParam_dimension", "fidm_model");
			builder.customParam("formShowParam_formName_assignRole", "fidm_user_assignrole");
			builder.customParam("formShowParam_formName_assignPerm", "fidm_user_assignperm");
			builder.customParam("FormShowParam_appNum", ApplicationTypeEnum.FIDM.appnum);
		}
		if (ApplicationTypeEnum.FAR.getAppnum().equals(appId)) {
			builder.customParam("FormShowParam_dimension", "fidm_model");
			builder.customParam("formShowParam_formName_assignRole", "fidm_user_assignrole");
			builder.customParam("formShowParam_formName_assignPerm", "fidm_user_assignperm");
			builder.customParam("FormShowParam_appNum", ApplicationTypeEnum.FAR.getAppnum());
		}

	}

	@Override
	protected boolean isAdmin() {
		// The app id here comes from the view's show parameter, not from getBizAppId; any app
		// other than FIDM or FAR is never treated as admin.
		String appid = this.getView().getFormShowParameter().getAppId();
		if (ApplicationTypeEnum.FIDM.getAppnum().equals(appid)) {
			return ModelPermCommon.isFidmAdmin();
		}
		if (ApplicationTypeEnum.FAR.getAppnum().equals(appid)) {
			return ModelPermCommon.isFarAdmin();
		}
		return false;
	}
}
