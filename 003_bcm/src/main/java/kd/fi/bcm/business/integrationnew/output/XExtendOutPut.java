/*
 * Writes integration results into the structured extension data tables. beforeOutput loads the
 * extension model, picks the target entity and reads the model number. doOutput runs saveData
 * inside a transaction. saveData filters and converts rows, may merge duplicates, deletes the old
 * rows in scope, copies retained values from those old rows, and saves through
 * ExtDataServiceHelper. Many methods read the "singleDimMap" custom parameter, which maps model
 * field numbers to the property keys used in each row map.
 */
package kd.fi.bcm.business.integrationnew.output;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

public class XExtendOutPut extends AbstractOutput {
	/**
	 * Default target entity; beforeOutput switches it to the detail table for transaction groups,
	 * and both the delete and the old-value load use it.
	 */
	private String extendDataEntity = "bcm_extenddata"; // bcm_extenddata 结构化拓展数据表
	private ExtendsModel extendsModel;
	private String modelNumber;
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(XExtendOutPut.class);
	
	public XExtendOutPut(IIntegrateContext ctx) {
		super(ctx);
	}
	
	@Override
	protected void beforeOutput() {
		super.beforeOutput();
		// The "extendModelId" custom parameter must hold a Long; a missing value fails when the
		// model is built from it.
		Long extendModelId = (Long) _ctx.getCustomParam("extendModelId");
		extendsModel = new ExtendsModel(extendModelId);
		if(ExtendDimGroupType.TRANSACTION.getIndex().equals(extendsModel.getExtendsGroupType()))
			extendDataEntity = "bcm_extenddata_bus";// bcm_extenddata_bus 拓展明细表
		// The model's show number scopes the delete filter and names the model in EDSaveComInfo.
		modelNumber = BusinessDataServiceHelper.loadSingleFromCache(_ctx.getModel().p1,"bcm_model","shownumber")
				.getString("shownumber");
	}
	
	@Override
	protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet) {
	}
	
	@Override
	protected void doOutput() {
		Map<MappedRow, ValueList> resultSet = _ctx.getResult();
		log.info(String.format("XExtendOutPut-[%s] result size:%s", _ctx.getSchema().p2, (resultSet==null?"null":resultSet.size())));
		if(null != resultSet && resultSet.size() > 0) {
			StringBuilder errMsg = new StringBuilder();
			// Any exception rolls the transaction back and only its message is kept: business
			// messages verbatim, others summarized by ThrowableHelper. It is rethrown as a
			// KDBizException after the handle closes.
			try (TXHandle tx = TX.required()) {
				try{
					saveData(resultSet);
				}catch(Exception e) {
					tx.markRollback();
					if(e instanceof KDBizException) {
						errMsg.append(e.getMessage());
					}else {
						errMsg.append(ThrowableHelper.generatekernelMessageInfo(e, 10));
					}
					log.error(String.format("XExtendOutPut-[%s] error:", _ctx.getSchema().p2), e);
				}
			}
			if(errMsg.length()>0) {
				throw new KDBizException(errMsg.toString());
			}
		}
	}


	/**
	 * Only the AuditTrail and Scenario target defaults are kept, each as the number of its first
	 * default value. They become fixed dimensions when saving and equality filters when deleting.
	 */
	private Map<String, String> getTrgDefValues() {
		Map<String, String> trgDefValues = new HashMap<>(3);
		_ctx.getTargetDefaultValsMap().values().forEach(t->{
			String dimNumber = t.getDimItem().getNumber();
			if("AuditTrail".equals(dimNumber) || "Scenario".equals(dimNumber))
				trgDefValues.put(dimNumber, t.getDefVals().get(0).getNumber());
		});
		return trgDefValues;
	}


	/**
	 * Steps run in order: required and unique fields, numeric fields, filtered rows, optional
	 * merge, storage mappings, retained fields, then delete and save. Old rows must be read before
	 * the delete so retained values can be copied into the new rows.
	 */
	private void saveData(Map<MappedRow, ValueList> resultSet) {
		Map<String, String> trgDefValues = getTrgDefValues();
		Map<String, Boolean> field2IsNecessary = new HashMap<>(2); // 必填字段
		Set<String> uniqueKeySet = new HashSet<>(); // 唯一字段
		//获取是否唯一合并
		Boolean isUnique = checkUnique(field2IsNecessary, uniqueKeySet);
		//数值字段
		Set<String> isNumericalValue = getIsNumericalValue();
		//将数据处理成list
		Collection<Map<String, Object>> datas = getFilerDatas(resultSet, field2IsNecessary, isNumericalValue);
		log.info(String.format("XExtendOutPut-[%s] processed data size:%s", _ctx.getSchema().p2, datas.size()));
		// Merging runs only when at least one model field has a unique check.
		if(isUnique) datas = getUniQueDatas(datas, isNumericalValue);
		log.info(String.format("XExtendOutPut-[%s] isUnique processed data size:%s", _ctx.getSchema().p2, datas.size()));
		Map<String, String> userDefDim2Mapped = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(_ctx.getModel().p1, false);
		// Maps each extension field number to its storage column; Collectors.toMap throws
		// IllegalStateException if two entries share a field number.
		Map<String, String> extField2Mapped = extendsModel.getExtFieldEntry().stream()
				.collect(Collectors.toMap(e->e.getExtField().getNumber(), v->v.getExtField().getMapped()));
		//获取保留值字段
		Set<String> retainSet = getRetainSet((Map<Long, Map<String, Object>>) _ctx.getCustomParam("exAttrMap"));
		//保存
		EDSaveComInfo eci = new EDSaveComInfo(
				modelNumber, extendsModel.getExtendsGroupNumber(),
				extendsModel.getNumber());
		// Unique-value checking is switched off in the save call; duplicates were already merged
		// above when the model requires it.
		eci.setIgnoreuniquevalue(true);
		List<Map<String, Map<String, Object>>> oldValue;
		// requiresNew gives the delete and the save their own transaction, so they commit or roll
		// back together. A runtime exception marks rollback and is rethrown to doOutput.
		try (TXHandle tx = TX.requiresNew()) {
			try {
			//数据删除
			oldValue = removeOldData(isUnique, uniqueKeySet, retainSet, trgDefValues, userDefDim2Mapped, extField2Mapped, datas);
			
			// Fixed dimensions carry the same Entity, Year, Period, Currency, Process and default
			// values that removeOldData filters on, so new rows land in the scope that was just
			// cleared.
			Map<String, String> fixDim = new HashMap<>(8);
			trgDefValues.forEach((dim, value)->fixDim.put(dim, value));
			fixDim.put("Entity", _ctx.getOrg().p2);
			fixDim.put("Year", _ctx.getFy().p2);
			fixDim.put("Period", _ctx.getPeriod().p2);
			fixDim.put("Currency", _ctx.getCurrency().p2);
			fixDim.put("Process", "IRpt");
			eci.setFixDim(fixDim);
			int i = 0;
			// cols follows the key order of extField2Mapped; seqMap and each value array are built
			// from this same array, so positions stay aligned.
			String[] cols = new String[extField2Mapped.size()];
			for (String key : extField2Mapped.keySet()) {
				cols[i++] = key;
			}
			eci.setCols(cols);
			// dims are the mapped keys that are neither fixed dimensions nor extension fields.
			List<String> dimList = new ArrayList<>();
			Map<String, String> singleDimMap = (Map<String, String>) _ctx.getCustomParam("singleDimMap");
			for (String key : singleDimMap.keySet()) {
				if(!fixDim.containsKey(key) && !extField2Mapped.containsKey(key)) {
					dimList.add(key);
				}
			}
			String[] dims = dimList.toArray(new String[0]);
			eci.setDims(dims);
			Map<String, Integer> seqMap = getSeqMap(cols, dims);
			Object[] objs= null;
			// Each value array holds the column values first and then the dimension values, each
			// looked up through its mapped property key.
			for (Map<String, Object> data : datas) {
				objs = new Object[cols.length+dims.length];
				i = 0;
				for (String key : cols) {
					objs[i++] = data.get(singleDimMap.get(key));
				}
				for (String key : dims) {
					objs[i++] = data.get(singleDimMap.get(key));
				}
				// Retained values from a matching old row overwrite the new values before the
				// array is split.
				handRetainData(oldValue, seqMap, objs);
				Pair<Object[], String[]> resPair = getResPair(objs, cols.length, dims.length);
				eci.addValue(resPair.p1, resPair.p2);
			}
			ExtDataServiceHelper.saveData(eci);
			// The row count added to the save info is published for later steps.
			_ctx.putCustomParam("InsertOlapCount", eci.getValue().size());
			} catch (RuntimeException e) {
				tx.markRollback();
				throw e;
			}
		} 
		// The inner transaction has already committed, so valid rows stay saved. The "complete"
		// flag is set, and the error rows are reported as JSON in a business exception that
		// doOutput passes on.
		if(eci.getErrorvalues().size()>0) {
			_ctx.putCustomParam("complete", "complete");
			throw new KDBizException(String.format(ResManager.loadKDString("采集成功，存在错误数据：%s", "FormulaOutPut_1", "fi-bcm-business", new Object[0]), JSONObject.toJSONString(eci.getErrorvalues())));
		}
	}

	/**
	 * Splits one positional array into its column part and its dimension part, turning dimensions
	 * into strings and keeping null as null. Example: colLength 2 and [a, b, 5] give ([a, b],
	 * ["5"]).
	 */
	private Pair<Object[], String[]> getResPair(Object[] objs, int colLength, int dimLength) {
		Object[] objsCol = new Object[colLength];
		String[] objsDim = new String[dimLength];
		int colIndex = 0;
		int dimIndex = 0;
		for (int i = 0; i < objs.length; i++) {
			if(i<colLength) objsCol[colIndex++] = objs[i];
			else objsDim[dimIndex++] = objs[i] == null ? null : objs[i].toString();
		}
		return Pair.onePair(objsCol, objsDim);
	}

	/**
	 * Uses the first old row whose every key equals the new row's value at that key's position.
	 * Values are compared as strings, with null treated as "". Example: old keyMap {code:"A1"}
	 * matches a row holding "A1" at seqMap["code"], and the old row's retained values are copied
	 * into those positions.
	 */
	private void handRetainData(List<Map<String, Map<String, Object>>> oldValue,
			Map<String, Integer> seqMap, Object[] objs) {
		Map<String, Object> keyMap = null;
		Map<String, Object> valueMap = null;
		for (Map<String, Map<String, Object>> value : oldValue) {
			keyMap = value.get("keyMap");
			boolean isThis = true;
			for (Entry<String, Object> map : keyMap.entrySet()) {
				Object valueObj = objs[seqMap.get(map.getKey())];
				if(!map.getValue().toString().equals(valueObj == null? "":valueObj.toString())) {
					isThis = false;
					break;
				}
			}
			if(isThis) {
				valueMap = value.get("valueMap");
				break;
			}
		}
		if(valueMap != null) {
			for (Entry<String, Object> map : valueMap.entrySet()) {
				objs[seqMap.get(map.getKey())] = map.getValue();
			}
		}
	}

	/**
	 * Maps each mapped property key to its position in the value array. Example: cols [f1, f2] and
	 * dims [d1] give {key(f1):0, key(f2):1, key(d1):2}.
	 */
	private Map<String, Integer> getSeqMap(String[] cols, String[] dims) {
		Map<String, String> singleDimMap;
		int seq = 0;
		singleDimMap = (Map<String, String>) _ctx.getCustomParam("singleDimMap");
		Map<String, Integer> seqMap = new HashMap<>(16);
		for (String fieldKey : cols) {
			seqMap.put(singleDimMap.get(fieldKey), seq++);
		}
		for (String fieldKey : dims) {
			seqMap.put(singleDimMap.get(fieldKey), seq++);
		}
		return seqMap;
	}

	/**
	 * Records every model field's required flag and collects the mapped keys of fields with a
	 * unique check. It returns true if any field has one.
	 */
	private Boolean checkUnique(Map<String, Boolean> field2IsNecessary, Set<String> uniqueKeySet) {
		Boolean isUnique = Boolean.FALSE;
		Map<String, String> singleDimMap = (Map<String, String>) _ctx.getCustomParam("singleDimMap");
		for (FieldEntry entry : extendsModel.getFieldEntry()) {
			field2IsNecessary.put(entry.getNumber(), entry.getIsNecessary());
			if(entry.getUniqueCheck()) {
				isUnique = Boolean.TRUE;
				uniqueKeySet.add(singleDimMap.get(entry.getNumber()));
			}
		}
		return isUnique;
	}

	/**
	 * Builds one map per value item, from mapped property key to value; fields with no mapping are
	 * skipped. An item is dropped if a required field is null or blank. Numeric fields become
	 * BigDecimal, with null becoming zero, and a non-numeric text fails the whole run.
	 */
	private Collection<Map<String, Object>> getFilerDatas(Map<MappedRow, ValueList> resultSet,
			Map<String, Boolean> field2IsNecessary, Set<String> isNumericalValue) {
		Collection<Map<String,Object>> datas = new ArrayList<>(8);
		Map<String, String> singleDimMap = (Map<String, String>) _ctx.getCustomParam("singleDimMap");
		for (ValueList valueList : resultSet.values()) {
			log.info(String.format("XExtendOutPut-[%s] valueList size:%s", _ctx.getSchema().p2, resultSet.size()));
			for (IValueItem valueItem : valueList.getValueList()) {
				Map<String, Object> value = new HashMap<>();
				boolean pass = true;
				for (Entry<String, Boolean> entry : field2IsNecessary.entrySet()) {
					String fieldNumber = singleDimMap.get(entry.getKey());
					if(null == fieldNumber) continue;
					Object fieldVaule = valueItem.getProperty(fieldNumber);
					if(entry.getValue() && (fieldVaule == null || StringUtils.isBlank(fieldVaule.toString()))) {
						pass = false;
						break;
					}
					if(isNumericalValue.contains(fieldNumber)) {
						if(fieldVaule == null)
							value.put(fieldNumber, BigDecimal.ZERO);
						else
							try {
								value.put(fieldNumber, new BigDecimal(fieldVaule.toString()));
							} catch (Exception e) {
								throw new KDBizException(String.format(ResManager.loadKDString("集成源字段[%s]的值不是数值类型，请与拓展成员的数据类型一致，或者修改拓展成员的数据类型。",
										"XExtendOutPut_0", "fi-bcm-business", new Object[0]), fieldNumber));
							}
						continue;
					}
					value.put(fieldNumber, fieldVaule);
				}
				if(pass) datas.add(value);
			}
		}
		return datas;
	}

	/**
	 * Rows whose non-numeric values join to the same "|"-separated key are merged into the first
	 * such row by adding their numeric fields. Example: {name:A, amt:1} and {name:A, amt:2} become
	 * one row with amt 3.
	 */
	private Collection<Map<String, Object>> getUniQueDatas(Collection<Map<String, Object>> datas, Set<String> isNumericalValue) {
		Map<String, Map<String, Object>> uniqueKey2Value = new HashMap<>(4);
		for (Map<String, Object> data : datas) {
			StringBuilder sb = new StringBuilder();
			for (Entry<String, Object> entry : data.entrySet()) {
				if(!isNumericalValue.contains(entry.getKey()))
					sb.append(entry.getValue()).append("|");
			}
			String uniqueKey = sb.toString();
			if(uniqueKey2Value.containsKey(uniqueKey)) {
				Map<String, Object> existValue = uniqueKey2Value.get(uniqueKey);
				for (Entry<String, Object> entry : data.entrySet()) {
					if(isNumericalValue.contains(entry.getKey()))
						existValue.put(entry.getKey(), ((BigDecimal)existValue.get(entry.getKey())).add((BigDecimal)entry.getValue()));
				}
			}else {
				uniqueKey2Value.put(uniqueKey, data);
			}
		}
		return uniqueKey2Value.values();
	}

	/**
	 * Expects the "exAttrMap" custom parameter; only entries whose reservedfield is "1" give
	 * retained field numbers.
	 */
	private Set<String> getRetainSet(Map<Long, Map<String, Object>> customParam) {
		Set<String> retainSet = new HashSet<>();
		for (Map<String, Object> map : customParam.values()) {
			if("1".equals(map.get("reservedfield")))
				retainSet.add((String)map.get("filternumber"));
		}
		return retainSet;
	}

	/**
	 * Collects the data type of each extension field. An enum field takes its enum item's type, or
	 * text when it has no enum item. Currency, uncurrency, proportion and default types count as
	 * numeric, and their mapped keys are returned.
	 */
	private Set<String> getIsNumericalValue() {
		Map<String, String> fieldNumber2DataType = new HashMap<>(4);
		extendsModel.getExtFieldEntry().forEach(e->fieldNumber2DataType.put(e.getExtField().getNumber(), e.getExtField().getDataType()));
		List<String> enumFields = new ArrayList<>(4);
		for (Entry<String, String> entry : fieldNumber2DataType.entrySet()) {
			if(entry.getValue().equals(DataTypeEnum.ENUMTP.getOIndex()))
				enumFields.add(entry.getKey());
		}
		if(!enumFields.isEmpty()) {
			QFilter qf_enumFieldDataType = new QFilter("model", "=", _ctx.getModel().p1);
			qf_enumFieldDataType.and("number", "in", enumFields);
			BusinessDataServiceHelper.loadFromCache("bcm_structofextend", "number, enumitem", qf_enumFieldDataType.toArray())
				.values().forEach(e->{
					DynamicObject enumitem = e.getDynamicObject("enumitem");
					String field = e.getString("number");
					if(enumitem != null)
						fieldNumber2DataType.put(field, enumitem.getString("datatype"));
					else
						fieldNumber2DataType.put(field, DataTypeEnum.TXT.getOIndex());
				});
		}
		Set<String> isNumericalValue = new HashSet<>(4);
		Map<String, String> singleDimMap = (Map<String, String>) _ctx.getCustomParam("singleDimMap");
		fieldNumber2DataType.forEach((k, v)->{
			if(v.equals(DataTypeEnum.CURRENCY.getOIndex())
				|| v.equals(DataTypeEnum.UNCURRENCY.getOIndex())
				|| v.equals(DataTypeEnum.PROPORTION.getOIndex())
				|| v.equals(DataTypeEnum.DEFAULT.getOIndex()))
				isNumericalValue.add(singleDimMap.get(k));
		});
		return isNumericalValue;
	}

	/**
	 * The base filter covers model, data model, org and entity (both set to the org number), year,
	 * period, currency, process IRpt and the lower-cased default dimensions.
	 */
	private List<Map<String, Map<String, Object>>> removeOldData(Boolean isUnique, Set<String> uniqueKeySet,
			Set<String> retainSet, Map<String, String> trgDefValues, Map<String, String> userDefDim2Mapped, Map<String, String> extField2Mapped, Collection<Map<String, Object>> datas) {
		QFBuilder qf = new QFBuilder();
		qf.add("modelnumber", "=", modelNumber);
		qf.add("datamodel", "=", extendsModel.getNumber());
		qf.add("org", "=", _ctx.getOrg().p2);
		qf.add("entity", "=", _ctx.getOrg().p2);
		qf.add("year", "=", _ctx.getFy().p2);
		qf.add("period", "=", _ctx.getPeriod().p2);
		qf.add("currency", "=", _ctx.getCurrency().p2);
		qf.add("process", "=", "IRpt");
		trgDefValues.forEach((k,v)->qf.add(k.toLowerCase(), "=", v));
		// Old values are read with the base filter before any merge narrowing, so every row in
		// scope can supply retained values.
		List<Map<String, Map<String, Object>>> oldValue = getOldValue(isUnique, uniqueKeySet,
				retainSet, qf, userDefDim2Mapped, extField2Mapped);
		boolean isMerge = checkMerge();
		// Under merge import, deletion is limited to rows whose unique fields hold values from the
		// incoming data; otherwise every row in scope is deleted.
		if(isMerge) {
			Map<String, List<Object>> uniqueAttrMap = getUniqueAttrMap(uniqueKeySet, datas);
			uniqueAttrMap.forEach((k,v)->{
				qf.add(turnAttr(k, userDefDim2Mapped, extField2Mapped), "in", v);
			});
		}
		DeleteServiceHelper.delete(extendDataEntity, qf.toArray());
		return oldValue;
	}

	
	/**
	 * Resolves a mapped property key to its storage column. It tries the reverse lookup to the
	 * field number, then the user-defined dimension mapping, then the extension field mapping, and
	 * falls back to the lower-cased number.
	 */
	private String turnAttr(String fieldKey, Map<String, String> userDefDim2Mapped,
			Map<String, String> extField2Mapped) {
		fieldKey = getKeyByValue(fieldKey);
		if(userDefDim2Mapped.containsKey(fieldKey)) {
			return userDefDim2Mapped.get(fieldKey);
		}else if(extField2Mapped.containsKey(fieldKey)) {
			return extField2Mapped.get(fieldKey);
		}else {
			return fieldKey.toLowerCase(Locale.ENGLISH);
		}
	}

	/**
	 * Linear reverse lookup in singleDimMap that returns the first key with this value, or the
	 * input unchanged when none matches.
	 */
	private String getKeyByValue(String fieldKey) {
		Map<String, String> singleDimMap = (Map<String, String>) _ctx.getCustomParam("singleDimMap");
		for (Entry<String, String> map : singleDimMap.entrySet()) {
			if(fieldKey.equals(map.getValue())) return map.getKey();
		}
		return fieldKey;
	}

	/**
	 * Gathers, for each unique key, every incoming row's value in row order, keeping nulls and
	 * repeats.
	 */
	private Map<String, List<Object>> getUniqueAttrMap(Set<String> uniqueKeySet,
			Collection<Map<String, Object>> datas) {
		Map<String, List<Object>> uniqueAttrMap = new HashMap<>();
		for (Map<String, Object> map : datas) {
			for (String unique : uniqueKeySet) {
				List<Object> attrList = uniqueAttrMap.computeIfAbsent(unique, e->new ArrayList<>());
				attrList.add(map.get(unique));
			}
		}
		return uniqueAttrMap;
	}

	/**
	 * Merge import applies when the scheme has an import-mode record with the merge code.
	 */
	private boolean checkMerge() {
		QFilter qf = new QFilter("scheme", "=", _ctx.getSchema().p1);
        qf.and("importmode", "=", ISImpModeEnum.MERGEIMPORT.getCode());
        DynamicObject importModeObj = QueryServiceHelper.queryOne("bcm_isimportmode", "id", qf.toArray());
		return null != importModeObj;
	}

	/**
	 * Returns nothing unless unique fields exist. Otherwise it loads the unique and retained
	 * columns of the rows in scope and stores per row a keyMap with null read as "" and a valueMap
	 * of raw values, both keyed by mapped property key.
	 */
	private List<Map<String, Map<String, Object>>> getOldValue(boolean isUnique,  Set<String> uniqueKeySet,
				Set<String> retainSet, QFBuilder qf, Map<String, String> userDefDim2Mapped,
				Map<String, String> extField2Mapped) {
		List<Map<String, Map<String, Object>>> oldValue = new ArrayList<>(16);
		if(isUnique && !uniqueKeySet.isEmpty()) {
			Map<String, String> uniqueKeyMap = turnKey(uniqueKeySet, userDefDim2Mapped, extField2Mapped);
			Map<String, String> retainMap = turnKey(retainSet, userDefDim2Mapped, extField2Mapped);
			DynamicObject[] load = BusinessDataServiceHelper.load(extendDataEntity, 
					String.join(",", uniqueKeyMap.values())+","+String.join(",", retainMap.values()), qf.toArray());
			Map<String, Map<String, Object>> oldMap = null;
			Map<String, Object> keyMap = null;
			Map<String, Object> valueMap = null;
			for (DynamicObject dynamicObject : load) {
				keyMap = new HashMap<>(16);
				for (Entry<String, String> map : uniqueKeyMap.entrySet()) {
					String value = dynamicObject.getString(map.getValue());
					keyMap.put(map.getKey(), value == null? "" : value);
				}
				valueMap = new HashMap<>(16);
				for (Entry<String, String> map : retainMap.entrySet()) {
					valueMap.put(map.getKey(), dynamicObject.get(map.getValue()));
				}
				oldMap = new HashMap<>(16);
				oldMap.put("keyMap", keyMap);
				oldMap.put("valueMap", valueMap);
				oldValue.add(oldMap);
			}
			return oldValue;
		}
		return oldValue;
	}


	/**
	 * Pairs each mapped key with its storage column through turnAttr.
	 */
	private Map<String, String> turnKey(Set<String> keySet, Map<String, String> userDefDim2Mapped,
			Map<String, String> extField2Mapped) {
		Map<String, String> newMap = new HashMap<>(16);
		for (String fieldKey : keySet) {
			newMap.put(fieldKey, turnAttr(fieldKey, userDefDim2Mapped, extField2Mapped));
		}
		return newMap;
	}


}
