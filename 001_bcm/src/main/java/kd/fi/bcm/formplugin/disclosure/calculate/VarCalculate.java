/*
 * Supplies the single-value and multi-value results for a variable module, each as a map holding
 * "singleValue" or, on failure, "errorMsg". A single value is the source data returned unchanged.
 * A multi value treats the source data as a map and picks out the entry keyed by the number of the
 * multi-value dataset that datasetMultiId points to.
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.spread.common.util.StringUtil;

public class VarCalculate extends AbstractCalculate {

	public VarCalculate(Long dmModelId, Object sourceData, JSONObject moduleProperties,
			List<DatasetFilterItem> filterItems) {
		super(dmModelId, sourceData, moduleProperties, filterItems);
	}

	@Override
	protected Map<String, Object> getSingleValue() {
		Map<String, Object> returnData = new HashMap<>();
		// The source object is put into the result as is, with no copy or conversion.
		Object obj = this.sourceData;
		returnData.put("singleValue", obj);
		return returnData;
	}

	@Override
	protected Map<String, Object> getMultiValue() {
		Map<String, Object> returnData = new HashMap<>();

		//从所有集合数据中截取需要的数据,目前定义的需要的,前端对其多维集合数据的字段名称
		if (Objects.nonNull(this.datasetMultiId) && this.datasetMultiId > 0) {

			//获取多维集合的字段名
			DynamicObject multiValueEntry = DMDataReader.getMultiDataSetValue(this.datasetMultiId, false);
			if (Objects.nonNull(multiValueEntry)) {
				String datasetMultiNumber = multiValueEntry.getString("number");
				if (!StringUtil.isEmptyString(datasetMultiNumber)) {
					// This branch requires sourceData to be a HashMap keyed by dataset number; any
					// other type fails the cast.
					HashMap mapData = (HashMap) this.sourceData;
					Object obj = mapData.get(datasetMultiNumber);
					if (Objects.nonNull(obj)) {
						returnData.put("singleValue", obj);
						return returnData;
					}
				}
			}
		}
		// Reached when datasetMultiId is null or not positive, when no dataset entry is found,
		// when its number is empty, or when the map holds no value for that number.
		String errorMsg = ResManager.loadKDString(
				"组件数据计算异常，选择的多值数据集的公式不存在或未选择", "FidmCalculate_3", "fi-bcm-formplugin", new Object[0]);
		returnData.put("errorMsg", errorMsg);
		return returnData;
	}
}
