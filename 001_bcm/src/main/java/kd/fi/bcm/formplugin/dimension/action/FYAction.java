/*
 * Adds a fiscal-year rule for the add-child action on top of the base open check.
 */
package kd.fi.bcm.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 财年按钮检查
 */
public class FYAction extends DimemberBaseAction {

	public FYAction(String id, String dimensionNumber, String entityid, String actionId) {
		super(id, dimensionNumber, entityid, actionId);
	}

	@Override
	public String checkOpen(String memberId) {
		// The base class check runs first, and any message it returns is passed straight back.
		String message = super.checkOpen(memberId);
		if (StringUtils.isNotEmpty(message)) {
			return message;
		}
		String selectFields = "level,number";
		QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(memberId));
		QFilter[] filters = new QFilter[] { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityid, selectFields,
				filters, "");
		// A missing or ambiguous member passes with an empty string.
		if (dcs == null || dcs.size() != 1) {
			return "";
		}
		int level = dcs.get(0).getInt("level");
		if ("baritemaddsub".equals(actionId)) {
			// For example, a level 3 member numbered FY01 or fy01 blocks adding a child. Other
			// actions are not restricted here.
			if (level == 3 && (dcs.get(0).getString("number").startsWith("fy") || dcs.get(0).getString("number").startsWith("FY"))) {
				return ResManager.loadKDString("标准财年不可新增下级", "FYAction_0", "fi-bcm-formplugin");
			}
		}
		return "";
	}
}
