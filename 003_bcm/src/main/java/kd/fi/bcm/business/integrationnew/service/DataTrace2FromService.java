/*
 * Builds data trace records for cells, buffers them in memory by a search key, publishes them
 * through the message queue, and reads stored records back. Saving and querying derive the key the
 * same way. getSearchKey concatenates the cell's member numbers in the fixed order of the preset
 * dimensions and then the user dimension fields, and hashes the text. It uses the model's
 * dimension list, loaded once in the constructor. saveCellDataTemp creates or merges the record
 * for a key in dataFromMap and flushes through saveCellDataPremanent once the buffer reaches 1999
 * entries. Records below that threshold stay buffered until saveCellDataPremanent is called.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.model.DataTraceInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang.SerializationUtils;

public class DataTrace2FromService {

	/**
	 * Batch size passed to batchConsume when publishing in saveCellDataPremanent.
	 */
	private final static int dataLength = 1000;
	/**
	 * The order of these lists fixes the order of values in the search key; changing it changes
	 * every key, so records already stored would no longer be found.
	 */
	private final static LinkedList<String> preDimensionList = new LinkedList<String>();
	private final static LinkedList<String> userDimensionList = new LinkedList<String>();
	private Map<String, DataTraceInfo> dataFromMap = new HashMap<String, DataTraceInfo>();
	private Long modelId = 0L;
	/**
	 * p1 holds every dimension number of the model; p2 maps each dimension's fieldmapped value,
	 * such as dim1, to its number.
	 */
	private Pair<Set<String>, Map<String, String>> pair;


	private static final Log log = LogFactory.getLog(DataTrace2FromService.class);
	static {
		preDimensionList.add(SysDimensionEnum.Entity.getNumber());
		preDimensionList.add(SysDimensionEnum.Account.getNumber());
		preDimensionList.add(SysDimensionEnum.Scenario.getNumber());
		preDimensionList.add(SysDimensionEnum.Year.getNumber());
		preDimensionList.add(SysDimensionEnum.Period.getNumber());
		preDimensionList.add(SysDimensionEnum.Process.getNumber());
		preDimensionList.add(SysDimensionEnum.Currency.getNumber());
		preDimensionList.add(SysDimensionEnum.AuditTrail.getNumber());
		preDimensionList.add(SysDimensionEnum.ChangeType.getNumber());
		preDimensionList.add(SysDimensionEnum.MyCompany.getNumber());
		preDimensionList.add(SysDimensionEnum.InternalCompany.getNumber());
		preDimensionList.add(SysDimensionEnum.MultiGAAP.getNumber());
		preDimensionList.add(SysDimensionEnum.DataSort.getNumber());
		userDimensionList.add("dim1");
		userDimensionList.add("dim2");
		userDimensionList.add("dim3");
		userDimensionList.add("dim4");
		userDimensionList.add("dim5");
		userDimensionList.add("dim6");
	}

	public DataTrace2FromService(Long modelId) {
		this.modelId = modelId;
		pair = getDimensionPair(modelId); // 加载模型维度信息
	}

	/**
	 * 生成数据追溯信息
	 * type 1 新建, 2 合并
	 */
	public boolean saveCellDataTemp(Map<String, String> dimension, DataTraceFrom dataFrom, int type) {
		// pair is set in the constructor; this reload covers the case where it is null.
		if (pair == null) {
			pair = getDimensionPair(modelId);
		}
		Pair<String, Pair<String, String>> searchKeyPair = getSearchKey(pair, dimension);
		DataTraceInfo dti = null;
		// Type 1 replaces any buffered record for the key. Any type other than 1 or 2 stores
		// nothing but still returns true.
		if (type == 1) {
			dti = getNewDataTraceInfo(searchKeyPair, dataFrom);
		} else if (type == 2) {
			dti = getMergeDataTraceInfo(searchKeyPair, dataFrom);
		}
		if (dti != null)
			dataFromMap.put(searchKeyPair.p1, dti);
		// Flushing at this size bounds the buffer, and the flush clears it.
		if (dataFromMap.size() >= 1999) {
			saveCellDataPremanent();
		}
		return true;
	}

	/**
	 * 合并后数据
	 */
	private DataTraceInfo getMergeDataTraceInfo(Pair<String, Pair<String, String>> searchKeyPair, DataTraceFrom dataFrom) {
		DataTraceInfo dti = dataFromMap.get(searchKeyPair.p1);
		// 将维度上的D数据加上中括号
		if (StringUtils.isNotEmpty(dataFrom.getD())) {
			dataFrom.setD("[" + dataFrom.getD() + "]");
		}
		if (dti == null)
			return getNewDataTraceInfo(searchKeyPair, dataFrom);
		DataTraceFrom dtf = dti.getDtf();
		String mOld = dtf.getM();
		String mNew = dataFrom.getM();
		// Example: M values "10" and "5.5" give "15.5". If either value is not a number, such as
		// "A" and "5", the texts are joined with the plus symbol.
		try {
			// M值为数值时直接求和,否则拼接表达式
			BigDecimal bigMOld = new BigDecimal(mOld);
			BigDecimal bigMNew = new BigDecimal(mNew);
			dtf.setM(bigMOld.add(bigMNew).toPlainString());
		} catch (NumberFormatException e) {
			dtf.setM(dtf.getM() + ComputeOprtEnum.PLUS.getSymbol() + dataFrom.getM());
		}
		String symbol = dataFrom.getSymbol();
		if (StringUtils.isEmpty(symbol)) {
			symbol = ComputeOprtEnum.PLUS.getSymbol();
		}
		// D is appended only when both sides have one, so if the buffered record has no D, the
		// incoming D is dropped.
		if (StringUtils.isNotEmpty(dtf.getD()) && StringUtils.isNotEmpty(dataFrom.getD())) {
			dtf.setD(dtf.getD() + symbol + dataFrom.getD());
		}
		// Example: existing items with s 1, 2 and 3 give a maximum of 3, so incoming s 1 and 2
		// become 4 and 5 and stay unique. Incoming items are changed and appended by reference,
		// whereas the new-record path stores a clone.
		List<DataTraceFromItem> df = dtf.getDf();
		// 已有的data列表,得到最大的序号值
		int maxSeq = getMaxSeq(df);
		// 把dataFrom里每个对象加上累加值
		for (DataTraceFromItem dataTraceFromItem : dataFrom.getDf()) {
			dataTraceFromItem.setS(dataTraceFromItem.getS() + maxSeq);
			df.add(dataTraceFromItem);
		}
		return dti;
	}

	/**
	 * 获取最大序列号
	 */
	private int getMaxSeq(List<DataTraceFromItem> df) {
		int maxSeq = 0;
		for (DataTraceFromItem dataTraceFromItem : df) {
			Integer curSeq = dataTraceFromItem.getS();
			if (curSeq > maxSeq) {
				maxSeq = curSeq;
			}
		}
		return maxSeq;
	}

	private DataTraceInfo getNewDataTraceInfo(Pair<String, Pair<String, String>> searchKeyPair, DataTraceFrom dataFrom) {
		DataTraceInfo dti = new DataTraceInfo();
		dti.setModelId(this.modelId);
		dti.setSearchKey(searchKeyPair.p1);
		dti.setYear(searchKeyPair.p2.p1);
		dti.setPeriod(searchKeyPair.p2.p2);
		dti.setUpdateDate(new Date());
		long userId = RequestContext.get().getCurrUserId();
		dti.setModifierId(userId);
		// 减法时在D数据前加上符号
		if (StringUtils.isNotEmpty(dataFrom.getD())) {
			// The subtract symbol is prefixed on the caller's dataFrom itself before cloning, so
			// the caller sees the changed D.
			String symbol = dataFrom.getSymbol();
			if (ComputeOprtEnum.SUBTRACT.getSymbol().equals(symbol)) {
				dataFrom.setD(symbol + dataFrom.getD());
			}
		}
		// The clone keeps later changes to the caller's object out of the buffered record.
		// SerializationUtils requires DataTraceFrom to be Serializable.
		dti.setDtf((DataTraceFrom) SerializationUtils.clone(dataFrom));
		return dti;
	}

	private Pair<String, Pair<String, String>> getSearchKey(Pair<Set<String>, Map<String, String>> pair, Map<String, String> dimension) {
		StringBuilder sb = new StringBuilder();
		Pair<String, String> yearPeriod = getPreSb(sb, pair, dimension);
		getUserSb(sb, pair, dimension);
		// Preset values come first and user values follow, with no separator between them; for
		// example, Entity "E1" then Account "A1" begin the text as "E1A1".
		String searchKey = getSearchKeyByStr(sb.toString());
		return Pair.onePair(searchKey, yearPeriod);
	}

	private String getSearchKeyByStr(String searchKey) {
		// Concatenates the string's Java hash code, which may be negative, with the MD5 text of
		// the same string.
		return searchKey.hashCode() + StringUtils.stringToMD5(searchKey);
	}

	public boolean saveCellDataPremanent() {
		//过滤一遍 
		deleteZeroDataTraceInfo(dataFromMap);
		log.info("DataTrace2FromService saveCellData: " + modelId + " size: " + dataFromMap.size());
		// Publishes the buffered records as JSON in chunks of dataLength, then clears the buffer
		// so the size count in saveCellDataTemp restarts.
		BatchProcessHelper.batchConsume(new ArrayList<DataTraceInfo>(dataFromMap.values()), dataLength, dataFromTempList -> {
			MQCommonPublisher.publishDataTraceInfo(JSON.toJSONString(dataFromTempList), modelId);
		});
		dataFromMap.clear();
		return true;
	}

	/**
	 * 清空无需保存的追溯来源
	 */
	private void deleteZeroDataTraceInfo(Map<String, DataTraceInfo> dataFromMap2) {
		 dataFromMap2.forEach((k,info)->{
			 if(!checkNeedSave(info.getDtf())) {
				 info.setDtf(null);
			 }
		 });
	}
	/**
	 *   有非0值/来源为DI_OUTPUT，则保存
	 */
	private boolean checkNeedSave(DataTraceFrom dtf) {
		// Example: values "0", "abc" and "" give false, and values "0" and "3" give true. A source
		// of DI_OUTPUT is kept whatever the values.
		if (DataTraceSourceEnum.DI_OUTPUT.getCode().equals(dtf.getF())) 
			return true;
		
		List<DataTraceFromItem> items=dtf.getDf();
		if(items==null||items.isEmpty())
			return false;
		for (DataTraceFromItem item:items) {
			if (StringUtils.isEmpty(item.getV())) {
				continue;
			}
			BigDecimal value=null;
			try {
				value=new BigDecimal(item.getV());
			}catch(Exception e) {
				continue;//非数值不做判断
			}
			if (BigDecimal.ZERO.compareTo(value)!=0) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 查询数据追溯信息
	 */
	public DataTraceFrom queryDataTraceFrom(Map<String, String> dimension) {
		if (pair == null) {
			pair = getDimensionPair(modelId);
		}
		Pair<String, Pair<String, String>> searchKeyPair = getSearchKey(pair, dimension);
		QFBuilder builder = new QFBuilder("model", "=", modelId);
		builder.add("searchkey", "=", searchKeyPair.p1);
		// Year and Period are also filtered by the raw map entries, alongside the hashed key.
		builder.add("yearnumber", "=", dimension.get("Year"));
		builder.add("periodnumber", "=", dimension.get("Period"));
		log.info("DataTrace2FromService query dimension: " + dimension.toString() + " filter: " + builder.toString());
		DynamicObject data = QueryServiceHelper.queryOne("bcm_isdatatrace_from", "datafrom",builder.toArray());
		if (data != null) {
			return JacksonUtils.fromJson(data.getString("datafrom"), DataTraceFrom.class);
		} else {
			// 在IRpt与EIRpt之间切换流程后重新查询
			String process = dimension.get("Process");
			// The fallback rewrites Process in the caller's map and drops the year and period
			// filters, so it relies on the key alone.
			if (("IRpt").equals(process)) {
				dimension.put("Process", "EIRpt");
			} else if (("EIRpt").equals(process)) {
				dimension.put("Process", "IRpt");
			} else {
				return null;
			}
			searchKeyPair = getSearchKey(pair, dimension);
			builder = new QFBuilder("model", "=", modelId);
			builder.add("searchkey", "=", searchKeyPair.p1);
			log.info("DataTrace2FromService query dimension: " + dimension.toString() + " filter: " + builder.toString());
			data = QueryServiceHelper.queryOne("bcm_isdatatrace_from", "datafrom", builder.toArray());
			if (data != null) {
				return JacksonUtils.fromJson(data.getString("datafrom"), DataTraceFrom.class);
			}
		}
		return null;
	}

	private void getUserSb(StringBuilder sb, Pair<Set<String>, Map<String, String>> pair, Map<String, String> dimension) {
		String dim = null;
		String number = null;
		// Fields dim1 to dim6 that the model does not map add nothing to the key, unlike preset
		// dimensions.
		for (int i = 0; i < userDimensionList.size(); i++) {
			dim = userDimensionList.get(i);
			number = pair.p2.get(dim);
			// Every number in p2 also appears in p1, so any user dimension the model maps must be
			// present in the input.
			if (number != null) {
				// 第一遍 判断维度是否必录
				if (pair.p1.contains(number)) {
					if (!dimension.containsKey(number)) {
						throw new KDBizException(String.format(ResManager.loadKDString("维度%s缺失参数", "DataTrace2FromService_0", "fi-bcm-business", new Object[0]), number));
					}
				}
				// 第二遍 组装
				if (("dim1").equals(dim) && ("c1None").equals(number)) {
					// dim1为c1None时忽略不组装
					continue;
				}
				sb.append(dimension.get(number));
			}
		}
	}

	private Pair<String, String> getPreSb(StringBuilder sb, Pair<Set<String>, Map<String, String>> pair, Map<String, String> dimension) {
		String number = null;
		String year = null;
		String period = null;
		for (int i = 0; i < preDimensionList.size(); i++) {
			number = preDimensionList.get(i);
			// Only dimensions in the model are required; the others still append their value, and
			// a missing entry appends the text "null" the same way on save and on query.
			if (pair.p1.contains(number)) {
				if (!dimension.containsKey(number)) {
					throw new KDBizException(String.format(ResManager.loadKDString("维度%s缺失参数", "DataTrace2FromService_0", "fi-bcm-business", new Object[0]), number));
				} else {
					sb.append(dimension.get(number));
				}
			} else {
				sb.append(dimension.get(number));
			}
			// Year and period are returned for the record's year and period fields.
			if (SysDimensionEnum.Year.getNumber().equals(number)) {
				year = dimension.get(number);
			}
			if (SysDimensionEnum.Period.getNumber().equals(number)) {
				period = dimension.get(number);
			}
		}
		return Pair.onePair(year, period);
	}

	private Pair<Set<String>, Map<String, String>> getDimensionPair(long modelId) {
		QFilter qf = new QFilter("model", "=", Long.valueOf(modelId));
		// If two dimensions share a fieldmapped value, the one iterated last wins in p2.
		Map<Object, DynamicObject> dimension = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number,fieldmapped", new QFilter[] { qf });
		String number = null;
		String dim = null;
		Set<String> numberSet = new HashSet<String>(dimension.size());
		Map<String, String> dimMap = new HashMap<String, String>(dimension.size());
		for (Map.Entry<Object, DynamicObject> entry : dimension.entrySet()) {
			number = (entry.getValue()).getString("number");
			numberSet.add(number);
			dim = (entry.getValue()).getString("fieldmapped");
			dimMap.put(dim, number);
		}
		return Pair.onePair(numberSet, dimMap);
	}
}
