/*
 * Turns a map of dimension numbers to member numbers from a form into a FixedItem and starts
 * either a merge or a report calculation through MergeControlHelper, then reports the outcome on
 * the given view. Both public methods build their FixedItem with getFixedItem, which looks up the
 * entity, scenario, year and period members by number within the model. A failed ResultBox shows
 * its message as a tip; otherwise a success notice is shown for 5000.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.model.ResultBox;

public class MergeUtil {

	/**
	 * 智能合并一键出结果，这里有校验
	 */
	public static void calcAllMergeResult(Long modelId, Map<String, String> dimNumber2MembNumber, IFormView view) {
		// The second argument to execMerge is passed as null. A failing check comes back as a
		// ResultBox whose message text is shown instead of the success notice.
		ResultBox result = MergeControlHelper.execMerge(getFixedItem(modelId, dimNumber2MembNumber), null);
		if(result.isNotSuccess()){
			view.showTipNotification(result.getMessageText());
		}else{
			view.showSuccessNotification(ResManager.loadKDString("智能合并执行中，稍后可以通过刷新查看数据或者前往智能合并查看执行结果。",
					"MergeUtil_3", "fi-bcm-formplugin", new Object[0]), 5000);
		}
	}
	
	/**
	 * 报告计算一键出结果，这里有校验
	 */
	public static void calculateResult(Long modelId, Map<String, String> dimNumber2MembNumber, IFormView view) {
		
		ResultBox result = MergeControlHelper.execCalculate(getFixedItem(modelId, dimNumber2MembNumber), null);
		if(result.isNotSuccess()){
			view.showTipNotification(result.getMessageText());
		}else{
			view.showSuccessNotification(ResManager.loadKDString("报表计算执行中，稍后可以通过刷新查看数据。",
					"MergeUtil_0", "fi-bcm-formplugin", new Object[0]), 5000);
		}
	}
	
	private static FixedItem getFixedItem(Long modelId, Map<String, String> param) {
		// The key "entity" is tried first, then the entity dimension's number. If neither key is
		// present, orgNumber is null and the contains call below throws.
		String orgNumber = param.getOrDefault("entity", param.get(DimTypesEnum.ENTITY.getNumber())); 
		// A prefixed value keeps only the text after the last underscore, so "G_1001" becomes
		// "1001". A value without an underscore is used as is.
		if (orgNumber.contains("_")) {
			orgNumber = orgNumber.substring(orgNumber.lastIndexOf("_")+1);
		}
		// Each member is looked up by number within the model, in its own member-tree entity.
		// Scenario, year and period are read from fixed keys.
		DynamicObject org = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, orgNumber, "bcm_entitymembertree");
		DynamicObject scenario = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, param.get("Scenario"),
				"bcm_scenemembertree");
		DynamicObject year = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, param.get("Year"),
				"bcm_fymembertree");
		DynamicObject period = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, param.get("Period"),
				"bcm_periodmembertree");
		
		FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, MemberReader.findModelNumberById(modelId)),
				SimpleItem.newOne(scenario.getLong("id"), scenario.getString("number")),
				SimpleItem.newOne(year.getLong("id"), year.getString("number")),
				SimpleItem.newOne(period.getLong("id"), period.getString("number")),
				SimpleItem.newOne(org.getLong("id"), org.getString("number")));
		
		// The same entity member passed to newOne is also set explicitly as the org.
		fixedItem.setOrg(SimpleItem.newOne(org.getLong("id"), org.getString("number")));
		return fixedItem;
	}

}
