/*
 * Makes the shared user-role assignment plugin work on the fidm_perm_role entity.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import kd.fi.bcm.formplugin.perm.CommonUserAssignRolePlugin;

/**
 * @description: 用户-角色插件
 */
public class FidmUserAssignRolePlugin extends CommonUserAssignRolePlugin {
	private static final String FIDM_PERM_ROLE = "fidm_perm_role";

	@Override
	protected String getEntityName()
	{
		return FIDM_PERM_ROLE;
	}

	
}
