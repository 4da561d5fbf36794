/*
 * Gathers shareholding records and organization business paths, pairs disposal and newly-added
 * same-control records through a SameControlArrayStack, and for each pair reports the merge node
 * numbers lying on both shareholders' common path and on the business paths. Records and paths are
 * added first; forEach then consumes the stack, so a second call finds nothing.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.CollectionUtil;

public class ShareRelaPair {

    private final InvStructureContext ctx;

    /**
     * Only records the stack accepted are stored here, so both ids of any popped pair resolve to a
     * record.
     */
    private final Map<Long, DynamicObject> recordMap = new HashMap<>(5);

    private final SameControlArrayStack shareRelaStack = new SameControlArrayStack();

    private final List<OrgBizTypePath> orgBizTypePairList = new ArrayList<>(1);

    public ShareRelaPair(InvStructureContext ctx) {
        this.ctx = ctx;
    }

    public void addShareRelaDy(DynamicObject shareRela, String bizType, boolean isCurPeriod) {
        Long shareRelaId = shareRela.getLong("id");
        if (shareRelaStack.push(shareRelaId, bizType, isCurPeriod)) {
            recordMap.put(shareRelaId, shareRela);
        }
    }

    public void addOrgBizTypePair(OrgBizTypePath orgBizTypePair) {
        if (orgBizTypePair == null) {
            return;
        }
        orgBizTypePairList.add(orgBizTypePair);
    }


    /**
     * 对每一对处置/新增同控记录，找出双方股东共同路径上层级最高的合并节点并回调
     */
    public void forEach(BiConsumer<Pair<DynamicObject, DynamicObject>, String> action) {
        if (shareRelaStack.isEmpty()) {
            return;
        }
        Set<String> mergeNumSet = new HashSet<>(3);
        Map<Long, List<IDNumberTreeNode>> commonPathMap = new HashMap<>(3);
        // With no business paths added this map stays empty, so the pairs are still drained but
        // the action is never called.
        for (OrgBizTypePath orgBizTypePair : orgBizTypePairList) {
            //按合并方案汇总所有组织业务路径的共同节点
            orgBizTypePair.getCommonPathList().forEach((cslId, commonPathList) -> commonPathMap.computeIfAbsent(cslId, a -> Lists.newArrayList()).addAll(commonPathList));
        }
        while (!shareRelaStack.isEmpty()) {
            Pair<Long, Long> sharePair = shareRelaStack.pop();
            DynamicObject disposalDy = recordMap.get(sharePair.p1);
            DynamicObject newlyAddDy = recordMap.get(sharePair.p2);
            OrgPathNode disposalOrgPathNode = ctx.queryOrgPathNode(disposalDy.getString("shareholder.number"));
            OrgPathNode newlyAddOrgPathNode = ctx.queryOrgPathNode(newlyAddDy.getString("shareholder.number"));
            // Each pair's common nodes are narrowed to those also on the business paths of the
            // same scheme, and schemes without business-path nodes are skipped; retainAll keeps
            // the level order that findHighLevel then receives.
            disposalOrgPathNode.getCommonPathList(newlyAddOrgPathNode).forEach((cslId, commonPathList) -> {
                List<IDNumberTreeNode> pathCslList = commonPathMap.get(cslId);
                if (!CollectionUtil.isEmpty(pathCslList)) {
                    commonPathList.retainAll(pathCslList);
                    for (IDNumberTreeNode mergeNode : InvDynamicStockRatioHelper.findHighLevel(commonPathList)) {
                        mergeNumSet.add(mergeNode.getNumber());
                    }
                }
            });
            Pair<DynamicObject, DynamicObject> shareDyPair = Pair.onePair(disposalDy, newlyAddDy);
            // The set drops numbers repeated across schemes, so the action runs once per distinct
            // merge number for this pair; it is cleared before the next pair.
            for (String mergeNum : mergeNumSet) {
                action.accept(shareDyPair, mergeNum);
            }
            mergeNumSet.clear();
        }

    }
}
