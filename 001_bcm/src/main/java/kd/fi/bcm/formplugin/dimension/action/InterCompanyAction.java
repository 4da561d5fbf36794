/*
 * Decides whether members of the intercompany dimension may be added. Children are allowed only
 * under the ICOEntity member, and siblings only for level 4 members whose long number contains
 * ICOEntity. Every other case returns a rejection message.
 */
package kd.fi.bcm.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 内部单位维度成员按钮检查拦截
 */
public class InterCompanyAction extends DimemberBaseAction {

	public InterCompanyAction(String id, String dimensionNumber, String entityid, String actionId) {
		super(id, dimensionNumber, entityid, actionId);
	}

	@Override
	public String checkOpen(String memberId) {
		// Unlike the fiscal-year check, this does not call the base class checkOpen.
		String selectFields = "number,storagetype,parent,level,longnumber";
		QFilter filter = new QFilter("id", "=", LongUtil.toLong(memberId));
		QFilter[] filters = new QFilter[] { filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityid, selectFields,
				filters, "");
		// A missing or ambiguous member is rejected, not passed.
		if (dcs == null || dcs.size() != 1) {
			return ResManager.loadKDString("当前维度不可通过手工录入或导入方式创建新成员！", "InterCompanyAction_2", "fi-bcm-formplugin");
		}
		int level = dcs.get(0).getInt("level");
		String number = dcs.get(0).getString("number");// 内部单位编码
		String longnumber = dcs.get(0).getString("longnumber");// 内部单位长编码
		if ("baritemaddsub".equals(actionId)) {
			if (StringUtils.equals(number, "ICOEntity")) {//内部单位组下可以新增
				return "";
			}
			return ResManager.loadKDString("当前成员不可新增下级。", "InterCompanyAction_0", "fi-bcm-formplugin");
		} else if ("baritemaddlevel".equals(actionId)) {
			// For example, a level 4 member whose long number contains ICOEntity may get a
			// sibling, but the same member at level 3 may not.
			if (level == 4 && longnumber.contains("ICOEntity")) {//内部单位下的成员可以新增平级
				return "";
			}
			return ResManager.loadKDString("当前成员不可新增平级。", "InterCompanyAction_1", "fi-bcm-formplugin");
		}
		
		// Any action other than the two add actions is rejected with the general message.
		return ResManager.loadKDString("当前维度不可通过手工录入或导入方式创建新成员！", "InterCompanyAction_2", "fi-bcm-formplugin");
	}
}
