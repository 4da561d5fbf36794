/*
 * Rewrites an OLAP select so that dynamic-currency queries can be answered from stored data, and
 * then runs it. queryData first checks the query, then has packComInfo work on a copy of it. On
 * that copy, a LastPeriod filter gets its concrete year and period added. Entity and currency
 * members are swapped for, or widened with, the ones TransMemberUtil maps them to, and EIRpt
 * becomes IRpt. If the key layout is unchanged, the raw results are returned as they are.
 * Otherwise they are wrapped in DCResultsMap, which turns each key of the original query into a
 * key of the rewritten query at lookup time.
 */
package kd.fi.bcm.business.serviceHelper.dc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
* 判断查询条件是否有动态币与万元表
* 判断动态币与万元表是否可以交给协同处理 （全维度有且仅有一个聚合节点时再处理）
* 给出需要补充查询的维度
* 例如：查询 实体单位组 指标 区域 动态币，查询 实体单位组 指标 区域的结果，根据实体单位组->实体单位的映射关系来计算动态币与万数
*/
public class DCQueryHelper {
	public static final String ENTITY = DimTypesEnum.ENTITY.getNumber();
	public static final String PROCESS = DimTypesEnum.PROCESS.getNumber();
	public static final String CURRENCY = DimTypesEnum.CURRENCY.getNumber();
	
	/**
	 * Order matters here. Missing dimensions are appended to the rewritten query in list order,
	 * with VARDIMS before dcdims. DCResultsMap works out key positions from the same lists in the
	 * same order, so reordering either list breaks the key mapping.
	 */
	public static final List<String> dcdims = new ArrayList<>();
	public static final List<String> VARDIMS = new ArrayList<>();
	static {
		dcdims.add(ENTITY);
		dcdims.add(PROCESS);
		dcdims.add(CURRENCY);
		
		VARDIMS.add(PresetConstant.PERIOD_DIM);
		VARDIMS.add(PresetConstant.FY_DIM);
	}
	
	/**
	 * Looks only at the filters, for an exact match on the literal member LastPeriod in the Period
	 * filter.
	 */
	public static boolean hasLastPeriod(SelectCommandInfo queryInfo) {
		return queryInfo.getFilter().stream().anyMatch(f -> PresetConstant.PERIOD_DIM.equals(f.getName()) 
				&& f.getValues().stream().anyMatch(e -> "LastPeriod".equals(e)));
	}

	/**
	 * 查询，
	 * @param queryInfo 查询语句
	 * @param cubeCatalog 模型编码
	 * @param mainOrgId 主组织主键
	 * @param periodSupplier 期间信息提供
	 * @return 查询结果
	 */
	public static Map<String, Object> queryData(SelectCommandInfo queryInfo,
											String cubeCatalog,
											long mainOrgId,
											IRelaMembSupplier<String, String> periodSupplier) {
		// Every filter dimension outside the row/column list must hold exactly one member, because
		// DCResultsMap fills the missing key positions with that single value.
		if(!checkCanTrans(queryInfo)) {
			throw new KDBizException(ResManager.loadKDString("请检查行列维设置，当前场景查询兼容错误。", "DCQueryHelper_1", "fi-bcm-business", new Object[0]));
		}

		// A null means entity, process or currency is a row/column dimension but one of their
		// three filters is absent; the caller then gets an empty map rather than an error.
		SelectCommandInfo newInfo = packComInfo(queryInfo, cubeCatalog, mainOrgId, periodSupplier);
		if(newInfo == null)
			return new HashMap<>();
		
		Map<String, Object> pakresults = OlapServiceHelper.queryData(newInfo, cubeCatalog);
		
		// With no LastPeriod filter and none of entity, process or currency in rows/columns, the
		// rewritten query keeps the original dimensions, so the raw keys already match the keys
		// the caller will use.
		if(!isECPInRC(queryInfo) && !hasLastPeriod(queryInfo)) {
			return pakresults;
		}

		// The original, unrewritten query is handed over so that get can translate each caller key
		// into a key of the rewritten query.
		DCResultsMap map = new DCResultsMap(queryInfo, cubeCatalog, periodSupplier);
		map.putAll(pakresults);
		
		// 解析查询结果
		return map;
	}
	
	/**
	 * 行列
	 */
	private static Map<String, Integer> getRCIndex(SelectCommandInfo queryInfo) {
		Map<String, Integer> changeIndex = new HashMap<>();
		int offset = 0;
		
		for(String dimName : dcdims) {
			int index = queryInfo.getDimensions().indexOf(dimName);
			if(index >= 0) {
				changeIndex.put(dimName, index);
			} else {
				changeIndex.put(dimName, queryInfo.getDimensions().size() + offset++);
			}
		}
		return changeIndex;
	}
	
	/**
	 * 查询语句行列维度中是否包含实体币别流程维度
	 */
	public static boolean isECPInRC(SelectCommandInfo queryInfo) {
		// The list is copied before retainAll so that the query's own dimension list is left
		// unchanged.
		List<String> li = new ArrayList<>(queryInfo.getDimensions());
		li.retainAll(dcdims);
		
		return li.size() > 0;
	}
	
	/**
	 * 填充查询维度、关联维度，币别的维度成员
	 * 关联维度列表
	 * 币别维度成员列表
	 * 组织维度成员列表
	 */
	private static SelectCommandInfo packComInfo(SelectCommandInfo queryInfo, String cubeCatalog, long mainOrgId,
			IRelaMembSupplier<String, String> periodSupplier) {
		SelectCommandInfo qicopy = copyInfo(queryInfo);
		
		Map<String, List<String>> fs = new HashMap<>();
		// fs is built from the copy, which leaves the caller's query with its original filters for
		// DCResultsMap.
		qicopy.getFilter().forEach(f -> fs.put(f.getName(), f.getValues()));
		// 处理上期数
		if(hasLastPeriod(qicopy)) {
			packLastPeriondInfo(qicopy, fs, periodSupplier);
		}
		// 动态币与万数
		if (isECPInRC(qicopy)) {
			qicopy = packInRCInfo(qicopy, cubeCatalog, fs);
		} else {
			// None of entity, process or currency is in rows/columns, so their filters are
			// collapsed to the single members mapped from the main organization.
			packNotInRCInfo(qicopy, cubeCatalog, mainOrgId, fs);
		}

		return qicopy;
	}
	
	private static void packLastPeriondInfo(SelectCommandInfo queryInfo, Map<String, List<String>> fs,
			IRelaMembSupplier<String, String> periodSupplier) {
		List<String> fys = fs.get(PresetConstant.FY_DIM);
		List<String> periods = fs.get(PresetConstant.PERIOD_DIM);
		
		// Nothing is rewritten unless both the FY filter and the Period filter exist.
		if(fys == null || periods == null) {
			return;
		}
		
		// Period and FY become row/column dimensions, so the result keys carry the concrete year
		// and period that DCResultsMap.get looks for.
		VARDIMS.forEach(dim -> {
			if(!queryInfo.getDimensions().contains(dim))
				queryInfo.addDims(dim);
		});

		// The sets keep the original members, LastPeriod included, and drop duplicates when
		// several years resolve to the same target.
		Set<String> newFys = new HashSet<>(fys);
		Set<String> newPeriods = new HashSet<>(periods);
		
		periods.forEach(e -> {
			if("LastPeriod".equals(e)) {
				// 取出上期数对应的年/期，在原本的基础上添加即可，不需要变维
				fys.forEach(year -> {
					// LastYear is not resolved here; DCResultsMap.get returns null for
					// LastYear.
					if(!"LastYear".equals(year)) {
						String[] yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(
								periodSupplier.getModelNumber(), periodSupplier.getCurrentScenario(),
								periodSupplier.getCurrentPeriod(), year, e);
						
						// 换算出具体期间时才补充
						if(StringUtils.isNotEmpty(yearAndPeriod[1]) && !"LastPeriod".equals(yearAndPeriod[1])) {
							newPeriods.add(yearAndPeriod[1]);
							
							if(StringUtils.isNotEmpty(yearAndPeriod[0])) {
								newFys.add(yearAndPeriod[0]);
							}
						}
					}
					
				});
			}
		});
		
		// Writes the widened year and period sets back into the copy's filter lists in place.
		queryInfo.getFilter().forEach(f -> {
			if(PresetConstant.FY_DIM.equals(f.getName())) {
				f.getValues().clear();
				f.getValues().addAll(newFys);
			}else if(PresetConstant.PERIOD_DIM.equals(f.getName())) {
				f.getValues().clear();
				f.getValues().addAll(newPeriods);
			}
		});
	}
	
	/**
	 * Builds new lists for measures, dimensions and filter values, so the rewrites below leave the
	 * caller's query in its original form, which DCResultsMap still needs.
	 */
	private static SelectCommandInfo copyInfo(SelectCommandInfo queryInfo) {
		SelectCommandInfo qicopy = new SelectCommandInfo();
		qicopy.setMeasures(new ArrayList<>(queryInfo.getMeasures()));
		qicopy.setTop(queryInfo.getTop());
		qicopy.setDimensions(new ArrayList<>(queryInfo.getDimensions()));
		
		queryInfo.getFilter().forEach(f -> qicopy.addFilter(f.getName(), f.getValues().toArray(new String[0])));
		
		qicopy.setExcludeDynamicCalcResult(queryInfo.getExcludeDynamicCalcResult());
		qicopy.setIncludeDynamicMemberWhenNullFilter(queryInfo.getIncludeDynamicMemberWhenNullFilter());
		
		return qicopy;
	}
	

	/**
	 * 包含万元表|动态币情况下，返回所有可能的维度值情况下的组合
	 */
	private static SelectCommandInfo packInRCInfo(SelectCommandInfo queryInfo, String cubeCatalog,
			Map<String, List<String>> fs) {
		List<String> orgs = fs.get(ENTITY);
		List<String> bps = fs.get(PROCESS);
		List<String> curs = fs.get(CURRENCY);
		
		// 当前查询不是三个维度同时查询，不处理
		if(orgs == null || bps == null || curs == null) {
			return null;
		}

		// Example: entity {G}, process {EIRpt}, currency {CNY}, where G maps to (E1, C1). The
		// filters become entity {G, E1} and currency {CNY, C1}, so one query fetches every mapped
		// member.
		Set<String> neworgs = new HashSet<>(orgs);
		Set<String> newcurs = new HashSet<>(curs);
		
		for(String cur : curs) {
			for(String org : orgs) {
				for(String bp : bps) {
					IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(cubeCatalog, ENTITY, org);
					// An entity whose number is not found (id -1) keeps only its original member.
					if (numberTreeNode.getId().longValue() == -1) {
						continue;
					}
					Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(cubeCatalog,
							numberTreeNode.getId().longValue(), bp, cur, 0L, 0L);
					neworgs.add(p.p1);
					newcurs.add(p.p2);
				}
			}
		}
		
		queryInfo.getFilter().forEach(f -> {
			if(f.getName().equals(DCQueryHelper.CURRENCY)) {
				f.getValues().clear();
				f.getValues().addAll(newcurs);
			} else if(f.getName().equals(DCQueryHelper.ENTITY)) {
				f.getValues().clear();
				f.getValues().addAll(neworgs);
			} else if(f.getName().equals(DCQueryHelper.PROCESS)) {
				// EIRpt is replaced by IRpt in the query; DCResultsMap.get applies the same swap
				// to each key.
				if(f.getValues().contains("EIRpt")) {
					f.getValues().remove("EIRpt");
					f.getValues().add("IRpt");
				}
			}
		});
		
		// All three dimensions become row/column dimensions, so each result key names the mapped
		// entity, process and currency.
		for(String dim : dcdims) {
			if(!queryInfo.getDimensions().contains(dim))
				queryInfo.addDims(dim);
		}
		
		return queryInfo;
	}

	
	/**
	 * 不包含万元表|动态币情况下，由于不存在变维的情况下，将单位组-》单位做关系映射对应
	 */
	private static void packNotInRCInfo(SelectCommandInfo queryInfo, String cubeCatalog, long mainOrgId, Map<String, List<String>> fs) {
		// checkCanTrans has already required these non-row/column filters to hold exactly one
		// member, so the first value is the only one.
		String bp = fs.get(PROCESS).get(0);
		String cur = fs.get(CURRENCY).get(0);	
		
		Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(cubeCatalog, mainOrgId, bp, cur, 0L, 0L);
								
		queryInfo.getFilter().forEach(f -> {
			if(f.getName().equals(DCQueryHelper.CURRENCY)) {
				f.getValues().clear();
				f.getValues().add(p.p2);
			} else if(f.getName().equals(DCQueryHelper.ENTITY)) {
				f.getValues().clear();
				f.getValues().add(p.p1);
			} else if (f.getName().equals(DCQueryHelper.PROCESS)) {
				if (f.getValues().contains("EIRpt")) {
					f.getValues().remove("EIRpt");
					f.getValues().add("IRpt");
				}
			}
		});
	}
	
	/**
	 * 行列维以外的过滤维度只能有一个成员
	 */
	private static boolean checkCanTrans(SelectCommandInfo queryInfo) {
		return !queryInfo.getFilter().stream().anyMatch(f -> {
			// A filter dimension that is also a row/column dimension may hold any number of
			// members.
			return !queryInfo.getDimensions().contains(f.getName()) && f.getValues().size() != 1;
		});
	}
	
	/**
	 * 交叉表视图、页签是否已变维：
	 * 页签与视图维度中未同时包含实体、流程、币别时视为已变维
	 */
	public static boolean isECPInRC(SpreadManager sm) {
		List<String> pageAndViewDim = new ArrayList<>();
		sm.getFilter().getPageDomain().getDimensions().forEach(p -> pageAndViewDim.add(p.getNumber()));
		sm.getFilter().getViewPointDomain().getDimensions().forEach(v -> pageAndViewDim.add(v.getNumber()));
		pageAndViewDim.retainAll(dcdims);
		
		return pageAndViewDim.size() != 3;
	}
}
