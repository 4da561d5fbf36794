/*
 * Converts consolidation amounts between currencies and keeps the conversion status records of the
 * bcm_convertstatus entity. Single-step conversion takes a RateModel from the ICvtContext, either
 * the current or the previous period's. getRate picks one rate from it by the account's exchange
 * method and the change type's change way, then the amount is multiplied or divided by it. Path
 * conversion chains several currency hops, caches each hop's RateModel in a map stored in the
 * context, and folds the hop rates into one factor. The other helpers turn loose ids into Long
 * sets, read or rewrite conversion status per dimension combination, and check whether an
 * organisation's rate table lacks a rate for a process and currency.
 */
package kd.fi.bcm.business.convert.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ConvertStatusEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class ConvertUtil {
	
	/**
	 * Rate for the ONE exchange method. It is non-zero, so it passes the zero-rate check that
	 * every rate lookup ends with.
	 */
	private static final BigDecimal ONE = new BigDecimal("1.000");
	
	/**
	 * The rate comes from getRate with this context and no fallback map. The rounding depends on
	 * the model: when multiplying, the product is set to the model's precision; when dividing, the
	 * precision is given to divide. Example with precision 2 and rate 6.5: 100 multiplied gives
	 * 650.00, and 100 divided gives 15.3846…, rounded HALF_UP to 15.38.
	 */
	public static BigDecimal convert(BigDecimal oriVal, ICvtContext ctx, String cvtCurrency, String account, String changeType, boolean isCurrentRate, Row row) {
		// true selects the current period's rate model for the target currency; false selects the
		// previous period's.
		RateModel rm = isCurrentRate ? ctx.getRateModel(cvtCurrency) : ctx.getPreRateModel(cvtCurrency);
		BigDecimal rate = getRate(ctx, rm, account, changeType, null);
		BigDecimal result;
		if(rm.isMultiply()){
			//dy=dx*rateratio
			result = oriVal.multiply(rate).setScale(rm.getPrecision(), RoundingMode.HALF_UP);
		}else{
			//dy=dx/rateratio
			result = oriVal.divide(rate, rm.getPrecision(), RoundingMode.HALF_UP);
		}
		return result;
	}
	
	/**
	 * The factor from getConvertPathRate is applied without a final setScale, so the result keeps
	 * the scale of the product.
	 */
	public static BigDecimal convertByPathRate(BigDecimal oriVal, ICvtContext ctx,Pair<String, Map<String, Pair<Long, String>>> path, String cvtCurrency,String account, String changeType, boolean isCurrentRate,Row row) {
		BigDecimal rate = ConvertUtil.getConvertPathRate(ctx, path, cvtCurrency, account, changeType, isCurrentRate);
		return oriVal.multiply(rate);
	}
	
	/**
	 * 获得路径汇率值
	 * @param ctx
	 * @param path
	 * @param cvtCurrency
	 * @param account
	 * @param changeType
	 * @param isCurrentRate
	 * @return
	 */
	public static BigDecimal getConvertPathRate(ICvtContext ctx,
			Pair<String, Map<String, Pair<Long, String>>> path,
			String cvtCurrency, String account, String changeType,
			boolean isCurrentRate) {
		Map<String, RateModel> cvtPathMap = getCvtPathMap(ctx);
		// path.p1 is a "!"-separated list of keys into path.p2, whose values are (org id, currency
		// number) pairs. Reversing the list makes the hops run from the last key to the first.
		// Example: "A!B!C" gives the hops C→B and B→A.
		List<String> cvtPath = Arrays.asList(path.p1.split("!"));
		Collections.reverse(cvtPath);
		List<RateModel> ratePathModels = new ArrayList<RateModel>(10);
		// A path of n keys has n-1 hops. A single-key path has no hops and yields the starting
		// rate of 1.
		for (int i =0,size =cvtPath.size()-1; i < size; i++) {
			String srcCurrencyNum = path.p2.get(cvtPath.get(i)).p2;
			String cvtCurrencyNum = path.p2.get(cvtPath.get(i+1)).p2;
			if(srcCurrencyNum.equals(cvtCurrencyNum)){//原币和目的币一样,不需要走取汇率流程
				continue;
			}
			// Each hop looks up its rate under the org id of the hop's source node.
			Long orgId = path.p2.get(cvtPath.get(i)).p1;
			// Rate models are cached per org id + source currency + target currency, with a suffix
			// for the previous period, in the context map, so repeated hops reuse one query; the key
			// has no separator, so different id/number combinations that concatenate to the same
			// text share an entry.
			ratePathModels.add(cvtPathMap.computeIfAbsent(orgId+srcCurrencyNum+cvtCurrencyNum+(isCurrentRate ? "" : "#pre"), 
					k-> {
						// The query receives the target currency before the source currency.
						return  ExchangeQueryService.queryExchangeByGiven(ctx, orgId,isCurrentRate, cvtCurrencyNum, srcCurrencyNum);
					}));
		}
		// Hop rates are combined in order. A multiply model multiplies the running factor; any
		// other model divides it at scale 15, HALF_UP. Example: a multiply hop with rate 2
		// followed by a divide hop with rate 4 gives 1 × 2 ÷ 4 = 0.5. getRate throws if any hop
		// has no usable rate, so no partial factor is returned.
		BigDecimal rate = new BigDecimal("1.000000");
		for (RateModel m : ratePathModels) {
			BigDecimal tmp = getRate(ctx, m, account, changeType, null);
			rate = m.isMultiply() ? rate.multiply(tmp) : rate.divide(tmp, 15,
					RoundingMode.HALF_UP);
		}
		return rate;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, RateModel> getCvtPathMap(ICvtContext ctx) {
		// The cache lives in the context under a fixed key and is created on first use. Every
		// later call with the same context shares it, for current and previous-period keys alike.
		Map<String, RateModel> cvtPathMap = (Map<String, RateModel>) ctx.get("Checking_CTX_CvtPathRate");
		if(cvtPathMap==null) {
			cvtPathMap = new HashMap<>(16);
			ctx.put("Checking_CTX_CvtPathRate", cvtPathMap);
		}
		return cvtPathMap;
	}
	
	@SuppressWarnings("unchecked")
	public static BigDecimal getRate(ICvtContext ctx, RateModel rm, String acctNum, String chgTypeNum, Map acctTypeAndChangeWayMap) {
		BigDecimal rate = null;
		ChangewayEnum cw = null;
		ExchangeEnum exc = null;
		String msg = null;
		
		if(ctx != null) {
			cw = ctx.getChangeWayOfChangeType(chgTypeNum);
			exc = ctx.getCvtExchangeOfAccount(acctNum);
		}else if(acctTypeAndChangeWayMap != null) {
			Object acctTypeMap = acctTypeAndChangeWayMap.get("Account");
			Object changeTypeMap = acctTypeAndChangeWayMap.get("ChangeType");
	        
			if(changeTypeMap instanceof Map && ((Map<String,Object>) changeTypeMap).get(chgTypeNum) instanceof ChangewayEnum ) {
				cw = (ChangewayEnum)((Map<String,Object>) changeTypeMap).get(chgTypeNum);
			}
					
			if(acctTypeMap instanceof Map && ((Map<String,Object>) acctTypeMap).get(acctNum) instanceof ExchangeEnum ) {
				exc = (ExchangeEnum)((Map<String,Object>) acctTypeMap).get(acctNum);
			}
		}
		if(exc!=null){
			msg = exc.getName();
		}
		
		// A BOP change type always uses the End change way, whatever the context or map gave.
		if("BOP".equals(chgTypeNum))
		{
			cw = ChangewayEnum.End;
		}
		
		// For TERMINAL, End, CREATE and THIS take the period-end rate, and EARLYYEARADJUST takes
		// the begin-of-year rate. Any other change way leaves rate null, which ends in the
		// missing-rate exception below.
		if(ExchangeEnum.TERMINAL == exc) {
			if((ChangewayEnum.End == cw || ChangewayEnum.CREATE == cw || ChangewayEnum.THIS == cw)) {
				rate = rm.getPeriodendRate();
			} else if(ChangewayEnum.EARLYYEARADJUST == cw) {
				rate = rm.getBeginyearRate();
				msg = ResManager.loadKDString("年初汇率","ConvertUtil_0","fi-bcm-business",new Object[0]);
			}
		} else if(ExchangeEnum.AVERAGE == exc) { 
			if(ChangewayEnum.End == cw || ChangewayEnum.CREATE == cw || ChangewayEnum.THIS == cw) {
				rate = rm.getAverageRate();
			} else if(ChangewayEnum.EARLYYEARADJUST == cw) {
				rate = rm.getBeginyearAvgRate();
				msg = ResManager.loadKDString("年初平均汇率","ConvertUtil_3","fi-bcm-business",new Object[0]);
			}
		} else if(ExchangeEnum.CUSTOM == exc) {
			// For CUSTOM, every change way other than EARLYYEARADJUST, including a null one, takes
			// the user-defined rate.
			if(ChangewayEnum.EARLYYEARADJUST == cw) {
				rate = rm.getBeginyearUfRate();
				msg = ResManager.loadKDString("年初自定义汇率","ConvertUtil_4","fi-bcm-business",new Object[0]);
			} else {
				rate = rm.getUserdefineRate();
			}
		} else if(ExchangeEnum.ONE == exc) {
			rate = ONE;
		} else if( exc != null && Objects.nonNull(rm.getRateByNumber(exc.name()))) {
			rate = rm.getRateByNumber(exc.name());
		} else if(exc != null){ 
			if(Objects.nonNull(rm.getRateByNumber(exc.name()))) {
				rate = rm.getRateByNumber(exc.name());
			} else {
				throw new CvtExchangeException(String.format(ResManager.loadKDString("取汇率时，遇到未支持科目[%1$s]设置的[%2$s]折算方式的折算。", "ConvertUtil_1", "fi-bcm-business", new Object[0]),acctNum,exc.getName()));
			}
		}
		
		// A missing or zero rate is refused here. A zero rate is therefore never returned as a
		// divisor to convert or getConvertPathRate.
		if(rate == null || rate.compareTo(BCMConstant.Zero) == 0) {
			throw new CvtExchangeException(String.format(ResManager.loadKDString("不存在%s，请先在汇率管理中维护对应汇率。", "ConvertUtil_2", "fi-bcm-business", new Object[0]),msg));
		}else {
			return rate;
		}
	}
	
	/**
	 * 取年初折算汇率
	 * @param ctx
	 * @param acctNum
	 * @return
	 */
	public static BigDecimal getBeginYearRate(ICvtContext ctx, String acctNum, String cvtCurrency) {
		RateModel rm = ctx.getRateModel(cvtCurrency);
		BigDecimal rate = null;
		ExchangeEnum exc = ctx.getCvtExchangeOfAccount(acctNum);
		String msg = exc.getName();
		if(ExchangeEnum.TERMINAL == exc) {
			rate = rm.getBeginyearRate();
			msg = ResManager.loadKDString("年初汇率","ConvertUtil_0","fi-bcm-business",new Object[0]);
		} else if(ExchangeEnum.AVERAGE == exc) {
			rate = rm.getBeginyearAvgRate();
			msg = ResManager.loadKDString("年初平均汇率","ConvertUtil_3","fi-bcm-business",new Object[0]);
		} else if(ExchangeEnum.CUSTOM == exc) {
			rate = rm.getBeginyearUfRate();
			msg = ResManager.loadKDString("年初自定义汇率","ConvertUtil_4","fi-bcm-business",new Object[0]);
		} else if(ExchangeEnum.ONE == exc) {
			rate = ONE;
		} else {
			throw new CvtExchangeException(String.format(ResManager.loadKDString("取年初汇率时，遇到未支持科目[%1$s]设置的[%2$s]折算方式的折算。", "ConvertUtil_5", "fi-bcm-business", new Object[0]),acctNum,exc.getName()));
		}
		if(rate == null || rate.compareTo(BCMConstant.Zero) == 0) {
			throw new CvtExchangeException(String.format(ResManager.loadKDString("不存在%s，请先在汇率管理中维护对应汇率。", "ConvertUtil_2", "fi-bcm-business", new Object[0]),msg));
		}else {
			return rate;
		}
	}
	
	/**
	 * 取上期期末汇率
	 * @param ctx
	 * @param acctNum
	 * @return
	 */
	public static BigDecimal getPrePeriodEndPeriodRate(ICvtContext ctx, String acctNum, String cvtCurrency) {
		RateModel rm = ctx.getPreRateModel(cvtCurrency);
		BigDecimal rate = null;
		ExchangeEnum exc = ctx.getCvtExchangeOfAccount(acctNum);
		String msg = exc.getName();
		if(ExchangeEnum.TERMINAL == exc) {
			rate = rm.getPeriodendRate();
			msg = ResManager.loadKDString("上期期末汇率","ConvertUtil_6","fi-bcm-business",new Object[0]);
		} else if(ExchangeEnum.AVERAGE == exc) {
			rate = rm.getAverageRate();
			msg = ResManager.loadKDString("上期期末平均汇率","ConvertUtil_7","fi-bcm-business",new Object[0]);
		} else if(ExchangeEnum.CUSTOM == exc) {
			rate = rm.getUserdefineRate();
			msg = ResManager.loadKDString("上期期末自定义汇率","ConvertUtil_8","fi-bcm-business",new Object[0]);
		} else if(ExchangeEnum.ONE == exc) {
			rate = ONE;
		} else {
			throw new CvtExchangeException(String.format(ResManager.loadKDString("取上期期末汇率时，遇到未支持科目[%1$s]设置的[%2$s]折算方式的折算。", "ConvertUtil_9", "fi-bcm-business", new Object[0]),acctNum,exc.getName()));
		}
		if(rate == null || rate.compareTo(BCMConstant.Zero) == 0) {
			throw new CvtExchangeException(String.format(ResManager.loadKDString("不存在%s，请先在汇率管理中维护对应汇率。", "ConvertUtil_2", "fi-bcm-business", new Object[0]),msg));
		}else {
			return rate;
		}
	}
	
	/**
	 * Element-by-element copy into a new array of the same length; the strings themselves are
	 * shared.
	 */
	public static String [] copyArr(String[] src ){
		String[] copy = new String[src.length];
		System.arraycopy(src, 0, copy, 0, src.length);
		return copy;
	}
	
	/**
	 * null gives 0 and a String is parsed, which throws NumberFormatException if it is not
	 * numeric. Any other type is cast to Long, so an Integer throws ClassCastException.
	 */
	public static Long convertObjToLong(Object obj){
		if (obj == null) return 0L;
		if(obj instanceof String) return Long.valueOf((String)obj);
		return ((Long)obj);
	}

	/**
	 * The result is a set, so equal ids collapse. For example, "5" and "05" both become 5.
	 */
	public static Set<Long> convertListToLong(Collection<String> list){
		Set<Long> result = new HashSet<Long>(list.size());
		for(String s  :list){
			result.add(Long.valueOf(s));
		}
		return result;
	}
	
	public static Set<Long> convertObjsToLongs(Collection<Object> list){
		Set<Long> result = new HashSet<Long>(list.size());
		for(Object s  :list){
			result.add(convertObjToLong(s));
		}
		return result;
	}
	
	/**
	 * Elements that are null or whose text is empty are skipped before conversion. The others go
	 * through convertObjToLong.
	 */
	public static Set<Long> convertArrayToLong(Object[] array){
		Set<Long> result = new HashSet<Long>(array.length);
		for(Object s  :array){
			if(s != null && StringUtils.isNotEmpty(s.toString()))
				result.add(convertObjToLong(s));
		}
		return result;
	}
	
	public static Long convertStrToLong(String str){
		if (str == null) return 0L;
		return Long.valueOf(str);
	}

	/**
	 * Each element goes through convertObjToLong, so a null string becomes 0 instead of failing to
	 * parse.
	 */
	public static Set<Long> convertObjsToLongArray(Collection<String> list){
		Set<Long> result = new HashSet<Long>(list.size());
		for(Object s  :list){
			result.add(convertObjToLong(s));
		}
		return result;
	}
	
	/**
	 * String concatenation turns a null element into "null".
	 */
	public static Set<String> convertLongListToStringList(Object[] list){
		Set<String> result = new HashSet<String>(list.length);
		for(Object s  :list){
			result.add(""+s);
		}
		return result;
	}
	
	/**
	 * Each member number is resolved to its id through MemberReader, while the entity is compared
	 * as text with orgwithparent. Results are sorted newest first. Records after the first are
	 * deleted as a side effect, so at most one record remains for the combination. The method
	 * returns true only if the newest status equals FINISH; no record gives false.
	 */
	public static boolean isConvertFinish(String model, String scene, String year, String period, String entity, String currency, String process, String cvtCurrency){
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", MemberReader.findModelIdByNum(model));
		qf.add("scene", "=", MemberReader.findScenaMemberByNum(model, scene).getId());
		qf.add("year", "=", MemberReader.findFyMemberByNum(model, year).getId());
		qf.add("period", "=", MemberReader.findPeriodMemberByNum(model, period).getId());
		qf.add("currency", "=", MemberReader.findCurrencyMemberByNum(model, currency).getId());
		qf.add("process", "=", MemberReader.findProcessMemberByNum(model, process).getId());
		qf.add("orgwithparent", "=", entity);
		qf.add("cvtcurrency", "=", MemberReader.findCurrencyMemberByNum(model, cvtCurrency).getId());
		DynamicObjectCollection collections = QueryServiceHelper.query("bcm_convertstatus", "id,status", qf.toArray(),
				"modifytime desc");
		if(collections.size() > 0){
			DynamicObject status = collections.get(0);
			if(collections.size() > 1){// 清除重复数据
				int count = collections.size();
				Set<Long> deleteIds =new HashSet<Long>(count);
				// Starting at 1 keeps the newest record and deletes the rest.
				for (int i = 1; i < count; i++) {
					deleteIds.add(collections.get(i).getLong("id"));
				}
				QFilter qFilter = new QFilter("id", "in",deleteIds);
				DeleteServiceHelper.delete("bcm_convertstatus", qFilter.toArray());
			}
			return status.getInt("status") == ConvertStatusEnum.FINISH.getIndex();
		}
		return false;
	}
	
	
	/**
	 * Each row maps dimension keys to member numbers. First the rows are turned into a filter of
	 * member ids per dimension and loaded; the loaded records are then indexed by a rebuilt row
	 * map. With a target currency, matching records are set to FINISH and missing ones are created
	 * as FINISH. Without a target currency, matching records are only set to UPDATED and nothing
	 * is created. Rows whose currency equals the target currency are skipped in both cases.
	 */
	public static void updateConvertStatusBatch(String cube, Set<Map<String, String>> rows, String cvtCurrency){
		boolean isCvt = cvtCurrency != null;
		Map<String, Set<Long>> filters = new HashMap<String, Set<Long>>();
		Set<String> orgNumberSet = new HashSet<String>(16);// 用来过滤组织
		Iterator<Map<String, String>> defineKeyIt = rows.iterator();
		while(defineKeyIt.hasNext()){
			Map<String, String> row = defineKeyIt.next();
			Iterator<Entry<String, String>> it = row.entrySet().iterator();
			while(it.hasNext()){
				Entry<String, String> entry = it.next();
				// Ids are collected per dimension key. When the filter is built, the scene
				// dimension maps to the field "scene", the entity dimension is skipped, and any
				// other key is used unchanged as the field name.
				Set<Long> members = filters.computeIfAbsent(entry.getKey(),k->{return new HashSet<Long>();});
				IDNumberTreeNode node = MemberReader.findMemberByNumber(cube,entry.getKey(), entry.getValue());
				members.add(node.getId());
				
				if(PresetConstant.ENTITY_DIM.equals(entry.getKey())) {
					orgNumberSet.add(entry.getValue());
				}
			}
		}
		Long modelId = MemberReader.findModelIdByNum(cube);
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", modelId);
		// With no entity values in the rows, the query is not narrowed by organisation.
		if (!orgNumberSet.isEmpty()) {
			qf.add("orgwithparent", "in", orgNumberSet);
		}
		Iterator<Entry<String, Set<Long>>> it1 = filters.entrySet().iterator();
		while(it1.hasNext()){
			Entry<String, Set<Long>> entry = it1.next();
			String field = entry.getKey();
			if(PresetConstant.SCENE_DIM.equals(field)){
				field = "scene";
			}else if(PresetConstant.ENTITY_DIM.equals(field)){
				continue;
			}
			if(!entry.getValue().isEmpty()){
				qf.add(field, "in", entry.getValue());
			}
		}
		
		// A null cvtCurrency leaves the target currency unfiltered, so records for every target
		// currency of the matched combinations are loaded and marked UPDATED.
		if(isCvt){
			qf.add("cvtcurrency", "=", MemberReader.findCurrencyMemberByNum(cube, cvtCurrency).getId());
		}
		List<DynamicObject> listToUpdate = new ArrayList<DynamicObject>(10);
		List<DynamicObject> listToAdd = new ArrayList<DynamicObject>(10);
		DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_convertstatus", "scene.id, scene.number, year.id, year.number, period.id, period.number, entity.id, entity.number, currency.id, currency.number, process.id, process.number, cvtcurrency.id, cvtcurrency.number, status, modifier, modifytime", qf.toArray());
		// The key is the whole row map, compared by map equality. An incoming row matches only if
		// it has exactly the six keys built below, with the same numbers. Several records, for
		// example for different target currencies, can share one key.
		Multimap<Map<String, String>,DynamicObject> existMap = HashMultimap.create(); 
		for(DynamicObject dyn : dos){
			Map<String, String> row = new HashMap<String, String>();
			row.put(PresetConstant.SCENE_DIM, dyn.getString("scene.number"));
			row.put(PresetConstant.FY_DIM, dyn.getString("year.number"));
			row.put(PresetConstant.PERIOD_DIM, dyn.getString("period.number"));
			String entityNumber ;
			// For the ADJ process, an entity number without "_" is prefixed with its parent's
			// number. Example: entity E1 under parent P becomes P_E1, so the key can equal the
			// entity text of the incoming rows.
			if ("ADJ".equals(dyn.getString("process.number"))) {
				if (!(entityNumber = dyn.getString("entity.number")).contains("_")) {
					IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(cube, dyn.getLong("entity.id"));
					String number = entityMemberById.getParent().getNumber();
				entityNumber = number + "_" + entityNumber;

				} else {
					entityNumber = dyn.getString("entity.number");

				}
			} else {
				entityNumber = dyn.getString("entity.number");

			}
			row.put(PresetConstant.ENTITY_DIM, entityNumber);
			row.put(PresetConstant.CURRENCY_DIM, dyn.getString("currency.number"));
			row.put(PresetConstant.PROCESS_DIM, dyn.getString("process.number"));
			existMap.put(row, dyn);
		}
		if(isCvt){// 需要新增数据
			for(Map<String, String> row : rows){
				if(Objects.equals(row.get(PresetConstant.CURRENCY_DIM),cvtCurrency)){//币种==目的币时,不处理状态
					continue;
				}
				Collection<DynamicObject> existDyn = existMap.get(row);
				// HashMultimap.get returns an empty collection rather than null for unknown keys,
				// so the isEmpty test is the case that creates a record.
				if(existDyn == null || existDyn.isEmpty()){
					DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bcm_convertstatus");
					// orgwithparent is set to the row's entity text, the same value
					// isConvertFinish filters on.
					info.set("id", GlobalIdUtil.genGlobalLongId());
					info.set("model", modelId);
					info.set("scene", MemberReader.findScenaMemberByNum(cube,row.get(PresetConstant.SCENE_DIM)).getId());
					info.set("year", MemberReader.findFyMemberByNum(cube, row.get(PresetConstant.FY_DIM)).getId());
					info.set("period", MemberReader.findPeriodMemberByNum(cube,row.get(PresetConstant.PERIOD_DIM)).getId());
					info.set("currency", MemberReader.findCurrencyMemberByNum(cube,row.get(PresetConstant.CURRENCY_DIM)).getId());
					info.set("cvtcurrency", MemberReader.findCurrencyMemberByNum(cube,cvtCurrency).getId());
					info.set("entity", MemberReader.findEntityMemberByNum(cube,row.get(PresetConstant.ENTITY_DIM)).getId());
					info.set("process", MemberReader.findProcessMemberByNum(cube,row.get(PresetConstant.PROCESS_DIM)).getId());
					String orgwithParent = row.get(PresetConstant.ENTITY_DIM);
					info.set("orgwithparent", orgwithParent);
					info.set("status", ConvertStatusEnum.FINISH.getIndex());
					info.set("modifier", RequestContext.get().getUserId());
					info.set("modifytime", TimeServiceHelper.now());
					listToAdd.add(info);
				}else{// 需要更新
					for (DynamicObject dynamicObject : existDyn) {
						dynamicObject.set("status", ConvertStatusEnum.FINISH.getIndex());
						dynamicObject.set("modifier", RequestContext.get().getUserId());
						dynamicObject.set("modifytime", TimeServiceHelper.now());
						listToUpdate.add(dynamicObject);
					}
				}
			}
		}else{// 更新
			for(Map<String, String> row : rows){
				if(Objects.equals(row.get(PresetConstant.CURRENCY_DIM),cvtCurrency)){//币种==目的币时,不处理状态
					continue;
				}
				Collection<DynamicObject> existDyn = existMap.get(row);
				// Every record stored under the row is marked UPDATED; unmatched rows add nothing.
				if(existDyn != null)
				for (DynamicObject dynamicObject : existDyn) {
					dynamicObject.set("status", ConvertStatusEnum.UPDATED.getIndex());
					dynamicObject.set("modifier", RequestContext.get().getUserId());
					dynamicObject.set("modifytime", TimeServiceHelper.now());
					listToUpdate.add(dynamicObject);
				}
			}
		}
		// Updates are written before new records are saved, and an empty list makes no call.
		if(listToUpdate.size() > 0){
			SaveServiceHelper.update(listToUpdate.toArray(new DynamicObject[0]));
		}
		if(listToAdd.size() > 0){
			SaveServiceHelper.save(listToAdd.toArray(new DynamicObject[0]));
		}
	}
	
	
	/**
	 * Looks up the organisation's exchange-rate table id for the model, scenario, year and period.
	 * The first entry of the current path gives the process number and the second gives the
	 * currency number, so the path needs at least two entries. The result is true only when both
	 * members exist and queryExchangeNoExist returns true for that table, process and currency.
	 */
	public static boolean checkFromReportAndNoExchange(ExecuteContext coverttxt) {
		Long modelId = LongUtil.toLong(coverttxt.getModel().id);
		Long entityId = LongUtil.toLong(coverttxt.getOrg().id);
		Long sceneId = LongUtil.toLong(coverttxt.getScenario().id);
		Long fyId = LongUtil.toLong(coverttxt.getFy().id);
		Long periodId = LongUtil.toLong(coverttxt.getPeriod().id);
		Map<String, Object> exchangeRate = ExchangeQueryService.queryOrgRate(modelId, entityId,
				sceneId, fyId, periodId);
		long orgRateId = (Long) exchangeRate.get("exchangerate");
		List<Pair<Long, String>> paths = coverttxt.getNowPaths();
		String modelNumber = coverttxt.getModel().getNumber();
		IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNumber, paths.get(0).p2);
		IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNumber, paths.get(1).p2);

		// 判断汇率档案是否存在
		return IDNumberTreeNode.NotFoundTreeNode != processNode
				&& IDNumberTreeNode.NotFoundTreeNode != currencyNode
				&& ExchangeQueryService.queryExchangeNoExist(modelId, sceneId, fyId, periodId, orgRateId,
						processNode.getId(), currencyNode.getId());
	}
}
