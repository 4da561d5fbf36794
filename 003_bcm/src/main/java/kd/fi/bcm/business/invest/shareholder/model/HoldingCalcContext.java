/*
 * Holds the in-memory state for a shareholding calculation in one model, scenario, year and
 * period. addShareRela records each holder-to-investee scale under a holder->investee key,
 * registers both companies' ids and links their ShareNode graph nodes, which are cached by number.
 * addUnitAndHolderRela registers the units whose holdings are analysed. Each UnitHolderRelaInfo
 * collects walk paths, direct children and reachable companies through its live getters, and
 * getAllWalkPath merges those paths once and caches the result. Further maps and sets hold outside
 * companies, holder-to-investee links and scheme-to-organisation numbers for callers to fill.
 */
package kd.fi.bcm.business.invest.shareholder.model;

import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.common.util.ToStringHelper;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * bean
 * 
 */
public class HoldingCalcContext extends AbstractContext {
	/**
	 * Separator joining holder and investee numbers in relaMap keys.
	 */
	public static final String Arrow_Flag = "->";

	/** 所有持股关系关系 **/
	private Map<String, BigDecimal> relaMap = new HashMap<>();

	/** 扩展的图结构 **/
	private Map<String, ShareNode> shareNodes = new HashMap<>();

	/** 单位的持有直属和非直属 **/
	private List<UnitHolderRelaInfo> holderList = new ArrayList<>();

	/** 持股单位编码对应的关系信息 **/
	private Map<String, UnitHolderRelaInfo> holdingNumMapRelaInfos = new HashMap<>();

	/** 外部单位集合 * */
	private Set<String> outSideCompSet = new HashSet<>();

	/** 包括实质和非实质的走路路径 * */
	private Set<WalkPath> allWalkPath;

	/** 持股map * */
	private Map<String, String> holdMapInvestee = new HashMap<>();

	/** 持股公司和id的映射 * */
	private Map<String, Long> holdCompNum2IdMap = new HashMap<>();

	/** 被投公司和id的映射 * */
	private Map<String, Long> invteeCompNum2IdMap = new HashMap<>();

	/**
	 * 方案对应的单位集合
	 */
	private HashMultimap<Long, String> scheme2OrgNums = HashMultimap.create();

	/** 管理单元编码 **/
	private String orgUnitNumber;

	public HoldingCalcContext(long modelId, long scenarioId, long fyId, long periodId) {
		super(modelId, scenarioId, fyId, periodId);

	}

	/**
	 * Returns the live map; keys come from sugerKey, and each value is the scale last added for
	 * that pair.
	 */
	public Map<String, BigDecimal> getRelaMap() {
		return this.relaMap;
	}

	/**
	 * 创建节点或者直接获取缓存的节点
	 * 
	 * @param id
	 * @param number
	 * @return
	 */
	public ShareNode getOrCreateShareNode(long id, String number) {
		// Nodes are cached by number only; a later call with the same number but another id
		// returns the first node, with its first id.
		return this.shareNodes.computeIfAbsent(number, key -> new ShareNode(id, number));
	}

	public Map<String, ShareNode> getShareNodes() {
		return this.shareNodes;
	}

	public void addShareRela(String holdNumber, long hId, String invNumber, long invId, BigDecimal scale,
			boolean isOut) {
		// 放进出关系
		relaMap.put(sugerKey(holdNumber, invNumber), scale);
		// A repeated holder or investee number overwrites its stored id with the latest one.
		holdCompNum2IdMap.put(holdNumber, hId);
		invteeCompNum2IdMap.put(invNumber, invId);

		ShareNode holdNode = this.getOrCreateShareNode(hId, holdNumber);
		// The holder's out flag is set on every call, so the last relation added for a holder
		// decides it; investee nodes keep theirs.
		holdNode.setOut(isOut);
		ShareNode InvteeNode = this.getOrCreateShareNode(invId, invNumber);
		// Links both directions: the investee gains this holder and the holder gains the investee.
		holdNode.addInvestee(InvteeNode);
	}

	/**
	 * 单位和持股单位
	 * 
	 * @param unitNum
	 * @param holderNumber
	 */
	public UnitHolderRelaInfo addUnitAndHolderRela(long id, String unitNum, String holderNumber) {
		UnitHolderRelaInfo relaInfo = new UnitHolderRelaInfo(id, unitNum, holderNumber);
		// Holders not seen in addShareRela get their id looked up in bcm_icmembertree for this
		// model; if no member matches, no id is stored.
		if (!holdCompNum2IdMap.containsKey(holderNumber)) {// 如果没加载这个单位请加载
			DynamicObject dyna = MemberServiceHelper.getBaseMember("bcm_icmembertree", "id",
					new QFilter("number", "=", holderNumber).and("model", "=", this.getModelId()));
			if (dyna != null) {
				holdCompNum2IdMap.put(holderNumber, dyna.getLong("id"));
			}

		}
		// The list keeps every call, while the map keeps only the last info per holder number.
		holderList.add(relaInfo);
		holdingNumMapRelaInfos.put(holderNumber, relaInfo);
		return relaInfo;
	}

	public List<UnitHolderRelaInfo> getHolderList() {
		return holderList;
	}

	public Set<String> getOutSideCompSet() {
		return outSideCompSet;
	}

	public void setOutSideCompSet(Set<String> outSideCompSet) {
		this.outSideCompSet = outSideCompSet;
	}

	public Map<String, String> getHoldMapInvestee() {
		return holdMapInvestee;
	}

	public Map<String, Long> getHoldCompNum2IdMap() {
		return holdCompNum2IdMap;
	}

	public Map<String, Long> getInvteeCompNum2IdMap() {
		return invteeCompNum2IdMap;
	}

	/***
	 * 获取所有的走路径 包含实质和非实质的持股关系
	 * 
	 * @return
	 */
	public Set<WalkPath> getAllWalkPath() {
		// Built on the first call and cached; paths or holders added afterwards are not reflected.
		// WalkPath equality uses only the path text, so the same path from two holders appears
		// once, and later duplicates are dropped.
		if (allWalkPath == null) {
			allWalkPath = new HashSet<>();
			getHolderList().forEach(e -> allWalkPath.addAll(e.walkPath));
		}
		return allWalkPath;
	}

	/***
	 * 拼Key
	 * 
	 * @param k1 拼第一个Key
	 * @param k2 拼第二个Key
	 * @return 拼符合条件的Key
	 */
	public String sugerKey(String k1, String k2) {
		// Example: A and B give A->B.
		return k1 + HoldingCalcContext.Arrow_Flag + k2;
	}

	/**
	 * Per-unit result of the shareholding walk: the unit, the holder it is analysed for, and
	 * collections that callers fill through the live getters.
	 */
	public static class UnitHolderRelaInfo {
		/** 单位 **/
		private long unitId;

		private String unitNum;
		
		private String unitLongNum;

		/** 持股单位 **/
		private String holderNumber;

		/**
		 * <pre>
		 * 走路径
		 *  xxx->xxx->... 路径拼接起来
		 * <pre>
		 */
		private Set<WalkPath> walkPath = new LinkedHashSet<>();

		/** 直接持有的下级  **/
		private Set<String> directChildren = new HashSet<>();

		/** 连上中间有出表的直接持有的下级  **/
		private Set<String> realDirectChildren = new HashSet<>();
		
		/** 缓存的路径 **/
		private Set<String> cachePath = new HashSet<>();
		
		/** 持有的所有公司 **/
		private Map<String, Long> allCompanyNum2IdMap = new HashMap<>();
		
		private Map<String, String> allCompanyNum2LongMap = new HashMap<>();

		/**
		 * Zero until setCslscheme is called.
		 */
		private long cslscheme = 0L;

		public long getCslscheme() {
			return cslscheme;
		}

		public void setCslscheme(long cslscheme) {
			this.cslscheme = cslscheme;
		}


		public long getUnitId() {
			return unitId;
		}

		public void setUnitNum(String unitNum) {
			this.unitNum = unitNum;
		}
		public String getUnitNum() {
			return unitNum;
		}
		  
		public String getUnitLongNum() {
			return unitLongNum;
		}

		public void setUnitLongNum(String unitLongNum) {
			this.unitLongNum = unitLongNum;
		}

		public String getHolderNumber() {
			return holderNumber;
		}


		public Set<WalkPath> getWalkPath() {
			return walkPath;
		}

		public Set<String> getDirectChildren() {
			return directChildren;
		}

		public Set<String> getRealDirectChildren() {
			return realDirectChildren;
		}
		public Set<String> getCachePath() {
			return cachePath;
		}

		public UnitHolderRelaInfo(long unitId, String unitNum, String holderNumber) {
			super();
			this.holderNumber = holderNumber;
			this.unitNum = unitNum;
			this.unitId = unitId;
		}

		/**
		 * A path text already present is ignored, so the earlier scale and cycle flag stay;
		 * insertion order is kept.
		 */
		public void addWalkPath(String path, BigDecimal scale, boolean isCyclePath) {
			walkPath.add(new WalkPath(path, scale, isCyclePath));
		}

		@Override
		public String toString() {
			return ToStringHelper.deepToString(this);
		}

		public Map<String, Long> getAllCompanyNum2IdMap() {
			return allCompanyNum2IdMap;
		}

		public Map<String, String> getAllCompanyNum2LongMap() {
			return allCompanyNum2LongMap;
		}

		
	}

	public Map<String, UnitHolderRelaInfo> getHoldingNumMapRelaInfos() {
		return holdingNumMapRelaInfos;
	}

	/**
	 * One path through the holding graph with its scale; its identity is the path text alone.
	 */
	public static class WalkPath {
		private String path;
		private BigDecimal scale;

		/** 是否为循环持股路径 **/
		private boolean isCyclePath = false;

		public String getPath() {
			return path;
		}

		public BigDecimal getScale() {
			return scale;
		}

		public boolean isCyclePath() {
			return isCyclePath;
		}

		WalkPath(String path, BigDecimal scale, boolean isCyclePath) {
			super();
			this.path = path;
			this.scale = scale;
			this.isCyclePath = isCyclePath;
		}

		@Override
		public String toString() {
			return ToStringHelper.deepToString(this);
		}

		@Override
		public int hashCode() {
			// Hash and equality both use only path, so scale and the cycle flag do not tell two
			// paths apart.
			return new HashCodeBuilder().append(this.path).toHashCode();
		}

		@Override
		public boolean equals(Object other) {
			if (other == this) {
				return true;
			}
			if (!(other instanceof WalkPath)) {
				return false;
			}
			WalkPath o = (WalkPath) other;

			return this.path.equals(o.path);
		}

	}

	/**
	 * Live multimap holding a set of numbers per scheme id, so a number repeated under one scheme
	 * is kept once.
	 */
	public HashMultimap<Long, String> getScheme2OrgNums() {
		return scheme2OrgNums;
	}

	public void setScheme2OrgNums(HashMultimap<Long, String> scheme2OrgNums) {
		this.scheme2OrgNums = scheme2OrgNums;
	}

	public String getOrgUnitNumber() {
		return orgUnitNumber;
	}

	public void setOrgUnitNumber(String orgUnitNumber) {
		this.orgUnitNumber = orgUnitNumber;
	}

}
