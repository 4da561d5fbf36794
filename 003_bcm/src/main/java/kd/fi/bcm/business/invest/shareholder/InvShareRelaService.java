/*
 * Validates and prepares shareholding records for controlling shareholders and share scales.
 * groupCollectBeforeCheckControlAndSumShareScale sets empty control flags to "0" and walks the
 * records one investment day at a time in ascending order. For each day it hands a check callback
 * a cumulative map of each shareholder's latest record, plus the day and a shared candidate set.
 * buildControlSumAndShareScaleSumThenCheck fits that callback shape: it counts controllers, sums
 * scales and adds the largest holder to the set when none is marked. Candidates become controlling
 * only when no input record had a control flag. Other helpers derive per-shareholder scale
 * changes, load the latest relation per holder and investee as of a date, and build model and
 * share-case filters.
 */
package kd.fi.bcm.business.invest.shareholder;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 持股业务类
 */
public class InvShareRelaService {
	public static final String PATTERN_DATE = "yyyy-MM-dd";

	public static DynamicObject[] loadInvShareRela(String selectProperties, QFBuilder qfBuilder) {
		return BusinessDataServiceHelper.load("bcm_invsharerela", selectProperties, qfBuilder.toArray());
	}
	
	/**
	 * 对数据IsControl分组
	 * @param allRelation
	 * @param actionCheck
	 */
	public static void groupCollectBeforeCheckControlAndSumShareScale(List<DynamicObject> allRelation, BiConsumer<Map<String, DynamicObject>, Pair<String, Set<DynamicObject>>> actionCheck) {
		// Single-element array so the lambda below can update it; it stays true only if every
		// record's iscontrol was null.
		boolean[] allControlIsNull = {true};
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The map step's side effects run when collect executes, so null flags are already "0"
		// once grouping finishes. The group key is the day formatted as yyyy-MM-dd, which also
		// sorts chronologically as a string.
		Map<String, List<DynamicObject>> investedDateGroup = allRelation.stream()
				.map(dy -> {
					boolean controlIsNull = Objects.isNull(dy.get("iscontrol"));
					allControlIsNull[0] = allControlIsNull[0] && controlIsNull;
					if (controlIsNull) {
						// 所有有效的控股股东都为空的时候，进行第一次控股初始化，根据初始持股比例最大化参考
						dy.set("iscontrol", "0");
					}
					return dy;
				}).collect(Collectors.groupingBy(dy -> sdf.format(dy.getDate("investdate"))));

		// Shared across all days and never cleared, so each day's puts overwrite that
		// shareholder's entry and the map holds every shareholder's latest record up to and
		// including that day.
		Map<String, DynamicObject> shareholderConfigMap = Maps.newHashMap();
		// Filled by the callback; flagged as controlling after the loop when the condition below
		// holds.
		Set<DynamicObject> change2ControlSet = Sets.newHashSet();
		investedDateGroup.keySet().stream().sorted().forEach(date -> {
			List<DynamicObject> dynamicObjects = investedDateGroup.get(date);

			for (DynamicObject dynamicObject : dynamicObjects) {
				shareholderConfigMap.put(getShareholderNumber(dynamicObject), dynamicObject);
			}
			// The callback receives the current day as p1 and the candidate set as p2.
			actionCheck.accept(shareholderConfigMap, new Pair<>(date, change2ControlSet));
		});

		// Candidates are promoted only when no record had a control flag to begin with; otherwise
		// the set is left unchanged.
		if (allControlIsNull[0]) {
			change2ControlSet.forEach(dy -> dy.set("iscontrol", "1"));
		}
	}

	/**
	 * 获取当前格子中最大的投资时间作为校验时间，方便控股股东校验和持股比例最大格校验
	 * @param shareholderConfigMap
	 * @return
	 */
	public static String getCheckingDate(Map<String, DynamicObject> shareholderConfigMap) {
		// Latest investdate among the map values, formatted as yyyy-MM-dd; an empty map has no
		// maximum and raises KDBizException.
		return shareholderConfigMap.entrySet().stream().map(Map.Entry::getValue)
				.map(dy -> dy.getDate("investdate"))
				.max(Date::compareTo)
				.map(date -> new SimpleDateFormat("yyyy-MM-dd").format(date))
				.orElseThrow(() -> new KDBizException(
						ResManager.loadKDString(
								"\u53d6\u5f53\u524d\u6821\u9a8c\u7684\u671f\u672b\u65f6\u95f4\u5931\u8d25\u3002",
								"InvShareRelaService_1", "fi-bcm-business")));
	}

	/**
	 *
	 * @param shareholderConfigMap 当前格内数据
	 * @param calculateUtil 校验期末时间和被投计算工具，方便互斥装待计算的被投单位
	 * @param doCheckControlSum 校验控股股东总和
	 * @param doCheckShareScaleSum 校验持股比例总和
	 */
	public static void buildControlSumAndShareScaleSumThenCheck(Map<String, DynamicObject> shareholderConfigMap, Pair<String, Set<DynamicObject>> calculateUtil, IntConsumer doCheckControlSum, Consumer<BigDecimal> doCheckShareScaleSum) {
		BigDecimal sum = BigDecimal.ZERO;
		int controlSum = 0;
		int hisControlSum = 0;
		DynamicObject maxShareObj = null;
		BigDecimal maxShareScale = BigDecimal.ZERO;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		// Example: scales 30, 50 and 20 with no control flags give sum 100, controlSum 0 and
		// hisControlSum 0, and the 50 record becomes the candidate.
		for (Map.Entry<String, DynamicObject> entry : shareholderConfigMap.entrySet()) {
			DynamicObject dynamicObject = entry.getValue();
			Date date = dynamicObject.getDate("investdate");
			String investedDate = sdf.format(date);
			// hisControlSum counts every controlling record in the map; controlSum counts only
			// those whose investdate equals the checking day p1.
			if(dynamicObject.getBoolean("iscontrol")) {
				hisControlSum += 1;
				if(calculateUtil.p1.equals(investedDate)) {
					controlSum += 1;
				}
			}
			BigDecimal shareScale = dynamicObject.getBigDecimal("sharescale");
			// Strict comparison: on ties the first entry in map iteration order wins, and a scale
			// of zero or below is never picked because the maximum starts at zero.
			if(shareScale.compareTo(maxShareScale) > 0){
				maxShareObj = dynamicObject;
				maxShareScale = shareScale;
			}
			sum = sum.add(shareScale);
		}

		// Both checks run before the candidate is recorded, and the control count covers only the
		// checking day.
		doCheckControlSum.accept(controlSum);
		doCheckShareScaleSum.accept(sum);

		// 历史上没有控股股东时，持股比例最大者待设为控股股东
		if(hisControlSum == 0 && Objects.nonNull(maxShareObj)) {
			(calculateUtil.p2).add(maxShareObj);
		}
	}

	public static String getShareholderNumber(DynamicObject dy) {
		// Entries of type orgentryentity hold the holder under shareholderid; every other type
		// uses shareholder.
		if ("orgentryentity".equals(dy.getDataEntityType().getName())) {
			return dy.getDynamicObject("shareholderid").getString("number");
		}
		return dy.getDynamicObject("shareholder").getString("number");
	}
	/**
	 * 计算持股变动比例
	 */
	public static void calculateChangeScale(List<DynamicObject> doc) {
		// Sorting before groupingBy keeps each shareholder's list in investdate order, because
		// groupingBy appends in encounter order.
		Map<String, List<DynamicObject>> date2dysMap = doc.stream().sorted(Comparator.comparing(dynamicObject ->dynamicObject.getDate("investdate")))
				.collect(Collectors.groupingBy(dynamicObject ->dynamicObject.getString("shareholder.id")));
		for(Map.Entry<String,List<DynamicObject>> entry:date2dysMap.entrySet()){
			List<DynamicObject> dys = entry.getValue();
			BigDecimal nowScale = new BigDecimal(0);
			for(int i = 0;i<dys.size();i++){
				BigDecimal curShareScale = dys.get(i).getBigDecimal("sharescale");
				// The first record's change equals its scale; each later one subtracts the
				// previous scale. Example: 20, 35, 30 gives 20, 15, -5.
				dys.get(i).set("changescale", curShareScale.subtract(nowScale));
				nowScale = curShareScale;
			}
		}
	}
	
	public static Map<String, DynamicObject> getAllRelaByDate(long modelId, Date date,Long shareCaseId) {
		Map<String, DynamicObject> currPerRelaMap = new HashMap<>(16);

        QFBuilder qfBuilder = getIsolationQFilter(modelId,shareCaseId);
		// Inclusive upper bound, so relations invested on the given date count.
		qfBuilder.and("investdate", "<=", date);
		DynamicObjectCollection invShareRelaDys = QueryServiceHelper.query("bcm_invsharerela", "shareholder.id,shareholder.number," + "investeecompany.id,investeecompany.number,"
				+ "sharescale,investdate,isout,iscontrol", qfBuilder.toArray(), "investdate asc");
		// Rows arrive in ascending investdate, so a later row for the same holder and investee
		// replaces an earlier one and the map keeps the latest relation as of the date. For holder
		// A and investee B the key is A_B.
		invShareRelaDys.forEach(dy -> {
			String investedNumber = dy.getString("investeecompany.number");
			String shareholderNumber = dy.getString("shareholder.number");
			currPerRelaMap.put(shareholderNumber + "_" + investedNumber, dy);
		});

        return currPerRelaMap;
	}
	
	private InvShareRelaService() {
		// Holder of static helpers; any instantiation, including by reflection, throws.
		throw new IllegalStateException(ResManager.loadKDString("%1$s\u7c7b\u4e3a\u5e38\u91cf\u7c7b\uff0c\u65e0\u6cd5\u7ee7\u627f\u548c\u5b9e\u4f8b\u5316\u3002", "FormPluginConstant_0", "fi-bcm-business", getClass().getName()));
	}

	public static QFBuilder getIsolationQFilter(long modelId, long shareCaseId) {
		// Restricts queries to one model and one share case.
		return new QFBuilder("model","=",modelId)
				.and("sharecase","=",shareCaseId);
	}

	public static QFBuilder getQFilter(long modelId, Set<Long> shareCaseIds) {
		// Same as getIsolationQFilter, but matches any of the given share cases.
		return new QFBuilder("model","=",modelId)
				.and("sharecase","in",shareCaseIds);
	}

}
