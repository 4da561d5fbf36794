/*
 * Points the shared role editor at the fidm_perm_role page and turns off its permission-assignment
 * logging.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import kd.fi.bcm.formplugin.perm.CommonRoleEditPlugin;

/**
 * @description: 编辑角色插件[角色新增、编辑]
 */
public class FidmRoleEditPlugin extends CommonRoleEditPlugin
{
	@Override
	protected String getPageNumber() {
		return "fidm_perm_role";
	}
	@Override
	protected void writePermLogs()
	{
		//不记录权限分配日志
	}

}
