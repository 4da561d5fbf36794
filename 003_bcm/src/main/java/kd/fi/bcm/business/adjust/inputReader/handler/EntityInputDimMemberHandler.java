/*
 * Resolves Entity input limited to the orgs valid in the context. initInputHandler takes either
 * all entity members or the consolidation scheme's orgs inside the merge node's subtree, keeps the
 * ones returned by the effective-version filter, and fills dimNodeTable with their effective
 * names. shareOrgNodeMap maps each number to every member id carrying it, because one org can sit
 * under several merge nodes, and the overridden number and name searches return all of those ids.
 * Entity input is always fuzzy-matched, and each built node carries parent number, conversion
 * currency, long number, own currency and effective name.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import com.google.common.collect.HashMultimap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang3.tuple.Pair;

/***
 * 实体维度录入处理，支持合并方案和合并节点
 */

public class EntityInputDimMemberHandler extends AbstractInputDimMemberHandler {

    private IDNumberTreeNode mergeNode;

    //缓存组织编码对应的多个成员id，同一组织可能在多个合并节点下存在
    private HashMultimap<String/*组织编码*/, Long> shareOrgNodeMap;

    /**
     * Maps member id to the name of its effective version; it is filled only in initInputHandler.
     */
    private final Map<Long, String> orgNameMap = new HashMap<>(64);

    public EntityInputDimMemberHandler(AdjustOperationContext ctx) {
        super(ctx, "Entity");
    }

    /**
     * 有合并方案或合并节点时，按合并方案查询组织，并限定在合并节点及其下级
     * 否则取全部实体成员
     * 再按生效的组织版本过滤并取其名称
     */
    @Override
    public void initInputHandler() {
        // Recreated on each call, so the number-to-ids index reflects only the latest load.
        shareOrgNodeMap = HashMultimap.create();
        boolean hasCslId = LongUtil.isvalidLong(getCtx().getCslId());
        boolean hasMergeId = getMergeNode() != null && IDNumberTreeNode.NotFoundTreeNode != getMergeNode();
        Map<Long, IDNumberTreeNode> orgNodesFromCache;
        if (!hasCslId && !hasMergeId) {
            //未指定合并方案和合并节点时取全部实体成员
            orgNodesFromCache = MemberReader.getAllNodeFromCache("bcm_entitymembertree", getCtx().getModelNum());
        } else {
            if (hasMergeId) {
                // The merge node's scheme id replaces the context's scheme id, which changes the
                // shared context for later readers.
                getCtx().setCslId((Long) getMergeNode().getProperty("cslscheme.id"));
            }
            CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", ctx.getModelId());
            param.setNeedSchemeFilter(true);
            param.setNeedSchemeModelFilter(true);
            param.setCslScheme(Pair.of(getCtx().getCslId(), ""));
            param.setSceneId(Long.toString(getCtx().getScenarioId()));
            param.setYearNum(getCtx().getFyNum());
            param.setPeriodId(Long.toString(getCtx().getPeriodId()));
            //指定合并节点时只保留该节点及其下级组织
            param.setFilterCondition(orgNode1 -> getMergeNode() == null || IDNumberTreeNode.NotFoundTreeNode == getMergeNode() || orgNode1 == getMergeNode() || orgNode1.getLongNumber().startsWith(getMergeNode().getLongNumber() + "!"));
            orgNodesFromCache = CslSchemeServiceHelper.getOrgNodesFromCache(param);
        }
        // Only when year, period and scenario ids are all non-zero is orgNameMap filled; otherwise
        // the loop below adds nothing, and text input finds no entities.
        if (ctx.getFyId() != 0 && ctx.getPeriodId() != 0 && ctx.getScenarioId() != 0) {
            FilterOrgStructParam structParam = new FilterOrgStructParam(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyNum(), ctx.getPeriodId());
            orgNameMap.putAll(EntityVersioningUtil.filterEffectiveOrgByMergeStruct(structParam, orgNodesFromCache.keySet()));
        }
        for (Map.Entry<Long, String> orgEntry : orgNameMap.entrySet()) {
            Long id = orgEntry.getKey();
            String name = orgEntry.getValue();
            IDNumberTreeNode orgNode = orgNodesFromCache.get(id);
            String number = orgNode.getNumber();
            // The table is keyed by trimmed number and effective name, so name matching uses the
            // versioned name.
            dimNodeTable.put(number.trim(), name.trim(), orgNode);
            //缓存编码对应的多个成员id
            shareOrgNodeMap.put(number.trim(), id);
        }
    }

    //实体维度始终走模糊查询
    @Override
    protected boolean isNeedFuzzyQuery() {
        return true;
    }

    @Override
    protected List<DimMemberNode> searchDimMemberByNum(String number) {
        // Skips number2IdMap and the company fallback; HashMultimap.get returns an empty set for
        // an unknown number, which gives an empty list.
        return shareOrgNodeMap.get(number.trim()).stream().map(this::searchDimMemberById).collect(Collectors.toList());
    }

    @Override
    protected List<DimMemberNode> searchDimMemberByName(String name) {
        Set<Long> memIdSet = name2IdMap.computeIfAbsent(name.trim(), key -> {
            Set<Long> tempMemIdSet = new HashSet<>(4);
            for (IDNumberTreeNode orgNode : dimNodeTable.column(name.trim()).values()) {
                // Each name match expands to every id sharing that org's number, so matching by
                // name returns every occurrence of the org.
                tempMemIdSet.addAll(shareOrgNodeMap.get(orgNode.getNumber()));
            }
            return tempMemIdSet;
        });
        return memIdSet.stream().map(this::searchDimMemberById).collect(Collectors.toList());
    }

    @Override
    protected void dealDimMemberNode(DimMemberNode node, IDNumberTreeNode memNode) {
        //折算币种：上级为根节点Entity时取自身币种，否则取上级币种
        if (memNode.getParent() != null) {
            node.addProperty("parentnumber", memNode.getParent().getNumber());
            node.addProperty("cvtcurrency", "Entity".equals(memNode.getParent().getNumber()) ? resolveOrgCurrency(memNode) : resolveOrgCurrency(memNode.getParent()));
        }
        node.addProperty("longnumber", memNode.getLongNumber());
        node.addProperty(DimTypesEnum.CURRENCY.getNumber(), resolveOrgCurrency(memNode));
        //设置生效版本的名称
        node.setName(orgNameMap.getOrDefault(memNode.getId(), memNode.getName()));
    }

    private String resolveOrgCurrency(IDNumberTreeNode memNode) {
        return memNode.getCurrency();
    }

    private IDNumberTreeNode getMergeNode() {
        // Loaded lazily from the context's "bcm_mergenode" id and reused on later calls once
        // found.
        if (mergeNode == null) {
            //按上下文中的合并节点id查询并缓存
            mergeNode = MemberReader.findEntityMemberById(getCtx().getModelNum(), (Long)getCtx().getProperty("bcm_mergenode"));
        }
        return mergeNode;
    }

}
