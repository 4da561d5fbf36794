/*
 * Base for merge-flow executors that process orgs one hierarchy level at a time. doSubmit resolves
 * the org scope and groups it by level in ascending order. For each group it replaces sortOrg and
 * calls init, check and submit. Subclasses override those three; the defaults do nothing and
 * return empty results. The results of all groups are merged into one ResultBox, with each group's
 * save result followed by its check result.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.model.ResultBox;

public abstract class AbstractMergeFlowExecutor implements IMergeExecutor {
    protected MergeControlService mergeService = MergeControlService.getInstance();

    protected McContext ctx;
    /**
     * doSubmit replaces only sortOrg between groups. mcDataMap, taskMap, checkedList and
     * dealOrgNumber are never cleared here, so whatever a subclass puts in them carries into later
     * groups unless the subclass resets them.
     */
    protected Map<Long, MergeData> mcDataMap = new HashMap<>();
    protected List<DynamicObject> sortOrg = new ArrayList<>();
    protected Map<Long, DynamicObject> taskMap = new HashMap<>();
    protected List<DynamicObject> checkedList = new ArrayList<>();

    protected Set<String> dealOrgNumber = new HashSet<>();

    protected boolean OPEN_CM012 = false;
    protected Set<String> periodStatusOpenOrgNumbers = new HashSet<>();

    @Override
    public ResultBox doSubmit(McContext mcContext) {
        ctx = mcContext;
        ResultBox result = ResultBox.of();
        TreeMap<Integer, List<DynamicObject>> sortGroupMap = sortGroup();

        // TreeMap iterates its keys in ascending order, so orgs at levels 3, 1 and 2 run as groups
        // 1, 2, 3. Each group finishes its save before the next level's init starts.
        sortGroupMap.forEach((l, d) -> {
            sortOrg = d;
            init();
            ResultBox checkResult = check();
            ResultBox saveResult = submit();
            saveResult.append(checkResult);
            result.append(saveResult);
        });

        return result;
    }

    /**
     * 前置初始化
     */
    protected void init() {
    }

    /**
     * 环境检查
     */
    protected ResultBox check() {
        return ResultBox.of();
    }

    /**
     * 环境提交处理
     */
    protected ResultBox submit() {
        return ResultBox.of();
    }

    /**
     * 归并顺序：按组织层级排序分组
     */
    protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
        // Copying into a TreeMap is what fixes the level order; the groupingBy map from
        // getOrgGroup has no defined order.
        return new TreeMap<>(getOrgGroup());
    }

    protected Map<Integer, List<DynamicObject>> getOrgGroup() {
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long periodId = ctx.getPeriodId();

        // 取数处理范围
        Collection<SimpleItem> orgList = ctx.getOrgList();
        List<Long> orgIds = orgList.stream().map(SimpleItem::<Long>getId).collect(Collectors.toList());

        Map<String, Object> resultMap = ctx.getDataMap();
        String includeSon = (String) resultMap.get("includeson");
        // This local list shadows the sortOrg field, so building the groups leaves the field
        // untouched.
        List<DynamicObject> sortOrg = getSortOrgListByScope(modelId, orgIds, includeSon);
        // When the context ignores org effect, both the merge-structure filter and the permission
        // exclusion are skipped.
        if (!ctx.isIgnoreOrgEffect()) {
            FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, ctx.getFyNum(), periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, sortOrg);

            // 排除无权限组织
            Set<Long> noPermMembers = MemberPermHelper.getNoPermMembersIds("bcm_entitymembertree", modelId);
            sortOrg = sortOrg.stream().filter(o -> !noPermMembers.contains(o.getLong("id"))).collect(Collectors.toList());
        }

        if (MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
            Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, ctx.getFyId(), ctx.getPeriodId());
            // An empty versioned-org set means no filtering, not an empty scope.
            if (!allVersionedOrgs.isEmpty()) {
                sortOrg = sortOrg.stream().filter(e -> allVersionedOrgs.contains(e.getString("number"))).collect(Collectors.toList());
            }
        }

        // Groups by the member's level value. Within a group, rows keep the order of the list
        // returned by OrgServiceHelper.getOrgList after filtering.
        return sortOrg.stream().collect(Collectors.groupingBy(o -> o.getInt("level")));
    }

    // 获取指定的组织层级 范围内组织集合
    // includeSon 1 指定范围；2 直接子级；3 所有子级
    private DynamicObjectCollection getSortOrgListByScope(long modelId, List<Long> orgIds, String includeSon) {
        // This is a list rather than a set, so overlapping selections, such as a parent and its
        // child under "3", can add the same id twice.
        List<Long> scopeOrgIds = new ArrayList<>(orgIds.size());

        if ("1".equals(includeSon)) {
            scopeOrgIds.addAll(orgIds);
        } else if ("2".equals(includeSon) || "3".equals(includeSon)) {
            orgIds.forEach(orgId -> {
                        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                        if (orgNode.getId() > 0) {
                            // A selected leaf is kept as itself. A selected parent is replaced by
                            // its direct children for "2" or by getAllChildrenIds for "3", and the
                            // parent itself is not added here. For example, selecting P with
                            // children A and B gives {P} for "1" and {A, B} for "2". Ids whose
                            // cache node has an id of zero or less are dropped.
                            if (orgNode.isLeaf()) {
                                scopeOrgIds.add(orgId);
                            } else {
                                if ("2".equals(includeSon)) {
                                    scopeOrgIds.addAll(orgNode.getChildrenIds());
                                } else {
                                    scopeOrgIds.addAll(orgNode.getAllChildrenIds());
                                }
                            }
                        }
                    }
            );
        } else {
            // Any includeson value other than "1", "2" or "3", including a missing one, stops the
            // whole submit.
            throw new KDBizException("Error include type");
        }

        DynamicObjectCollection sortOrg = OrgServiceHelper.getOrgList(modelId, scopeOrgIds);
        return sortOrg;
    }

}
