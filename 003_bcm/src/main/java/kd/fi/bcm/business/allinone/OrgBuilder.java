/*
 * Builds OrgNode objects for one model, scenario, fiscal year and period, which are fixed when the
 * builder is created and reused in every lookup. genOrgNode reads an entity member from the member
 * cache and marks it with its merge-control skip flag and, for non-leaf members, its merge source.
 * extendDirectChildren fills in one level of children on demand, and extendAllChildren repeats
 * that down the tree. Each child list is read from the org service, filtered by the merge
 * structure of the year and period, and flagged like the root. A node's extend flag makes
 * expanding it a one-time step.
 */
package kd.fi.bcm.business.allinone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;

public class OrgBuilder {

    private final Long modelId;

    private final Long scenarioId;

    private final Long fyId;

    private final Long periodId;

    private OrgBuilder(Long modelId, Long scenarioId, Long fyId, Long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
    }

    /**
     * The yearId argument becomes fyId; there is no other way to construct a builder.
     */
    public static OrgBuilder build(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        return new OrgBuilder(modelId, scenarioId, yearId, periodId);
    }

    /**
     * generate OrgNode
     */
    public OrgNode genOrgNode(Long orgId) {
        // Parent id, number and currency are taken from the cached member here, so later flags
        // only add merge-control data.
        OrgNode org = convert2OrgNode(orgId);
        // set skip merge flag
        org.setSkipMerge(MergeControlHelper.isCancelMerge(modelId, scenarioId, fyId, periodId, orgId));
        // set merge source if unit
        if (!org.isLeaf()) {
            org.setMergeType(MergeControlHelper.getMergeSource(modelId, scenarioId, fyId, periodId, orgId));
        }
        return org;
    }

    /**
     * extend direct children (one-level children)
     */
    public void extendDirectChildren(OrgNode org) {
        if (org.hasExtend()) {
            return;
        }
        // A unit takes its children from its own id.
        if (!org.isLeaf()) {
            org.setChildren(getDirectChildren(org.getId()));
        }
        // A shared member is a leaf in its own position, so its children come from the base member
        // it points to; after filtering, the leaf flag is recomputed from what is left.
        if (org.isLeaf() && org.isShare()) {
            IDNumberTreeNode currOrg = MemberReader.findEntityMemberById(modelId, org.getId());
            if (!currOrg.getBaseTreeNode().getChildren().isEmpty()) {
                org.setChildren(getDirectChildren(currOrg.getBaseTreeNode().getId()));
            }
            // 被共享节点，如果下级所有节点都被过滤掉了，那么该节点其实也是叶子节点
            org.setLeaf(org.getChildren().isEmpty());
        }
        // Set only after the children are filled, so a repeated call, including one from
        // extendAllChildren over a partly expanded tree, returns at once without reloading.
        org.setExtend(true);
    }

    /**
     * extend all children (all-level children)
     */
    public void extendAllChildren(OrgNode org) {
        // Depth-first: each node is expanded before its children are visited, and recursion stops
        // at nodes that gain no children.
        extendDirectChildren(org);
        org.getChildren().forEach(this::extendAllChildren);
    }

    /**
     * convert org id to OrgNode
     */
    private OrgNode convert2OrgNode(Long orgId) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
        // A member with no parent, the tree root, gets null parent id, number and currency.
        Long parentId = org.getParent() == null ? null : org.getParent().getId();
        String parentNumber = org.getParent() == null ? null : org.getParent().getNumber();
        OrgNode orgNode = new OrgNode(org.getId(), org.getNumber(),
                org.isLeaf(),
                StorageTypeEnum.isShare(org.getStorageType()),
                (long) org.getLevel(),
                org.getCurrency(),
                org.getParent() == null ? null : org.getParent().getCurrency(),
                parentId,
                parentNumber
        );
        return orgNode;
    }

    private List<OrgNode> convert2OrgNode(List<Long> orgIds) {
        List<OrgNode> orgNodes = new ArrayList<>(10);
        for (Long orgId : orgIds) {
            OrgNode orgNode = convert2OrgNode(orgId);
            orgNodes.add(orgNode);
        }
        return orgNodes;
    }

    private List<OrgNode> getDirectChildren(Long pid) {
        // The filter parameter needs the fiscal year's number rather than its id, so it is looked
        // up through the model number.
        String yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), fyId).getNumber();
        DynamicObjectCollection orgs = OrgServiceHelper.getOrgChildren(modelId, pid);
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId,
                scenarioId, yearNum, periodId);
        // filter dbData by param
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgs);
        // filter by mergecontrol
        List<Long> orgIds = orgs.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // The merge-control map is keyed by org number, not id, for the children of this unit.
        Map<String, Boolean> mcMap = MergeControlHelper.getMergeMapByUnitOrg(modelId, scenarioId, fyId, periodId, pid);

        List<OrgNode> directChildren = new ArrayList<>(orgIds.size());
        List<OrgNode> orgNodes = convert2OrgNode(orgIds);
        for (OrgNode org : orgNodes) {
            // mark cancel merge org as skipped
            org.setSkipMerge(Boolean.FALSE.equals(mcMap.get(org.getNumber())));
            // set merge source if unit
            if (!org.isLeaf()) {
                // Each unit child costs one more merge-control lookup for its merge source.
                org.setMergeType(MergeControlHelper.getMergeSource(modelId, scenarioId, fyId, periodId, org.getId()));
            }
            directChildren.add(org);
        }
        return directChildren;
    }
}
