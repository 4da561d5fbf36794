/*
 * Shared helpers for the analysis calculators. It creates a calculator for a module type by
 * reflection, and builds an in-memory Algo dataset from a list of row maps. It also narrows a
 * dataset with chained where clauses built from filter items. It checks whether a query-config
 * entry is a dimension entry without a dim id. Columns named in numberKeys are treated as numeric
 * in both dataset building and filtering.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.business.faranalysis.enums.ModuleEnum;
import kd.fi.bcm.business.faranalysis.enums.VariableTypeEnum;
import kd.fi.bcm.business.faranalysis.model.ParamData;

import org.apache.commons.collections4.CollectionUtils;

public class CalculateHelper {

	public static final String DATASETTYPE_SINGLE = "1";
	public static final String DATASETTYPE_MULTIROW = "2";
	public static final String DATASETTYPE_MULTI = "3";
	/**
	 * Map key under which an error message is returned.
	 */
	public static final String ERROR_MSG = "errorMsg";
	
	/**
	 * Parameters are bundled into one map, and the dataset's "request" JSON becomes the
	 * calculator's property argument.
	 */
	public static ICalculate calInstance(String moduleType , String datasetType, Object sourceData,
			JSONObject itemObject, List<DatasetFilterItem> filterItems, Set<String> moneyKeys, Boolean isWithName) {

        AbstractCalculate calculateObj = null;
		try {
            Map<String, Object> params = new HashMap<>();
            params.put("filterItems", filterItems);
            params.put("moneyKeys", moneyKeys);
            params.put("isWithName", isWithName);
            params.put("datasetJson", itemObject.getJSONObject("dataset"));
            params.put("itemJson", itemObject);
            ModuleEnum moduleEnum = ModuleEnum.getModuleByType(moduleType);
            // Uses the first public constructor of the module's class, which must take
            // (datasetType, sourceData, request, params). Class.getConstructors has no fixed
            // order, so the class should expose only that one public constructor.
            Constructor constructor = moduleEnum.getCalculateClass().getConstructors()[0];
            calculateObj = (AbstractCalculate) constructor.newInstance(datasetType, sourceData, itemObject.getJSONObject("dataset").getJSONObject("request"), params);

            return calculateObj;
        } catch (Exception e) {
            // Any failure, including a missing "dataset" object or a constructor mismatch, becomes
            // the same KDBizException.
            throw new KDBizException(ResManager.loadKDString("创建可视化对象实例失败。", "CalculateHelper_0", "fi-bcm-business"));
        }
	}
	
	/**
	 * Column names come from the first row's key set. A later row missing a key gets null in that
	 * column, and keys present only in later rows are dropped.
	 */
	public static DataSet createAlgoDataSet(List<Map<String, Object>> data,Set<String> numberKeys) {
		
		List<String> columnList = null;
		
		if (CollectionUtils.isNotEmpty(data)) {
			columnList = new ArrayList<>(data.get(0).keySet());
		} else {
			columnList = new ArrayList<>();
		}
		
		List<DataType> typeList = new ArrayList<>(columnList.size());
		for (String column : columnList) {
			// Columns listed in numberKeys are typed BigDecimal. All other columns, or all columns
			// when numberKeys is null, are String.
			if (Objects.nonNull(numberKeys) && numberKeys.contains(column)) {
				typeList.add(DataType.BigDecimalType);
			} else {
				typeList.add(DataType.StringType);
			}
		}
		
		// build data
		Collection<Object[]> coll = new ArrayList<>(data.size());
		for (Map<String, Object> map : data) {
			Object[] tempData = new Object[columnList.size()];
			for (int i = 0; i < columnList.size(); i++) {
				tempData[i] = map.get(columnList.get(i));
			}
			coll.add(tempData);
		}
		
		// data type
		String[] columns = columnList.toArray(new String[columnList.size()]);
		DataType[] dataTypes = typeList.toArray(new DataType[typeList.size()]);
		
		// build dataSet
		RowMeta rowMeta = RowMetaFactory.createRowMeta(columns, dataTypes);
		CollectionInput inputs = new CollectionInput(rowMeta, coll);
		return Algo.create(CalculateHelper.class.getName()).createDataSet(new Input[] {inputs});
	}

	@Deprecated
	public static DataSet whereByFilter(DataSet dataSet, DynamicObjectCollection datasetfilter, Set<String> numberKeys) {
		
		if (CollectionUtils.isEmpty(datasetfilter)) {
			return dataSet;
		}

		for (DynamicObject filter : datasetfilter) {

			String filterName = filter.getString("dimensionnumber");
			String filterValue = filter.getString("membernumber");
			String condition = filter.getString("condition");
			String value = filter.getString("value");

			String realValue = null;
			if (Objects.nonNull(numberKeys) && numberKeys.contains(filterName)) {
				// 度量
				realValue = value;
			} else {
				// 维度
				realValue = "'" + filterValue + "'";
			}
			if (Objects.equals("is null", condition) || Objects.equals("is not null", condition)) {
				realValue = "";
			}

			dataSet = dataSet.where(filterName + " " + condition + realValue);
		}
		return dataSet;
	}


	/**
	 * Each filter adds its own where call, so a row must match every filter. A measure compares
	 * against the raw value, while a dimension compares against the quoted member number. For
	 * example, dimension Entity, condition "=" and member E01 give "Entity ='E01'".
	 */
	public static DataSet whereByFilter(DataSet dataSet, List<DatasetFilterItem> datasetfilter, Set<String> numberKeys) {

		if (CollectionUtils.isEmpty(datasetfilter)) {
			return dataSet;
		}

		for (DatasetFilterItem filter : datasetfilter) {

			String filterName = filter.getDimensionNumber();
			String filterValue = filter.getMemberNumber();
			String condition = filter.getCondition();
			String value = filter.getValue();

			String realValue = null;
			if (Objects.nonNull(numberKeys) && numberKeys.contains(filterName)) {
				// 度量
				realValue = value;
			} else {
				// 维度
				realValue = "'" + filterValue + "'";
			}
			// Null checks take no operand, giving for example "Entity is null".
			if (Objects.equals("is null", condition) || Objects.equals("is not null", condition)) {
				realValue = "";
			}

			dataSet = dataSet.where(filterName + " " + condition + realValue);
		}
		return dataSet;
	}

	/**
	 * Returns true only when valuetype equals the DIM code and no dimid is set. A missing
	 * valuetype gives false.
	 */
	public static boolean isDimQueryConfig(JSONObject dimObject) {
		Integer valuetype = dimObject.getInteger("valuetype");
		if (Objects.nonNull(valuetype)) {
			//维度类型才有dimid
			String dimId = dimObject.getString("dimid");
			if(valuetype == VariableTypeEnum.DIM.getCode() && Objects.isNull(dimId)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Same test as the JSON variant, reading the fields from a ParamData.
	 */
	public static boolean isDimQueryConfig(ParamData paramData) {
		Integer valueType = paramData.getValuetype();
		String dimId = paramData.getDimid();
		if(VariableTypeEnum.DIM.getCode() == valueType && Objects.isNull(dimId)){
			return true;
		}
		return false;
	}
}
