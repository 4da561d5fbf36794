/*
 * Sums amounts over a set of parent orgs. The dimension parameter is parsed once into a member
 * list, the entity member is replaced by each parent org in turn, and the joined key is looked up
 * in the result map. Amounts that are found are added up and recorded for the log text from
 * getAggScopeStr. The one-argument fillBack does nothing, and the key is the formula's toString
 * text.
 */
package kd.fi.bcm.business.formula.model;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.formula.calculate.GetJLEntryCalculate;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.util.InvestUtils;

/**
 * 股权取法人单体动态权益法投资汇兑差额
 *
 */
public class GetJLEntryFormula extends Formula {

	/**
	 * DIMENSIONFIELD is the key looked up in GetJLEntryCalculate.indexMap to find the dimension
	 * parameter.
	 */
	public static final String MERGEFIELD = "merge";
	public static final String MERGESCOPEFIELD = "mergescope";
	public static final String DIMENSIONFIELD = "dimensionMem";
	public static final String COMPUTETYPEFIELD = "computeType";
	
	/** 维度参数中实体维成员在keyList中的位置 */
	private int entityIndex = -1;
	/** 取数key构造：维度1|维度2|维度3... */
	private List<String> keyList;
	/** 用于记录聚合计算中公式取数的机构和取到的数，用于展示在聚合日志中 */
	private Map<String, BigDecimal> aggScopeData = new HashMap<>(16);

	/**
	 * 计算
	 * 
	 * @param result
	 * @param parentOrgScope
	 */
	public void fillBack(Map<String, Object> result, Set<String> parentOrgScope) {
		// An empty scope returns without setting a value.
		if (CollectionUtils.isEmpty(parentOrgScope)) {
			return;
		}
		// An org whose key has no amount adds zero and is not logged, so scope {P1, P2} with 10
		// found for P1 and nothing for P2 gives 10.
		setValue(parentOrgScope.stream().map(parentOrg -> getAmount(parentOrg, result)).reduce(BigDecimal.ZERO,
				BigDecimal::add));
	}

	private BigDecimal getAmount(String parentOrg, Map<String, Object> result) {
		String dimKeyStr = getKey(parentOrg);
		BigDecimal v = InvestUtils.convertToBigDecimal(result.get(dimKeyStr));
		if (v == null) {
			return BigDecimal.ZERO;
		}

		//公式聚合时，记录聚合中取数的范围和取到的数，用于展示在聚合日志中
		aggScopeData.put(dimKeyStr, v);
		return v;
	}

	/**
	 * 替换被测算方机构，获取key
	 * 
	 * @param parentOrg
	 *            父机构
	 * @return
	 */
	private String getKey(String parentOrg) {
		List<String> keyList = getKeyList();
		// Overwrites the entity slot of the cached list in place, so the list keeps the last org
		// used. The dimension parameter must contain an E member; otherwise entityIndex stays -1
		// and set throws.
		keyList.set(entityIndex, parentOrg);
		return Joiner.on("|").join(keyList);
	}

	/**
	 * 由维度参数构造取数key的成员列表，并记录实体维成员所在位置，便于后面替换被测算方机构
	 * 
	 * @return
	 */
	public List<String> getKeyList() {
		if (keyList == null) {
			keyList = new ArrayList<>(16);
			String[] strs = null;
			int i = 0;
			ParamItem item = getParamList().get(GetJLEntryCalculate.indexMap.get(DIMENSIONFIELD).intValue());
			// For example, "E(ORG1),A(1001)" gives the list [ORG1, 1001] with entityIndex 0, and
			// getKey("P01") then returns "P01|1001".
			for (String itemStr : item.toString().split(",")) {
				strs = splitDimAndMemb(itemStr);
				if ("E".equalsIgnoreCase(strs[0])) {
					entityIndex = i;
				}
				keyList.add(strs[1]);
				i++;
			}
		}
		return keyList;
	}

	public static String[] splitDimAndMemb(String param) {
		try {
			// Each run of "(" becomes a dot and each run of ")" is removed, so "A(1001)" splits
			// into [A, 1001]. On any failure the input is returned alone in a one-element array.
			return param.trim().replaceAll("\\(+", ".").replaceAll("\\)+", "").split("\\.");
		} catch (Throwable t) {
			return new String[] { param };
		}
	}

	@Override
	public String getName() {
		return "GETJLENTRY";
	}

	@Override
	public void fillBack(Map<String, Object> result) {
		/* we know do not need to override this method */
	}

	@Override
	public String getKey() {
		return this.toString();
	}

	public String getAggScopeStr(){
		return ResManager.loadKDString("公式聚合范围日志：", "GetJLEntryFormula_1", "fi-bcm-business", new Object[0])
				.concat(aggScopeData.toString());
	}
}
