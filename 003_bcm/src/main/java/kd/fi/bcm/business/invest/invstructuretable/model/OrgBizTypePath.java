/*
 * Tracks same-control business changes of orgs, keeping one SameControlArrayStack per
 * consolidation scheme. Each accepted push adds the org's node to the newly added path when the
 * type is sameControlNewlyAdded, and to the disposal path otherwise. getCommonPathList then
 * compares the two paths.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;

public class OrgBizTypePath {

    private final InvStructureContext ctx;

    private final Map<Long, SameControlArrayStack> isOrgBizPairMap = new HashMap<>(5);

    private final OrgPathNode newlyAddOrgPathNode = new OrgPathNode();
    private final OrgPathNode disposalOrgPathNode = new OrgPathNode();

    public OrgBizTypePath(InvStructureContext ctx) {
        this.ctx = ctx;
    }


    /**
     * Returns an empty map unless both paths hold at least one org.
     */
    public Map<Long, List<IDNumberTreeNode>> getCommonPathList() {
        if (newlyAddOrgPathNode.isEmpty() || disposalOrgPathNode.isEmpty()) {
            return Collections.emptyMap();
        }
        return newlyAddOrgPathNode.getCommonPathList(disposalOrgPathNode);
    }

    public void addOrgBizTypeRecord(Long bizOrgId, String bizTypeStr, boolean isCurPeriod) {
        IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", bizOrgId);
        // Stacks are keyed by the org's consolidation scheme id, so a push under one scheme is
        // judged only against earlier records of that scheme.
        SameControlArrayStack controlStack = isOrgBizPairMap.computeIfAbsent(orgNode.getProperty("cslscheme.id"), key -> new SameControlArrayStack());
        if (controlStack.push(bizOrgId, bizTypeStr, isCurPeriod)) {
            if (OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue().equals(bizTypeStr)) {
                newlyAddOrgPathNode.mergeOrgNode(orgNode);
            } else {
                disposalOrgPathNode.mergeOrgNode(orgNode);
            }
        }
    }

}
