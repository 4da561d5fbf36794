/*
 * Base calculator that turns dataset query results into a result map, choosing the steps by the
 * dataset type code. The constructor unpacks a params map: money keys, filter items, the name
 * flag, the item JSON, and an optional formula id taken from the dataset JSON. For type "2",
 * calculate renames every source column, money key and filter dimension to a generated newCol_N
 * alias through one shared map. It then optionally splits "code;name" cells into a member-name
 * lookup, and calls getMultiRow and sortReturnData. Subclasses supply the real work by overriding
 * getSingleValue, getMultiRow, getMultiValue, sortReturnData and afterGetMultiValue. The base
 * versions return an empty map or do nothing.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.spread.common.util.StringUtil;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 计算基类
 *
 */
public class AbstractCalculate implements ICalculate {
	private static final Log log = LogFactory.getLog(AbstractCalculate.class);
	protected String datasetType;
	protected Object sourceData;
	protected Object property;
	protected Set<String> moneyKeys;
	protected List<DatasetFilterItem> filterItems;
	protected Boolean isWithName;
	/**
	 * Set only when datasetJson has a formula object; otherwise it stays null.
	 */
	protected Long datasetMultiId;
	protected JSONObject item;

	// 多行处理
	protected Map<String, String> multiDataNameMap = new HashMap<>(2);// 维度成员名称
	protected List<Map<String, Object>> multiSourceData = new ArrayList<>(2);// 需要处理的多行数据
	/**
	 * Aliases are numbered from 1, so the first new column becomes newCol_1.
	 */
	protected String multiColumnPre = "newCol_";// 维度字段重命名前缀
	protected Map<String, String> multiColumnNameMap = new HashMap<>(2);// 维度字段重命名
	protected Set<String> multiMoneyKeys = new HashSet<>(2);
	protected List<DatasetFilterItem> multiFilterItems = new ArrayList<>(2);

	public AbstractCalculate() {

	}

	public AbstractCalculate(String datasetType, Object sourceData, Object property,
			Map<String, Object> params) {
		this.datasetType = datasetType;
		this.sourceData = sourceData;
		this.property = property;
		this.moneyKeys = (Set<String>) params.get("moneyKeys");
		this.filterItems = (List<DatasetFilterItem>) params.get("filterItems");
		this.isWithName = ((Boolean) params.get("isWithName"));
		this.item = (JSONObject) params.get("itemJson");

		// 附加动态公式参数
		JSONObject datasetJson = (JSONObject) params.get("datasetJson");
		// The dataset JSON and its formula object may both be absent.
		if (Objects.nonNull(datasetJson) && Objects.nonNull(datasetJson.getJSONObject("formula"))) {
			this.datasetMultiId = datasetJson.getJSONObject("formula").getLong("id");
		}
	}

	@Override
	public Map<String, Object> calculate() {
		Map<String, Object> returnData = null;
		// datasetType must not be null, because switching on a null String throws
		// NullPointerException. Codes other than 1 to 3 return null.
		switch (this.datasetType) {
		case "1":
			// 单行单值sql查询
			returnData = getSingleValue();
			break;
		case "2":
			List<Map<String, Object>> list = (List<Map<String, Object>>) this.sourceData;
			// 对多行数据进行处理，将表头字段和维度内码进行替换
			// 获取表头替换后的字段
			this.multiColumnNameMap = new HashMap<>(2);
			this.multiSourceData = convertToNewMutiList(list, this.multiColumnNameMap);
			// 对指标字段进行转换
			this.multiMoneyKeys = convertToNewMutiMoney(this.moneyKeys, this.multiColumnNameMap);
			// 对过滤条件字段进行转换
			this.multiFilterItems = convertToNewMutiFilterItems(this.filterItems, this.multiColumnNameMap);

			// 如果设置需要维度名称
			if (this.isWithName) {
				// 获取需要处理维度的名称名称
				this.multiDataNameMap = getSourceDataName(this.multiSourceData, this.multiMoneyKeys);
			}
			// 多行多列sql查询
			returnData = getMultiRow();
			// 多行的记录进行排序
			sortReturnData(returnData.get("data"));

			break;
		case "3":
			// 多值查询，需要处理
			returnData = getMultiValue();
			afterGetMultiValue(this.datasetType, this.item, this.sourceData, returnData);
			break;
		default:
			break;
		}
		return returnData;
	}

	protected Map<String, Object> getSingleValue() {
		return Collections.EMPTY_MAP;
	}

	protected Map<String, Object> getMultiRow() {
		return Collections.EMPTY_MAP;
	}

	protected Map<String, Object> getMultiValue() {
		return Collections.EMPTY_MAP;
	}

	private List<Map<String, Object>> convertToNewMutiList(List<Map<String, Object>> source,
			Map<String, String> tempMap) {
		List<Map<String, Object>> result = new ArrayList<>(2);
		// Numbering continues from the map's current size. For example, rows {A,B} then {B,C} give
		// A→newCol_1, B→newCol_2 and C→newCol_3. Which column gets which number follows each row
		// map's iteration order.
		int index = tempMap.size();
		// 替换表头内码
		for (Map<String, Object> item : source) {
			// Each row is copied into a new map keyed by aliases, so the source rows themselves
			// are not renamed.
			Map<String, Object> newItem = new HashMap<>(2);
			for (Map.Entry<String, Object> entry : item.entrySet()) {
				if (!tempMap.containsKey(entry.getKey())) {
					tempMap.put(entry.getKey(), multiColumnPre + (index + 1));
					index++;
				}
				// 替换表头
				newItem.put(tempMap.get(entry.getKey()), entry.getValue());
			}

			result.add(newItem);
		}
		return result;
	}

	/**
	 * Money keys that do not appear in any row get new aliases after the row columns. A null
	 * source gives an empty set.
	 */
	private Set<String> convertToNewMutiMoney(Set<String> source, Map<String, String> tempMap) {
		// 获取表头替换后的字段
		Set<String> realMoneyKeys = new HashSet<>(2);
		// 对指标字段进行转换
		if (source != null) {
			int index = tempMap.size();
			for (String item : source) {
				if (!tempMap.containsKey(item)) {
					tempMap.put(item, multiColumnPre + (index + 1));
					index++;
				}

				realMoneyKeys.add(tempMap.get(item));
			}
		}
		return realMoneyKeys;
	}

	private List<DatasetFilterItem> convertToNewMutiFilterItems(List<DatasetFilterItem> source,
			Map<String, String> tempMap) {
		List<DatasetFilterItem> result = new ArrayList<>(2);
		// 对维度字段进行转换
		if (source != null) {
			int index = tempMap.size();
			for (DatasetFilterItem item : source) {
				if (!tempMap.containsKey(item.getDimensionNumber())) {
					tempMap.put(item.getDimensionNumber(), multiColumnPre + (index + 1));
					index++;
				}
				// This changes the dimension number on the caller's own filter items. The returned
				// list holds those same objects, now carrying aliases.
				item.setDimensionNumber(tempMap.get(item.getDimensionNumber()));
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Works only after the type "2" conversion has filled multiColumnNameMap. A name with no alias
	 * that contains "=" or "FMONEY" is taken as a changed dataset measure and rejected with a
	 * business error. Any other name passes through unchanged.
	 */
	protected String getDataSetColumnName(String name) {
		// 如果名称为空字符串，则返回原字符串
		if (StringUtil.isEmptyString(name)) {
			return name;
		}
		// 如果该名称已转换列中存在，则返回转换名称
		if (this.multiColumnNameMap.containsKey(name)) {
			return this.multiColumnNameMap.get(name);
		}

		// 如果字段中存在=号，说明数据集度量已经被修改
		if (name.contains("=")) {
			throw new KDBizException(
					ResManager.loadKDString("数据集度量值已变动,请重新选择数据集!", "AbstractCalculate_1", "fi-bcm-business", new Object[0]));
		}
		// 如果字段中存在FMONEY，说明数据集已被更换
		if (name.contains("FMONEY")) {
			throw new KDBizException(
					ResManager.loadKDString("数据集度量值已变动,请重新选择数据集!", "AbstractCalculate_1", "fi-bcm-business", new Object[0]));
		}

		return name;
	}

	protected String getMemberName(Row row, String dimensionNumber) {
		// For alias newCol_2 and row value 1001, the key is newCol_2_1001. The result is null when
		// names were not loaded or the code is unknown.
		return this.multiDataNameMap.get(dimensionNumber + "_" + row.getString(dimensionNumber));
	}

	private Map<String, String> getSourceDataName(List<Map<String, Object>> newSource, Set<String> newMoneyKeys) {
		Map<String, String> result = new HashMap<>(2);
		// 需要处理的多行数据，将字段替换后的数据
		if (CollectionUtils.isEmpty(newSource)) {
			return result;
		}

		for (Map<String, Object> e : newSource) {

			for (Map.Entry<String, Object> entry : e.entrySet()) {
				String key = entry.getKey();
				Object valueObj = entry.getValue();
				if (Objects.isNull(valueObj)) {
					continue;
				}
				String name;
				String[] value;

				if (valueObj instanceof String) {
					// A cell like "1001;Cash" becomes code 1001 with the name Cash. A cell without
					// ";" keeps its whole text as the code and gets an empty name.
					value = ((String) valueObj).split(";");
				} else {
					value = valueObj.toString().split(";");
				}

				name = value.length > 1 ? value[1] : "";
				// 替换所有的字段
				e.put(key, value[0]);
				// Money columns are trimmed to their code too, but they get no name entry.
				if (!newMoneyKeys.contains(key)) {
					result.put(key + "_" + value[0], name);
				}
			}
		}
		return result;
	}

	protected BigDecimal convertValueToDecimal(String value) {
		// Throws NumberFormatException for non-numeric text.
		return new BigDecimal(value);
	}

	// 默认不进行排序
	protected void sortReturnData(Object data) {

	}

	/**
	 * 将汉字转换为全拼
	 *
	 * @param str 待转换字符串
	 * @return 全拼字符串
	 */
	protected static String toPinYinString(String str) {
		StringBuilder sb = new StringBuilder();
		// 先转换为汉字数组
		String[] arr = null;
		for (int i = 0; i < str.length(); i++) {
			arr = PinyinHelper.toHanyuPinyinStringArray(str.charAt(i));
			// Every reading pinyin4j returns is appended, tone digit included; for example 中 gives
			// zhong1. A character with several readings contributes all of them.
			if (arr != null && arr.length > 0) {
				for (String string : arr) {
					sb.append(string);
				}

			} else if (arr == null) {
				sb.append(str.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Hook run only for type "3", after getMultiValue. It receives the type code, the item JSON,
	 * the raw source data and the result map.
	 */
	public void afterGetMultiValue(String datasetType, JSONObject itemObject, Object sourceData, Object data) {
	}
}
