/*
 * Configures the disclosure role management list: it names the role page, the model dimension and
 * the two role-assignment pages, and passes the app number on to the forms it opens.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import kd.bos.form.FormShowParameter;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.perm.CommonRoleManagementListPlugin;
import kd.fi.bcm.formplugin.perm.ModelPermCommon;

/**
 * @description: 角色管理权限列表[权限管理]
 */
public class FidmRoleManagementListPlugin extends CommonRoleManagementListPlugin
{
	@Override
	protected String getPageNumber() {
		return "fidm_perm_role";
	}

	//传入当前应用id判断该应用管理员权限
	@Override
	protected boolean isAdmin(String appId){
		// Only the FIDM app number checks FIDM admin rights; any other id, null included, checks
		// FAR admin rights.
		if (ApplicationTypeEnum.FIDM.getAppnum().equals(appId)){
			return ModelPermCommon.isFidmAdmin();
		}
		return ModelPermCommon.isFarAdmin();
	}

	@Override
	protected void buildFormShowParameter(FormShowParameter param){
		String appId = param.getAppId();
		//维度表
		param.setCustomParam("FormShowParam_dimension", "fidm_model");

		//角色分配左侧页面
		param.setCustomParam("formShowParm_RoleAssignFormName_left", "fidm_roleorguser");
		//角色分配右侧页面
		param.setCustomParam("formShowParm_RoleAssignFormName_right", "fidm_roleuserorg");

		// The app number is set only for FIDM or FAR; any other app leaves it unset.
		if(ApplicationTypeEnum.FIDM.getAppnum().equals(appId)){
			param.setCustomParam("FormShowParam_appNum", ApplicationTypeEnum.FIDM.getAppnum());
		}
		if(ApplicationTypeEnum.FAR.getAppnum().equals(appId)){
			param.setCustomParam("FormShowParam_appNum", ApplicationTypeEnum.FAR.getAppnum());
		}


	}



	@Override
	public String getBizAppId() {
		return ApplicationTypeEnum.FIDM.appnum;
	}


}
