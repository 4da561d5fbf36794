/*
 * Carries the model, scenario, year and period of an investment structure calculation, together
 * with the merge org, share case and scheme ids that callers set. Change type models, the merge
 * org node and the period's date range are loaded on first use and kept on the instance. Org paths
 * are cached through the thread cache.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.PeriodUtils;

public class InvStructureContext extends AbstractContext {

	private Long cslschemeId;

	private Long mergeOrgId;

	private Long shareCaseId;

	private Date[] rangeDate;

	private IDNumberTreeNode mergeNode = null;

	/**
	 * When null, queryOrgPathNode accepts every entity member with a given number; otherwise it
	 * accepts only members whose id is in this set.
	 */
	private Set<Long> effectiveOrg;

	private Map<String, Object> properties = null;

	private Map<String, ChangeTypeModel> invChangetypeModel;

	public InvStructureContext(long modelId, long scenarioId, long fyId, long periodId) {
		super(modelId, scenarioId, fyId, periodId);
	}

	public Set<Long> getEffectiveOrg() {
		return effectiveOrg;
	}

	public void setEffectiveOrg(Set<Long> effectiveOrg) {
		this.effectiveOrg = effectiveOrg;
	}

	public ChangeTypeModel queryChangeTypeModel(String num) {
		return invChangetypeModel().get(num);
	}

	/**
	 * Loaded once per context from the model id; later calls return the same map.
	 */
	public Map<String, ChangeTypeModel> invChangetypeModel() {
		if (invChangetypeModel == null) {
			invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(getModelId());
		}
		return invChangetypeModel;
	}

	public Long getCslschemeId() {
		return cslschemeId;
	}

	public void setCslschemeId(Long cslschemeId) {
		this.cslschemeId = cslschemeId;
	}

	public Long getMergeOrgId() {
		return mergeOrgId;
	}

	public void setMergeOrgId(Long mergeOrgId) {
		this.mergeOrgId = mergeOrgId;
	}

	public Long getShareCaseId() {
		return shareCaseId;
	}

	public void setShareCaseId(Long shareCaseId) {
		this.shareCaseId = shareCaseId;
	}

	/**
	 * Resolved from mergeOrgId on the first call, so setMergeOrgId must come first. Later changes
	 * to the id are not picked up.
	 */
	public IDNumberTreeNode queryMergeOrg() {
		if (mergeNode == null) {
			mergeNode = MemberReader.findEntityMemberById(getModelNum(), getMergeOrgId());
		}
		return mergeNode;
	}

	public IDNumberTreeNode queryOrg(String orgNum) {
		return MemberReader.findEntityMemberByNum(getModelNum(), orgNum);
	}

	public void addProperty(String key, Object value) {
		if (properties == null) {
			properties = new HashMap<>(2);
		}
		properties.put(key, value);
	}

	/**
	 * Casts to the caller's type without a check, and returns null when no property was ever added
	 * or the key is absent.
	 */
	public <T> T getProperty(String key) {
		if (properties == null) {
			return null;
		}
		return (T) properties.get(key);
	}

	/**
	 * Cached per model id and number only, so effectiveOrg must be set before the first lookup of
	 * a number for its filter to apply in that cache scope. With no matching members the shared
	 * emptyOrgPathNode is returned; otherwise every member's path is merged into one node.
	 */
	public OrgPathNode queryOrgPathNode(String shareholder) {
		return BcmThreadCache.get("queryOrgPathNode", getModelId(), shareholder, () -> {
			List<IDNumberTreeNode> patchNodeList = MemberReader.findEntityMemberByPredicate(getModelNum(), shareholder, node -> effectiveOrg == null || effectiveOrg.contains(node.getId()));
			if (CollectionUtil.isEmpty(patchNodeList)) {
				return OrgPathNode.emptyOrgPathNode;
			}
			OrgPathNode pathNode = new OrgPathNode();
			patchNodeList.forEach(pathNode::mergeOrgNode);
			return pathNode;
		});
	}


	/**
	 * Computed once. Element 0 is the period's start date and element 1 its end date.
	 */
	private Date[] getRangeDate() {
		if (rangeDate == null) {
			rangeDate = PeriodUtils.calcStartAndEndDate(getModelId(), getFyId(), getPeriodId());
		}
		return rangeDate;
	}

	public Date getStartDate() {
		return getRangeDate()[0];
	}

	public Date getEndDate() {
		return getRangeDate()[1];
	}

}
