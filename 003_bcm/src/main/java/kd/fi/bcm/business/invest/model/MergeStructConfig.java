/*
 * Decides whether a consolidation organisation member takes part in the merge-structure
 * calculation for a model, scenario, year and period. It looks up the pair of parent number and
 * member number in the setting that InvestServiceHelper returns. It also passes through the
 * model's investment change-type setting. Callers reach it through get(), one instance per thread,
 * and the class keeps no fields of its own.
 */
package kd.fi.bcm.business.invest.model;

import java.util.Map;

import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class MergeStructConfig {
	/**
	 * withInitial creates an instance the first time a thread calls get, and that thread gets the
	 * same instance afterwards.
	 */
	private static final ThreadLocal<MergeStructConfig> current = ThreadLocal.withInitial(MergeStructConfig::new);

	public static MergeStructConfig get() {
		return current.get();
	}


	/**
	 * @param memId    合并组织成员id
	 */
	public boolean isPartakeMerge(Long modelId, Long sceneId, Long fyId, Long periodId, long memId) {
		// The member's parent number and its own number form the lookup key, so the member needs a
		// parent node.
		IDNumberTreeNode mNode = MemberReader.findEntityMemberById(modelId, memId);
		return this.isPartakeMerge(modelId, sceneId, fyId, periodId, mNode.getParent().getNumber(), mNode.getNumber());
	}

	/**
	 * @param pNum     合并组织上级编码
	 * @param mNum     合并组织编码
	 */
	public boolean isPartakeMerge(Long modelId, Long sceneId, Long fyId, Long periodId, String pNum, String mNum) {
		// Pairs with no setting count as taking part, because the default passed is TRUE.
		return isPartakeMerge(modelId, sceneId, fyId, periodId, pNum, mNum, Boolean.TRUE);
	}

	/**
	 * @param pNum     合并组织上级编码
	 * @param mNum     合并组织编码
	 * @return 未设置时返回defaultvalue
	 */
	public Boolean isPartakeMerge(Long modelId, Long sceneId, Long fyId, Long periodId, String pNum, String mNum, Boolean defaultvalue) {
		Boolean isMergeStruct = InvestServiceHelper.getMergeStructInfoSetting(modelId, sceneId, fyId, periodId).get(pNum, mNum); // 该成员是否参与合并结构计算
		// Only a missing entry falls back to defaultvalue, which may itself be null; an explicit
		// false is returned as it is.
		return isMergeStruct == null ? defaultvalue : isMergeStruct;
	}

	public Map<String, String> getInvChangetypeSetting (Long modelId) {
		return InvestServiceHelper.getInvChangetypeSetting(modelId);
	}
}
