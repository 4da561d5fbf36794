/*
 * Blocks every open check for the my-company dimension: checkOpen ignores the member and the
 * action and always returns the same rejection message.
 */
package kd.fi.bcm.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;

/**
 * 我的公司维度成员按钮检查拦截
 */
public class MyCompanyAction extends DimemberBaseAction {

	public MyCompanyAction(String id, String dimensionNumber, String entityid, String actionId) {
		super(id, dimensionNumber, entityid, actionId);
	}

	@Override
	public String checkOpen(String memberId) {
		return ResManager.loadKDString("当前维度不可通过手工录入或导入方式创建新成员！", "MyCompanyAction_0", "fi-bcm-formplugin");
	}
}
