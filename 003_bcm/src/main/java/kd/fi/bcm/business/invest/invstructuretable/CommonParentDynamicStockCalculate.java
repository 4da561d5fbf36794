/*
 * Builds dynamic share-ratio rows for a same-control subsidiary that changes parent: each change
 * yields a disposal row under the old shareholder and a newly added row under the new one, filed
 * per merge node. calculateResult runs its steps in a fixed order. The business-change query is
 * driven by investee numbers collected from the investment records, and the pairing step reads
 * both maps and then clears the investment map. Investment records come from bcm_invsharerela and
 * business changes from bcm_entitymembertree, both capped at the end date and tagged with a
 * computed BD004/BD005 column. Results gather in one table per merge node before buildResult fills
 * the shared fields.
 */
package kd.fi.bcm.business.invest.invstructuretable;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.DynamicStockNode;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.invstructuretable.model.OrgBizTypePath;
import kd.fi.bcm.business.invest.invstructuretable.model.ShareRelaPair;
import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.business.invest.model.CtrlOrgPeekPool;
import kd.fi.bcm.business.invest.model.InvDynamicStockParam;
import kd.fi.bcm.business.invest.model.MergeOrgNode;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 同控母公司变更的动态股比计算
 */
class CommonParentDynamicStockCalculate extends AbstractDynamicStockCalculate {
    /**
     * 同控组织对应的同控合并节点配置
     */
    private final CtrlHoldingCompanyScheme ctrlHoldingScheme;
    /**
     * 所有同控子公司与其对应的子父公司变更记录key->投资关系记录(父->子)
     */
    private final Map<String, ShareRelaPair> num2ShareRelaPairMap = new HashMap<>(16);
    /**
     * 所有同控子公司与其对应的子父公司业务类型变更数据key->业务流水记录
     */
    private final Map<String, OrgBizTypePath> num2OrgBizPairMap = new HashMap<>(16);
    /**
     * 动态股比结果缓存数据key->合并范围- 持有公司- 被持有公司 (两个key 唯一确定一条动态股比数据)
     */
    private final Map<String, Table<String, String, DynamicStockNode>> merge2relaKey2NodeMap = new HashMap<>(16);

    /**
     * The holding scheme is built once per calculator from the context's model, scenario, year and
     * period. Both resolveCtrlHolderSet and collectOrgSameControlPath consult it for an investee's
     * merge nodes.
     */
    public CommonParentDynamicStockCalculate(InvStructureContext ctx, InvDynamicStockParam param) {
        super(ctx, param);
        ctrlHoldingScheme = new CtrlHoldingCompanyScheme(getCtx().getModelId(), 0L, getCtx().getScenarioId(),
                getCtx().getFyId(), getCtx().getPeriodId());
    }

    /**
     * 同控多对1逻辑计算,需要对业务流水和投资关系进行合并
     * 该合并与其余区别在于，该对应关系需要多个多个组织（合并范围）一次性合并后进行对应
     */
    public List<DynamicObject> calculateResult() {
        // 1.确定同控新增、处置相关的业务变更类型范围
        Set<String> bizTypeScope = queryBizTypeScope();
        // 2.按被投资公司整理投资关系记录
        sortInvestBizRecord(bizTypeScope);
        // 3.按组织整理业务变更记录
        sortChangeTypeRecord(bizTypeScope);
        // 4.收集所需产生的同控变更记录(父新增,子新增),(父处置,子处置)
        collectOrgSameControlPath();
        // 5.构建返回结果
        return buildResult();
    }

    /**
     * A fresh set is built so the shared static sets are never modified. Besides the preset codes,
     * any non-default change type whose related change type falls in either static set is added by
     * its own number; default types are never added this way.
     */
    private Set<String> queryBizTypeScope() {
        Set<String> bizTypeScopeCopy = new HashSet<>(16);
        bizTypeScopeCopy.addAll(disposalBizTypeScope);
        bizTypeScopeCopy.addAll(newlyBizTypeScope);
        // 非预置的变更类型若关联同控新增或处置，也纳入范围
        getCtx().invChangetypeModel().values().stream()
                .filter(p -> !p.isdefault())
                .forEach(inv -> {
                    if (disposalBizTypeScope.contains(inv.relatedChangeType())
                            || newlyBizTypeScope.contains(inv.relatedChangeType())) {
                        bizTypeScopeCopy.add(inv.number());
                    }
                });
        return bizTypeScopeCopy;
    }

    /**
     * Keeps only numbers whose ids are in the context's effective organizations; a null list gives
     * an empty set.
     */
    public Set<String> getNumbers(List<IDNumberTreeNode> nodes) {
        Set<Long> effectiveOrg = getCtx().getEffectiveOrg();
        Set<String> numbers = new HashSet<>();
        if (nodes != null) {
            for (IDNumberTreeNode node : nodes) {
                if (effectiveOrg.contains(node.getId())) {
                    numbers.add(node.getNumber());
                }
            }
        }
        return numbers;
    }

    private void sortInvestBizRecord(Set<String> bizTypeScope) {
        QFBuilder qf = new QFBuilder("model", "=", getCtx().getModelId());
        qf.add("sharecase", "=", getCtx().getShareCaseId());
        // Investees are limited to the effective members among getAllChildren(0) of the merge
        // organization.
        qf.add("investeecompany.number", "in", getNumbers(getCtx().queryMergeOrg().getAllChildren(0)));
        qf.add("invchangetype.number", "in", bizTypeScope);
        qf.add("investdate", "<=", getCtx().getEndDate());
        Set<String> invSelectFieldSet = InvDynamicStockRatioHelper.getInvShareRelaSelectField();
        invSelectFieldSet.add(getBizTypeScopeFieldStr("invchangetype.number", "relatedBizType"));
        DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_invsharerela",
                String.join(",", invSelectFieldSet),
                qf.toArray(), null).orderBy(new String[]{"investdate desc", "relatedBizType asc"});
        DynamicObjectCollection shareRelaDyList = ORMUtil.toDynamicObjectCollection(ds, "bcm_invsharerela");

        shareRelaDyList.forEach(shareRelaDy -> {
            String investeecompany = shareRelaDy.getString("investeecompany.number");
            // True when the record falls on or after the period start; the query already caps it
            // at the end date.
            boolean isCurPeriod = getCtx().getStartDate().compareTo(shareRelaDy.getDate("investdate")) <= 0;
            // A computeIfAbsent function that returns null stores nothing. Records arrive newest
            // first, so an investee whose latest record predates the period start never gets an
            // entry. One with a current-period record gets a pair that then collects all its
            // records, with older ones flagged as not current.
            ShareRelaPair sameControlPath = num2ShareRelaPairMap.computeIfAbsent(investeecompany, path -> {
                return isCurPeriod ? new ShareRelaPair(getCtx()) : null;
            });
            if (sameControlPath != null) {
                sameControlPath.addShareRelaDy(shareRelaDy, shareRelaDy.getString("relatedBizType"), isCurPeriod);
            }
        });
    }

    /**
     * 按组织归集业务变更记录
     */
    private void sortChangeTypeRecord(Set<String> bizTypeScope) {
        QFBuilder qb = new QFBuilder();
        qb.add("model", "=", getCtx().getModelId());
        // The organizations queried are the investees just collected plus every merge node
        // configured for them, so this step must follow sortInvestBizRecord.
        qb.add("number", "in", resolveCtrlHolderSet(num2ShareRelaPairMap.keySet()));
        qb.add("bizchangerds.changetype", "in", bizTypeScope);
        qb.add("bizchangerds.bizeffdate", "<=", getCtx().getEndDate());
        Set<String> bizSelectFieldSet = InvDynamicStockRatioHelper.getChangeTypeBizSelectField();
        bizSelectFieldSet.add(getBizTypeScopeFieldStr("bizchangerds.changetype", "relatedChangetype"));
        // The try-with-resources block closes this DataSet once iteration ends.
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_entitymembertree",
                String.join(",", bizSelectFieldSet),
                qb.toArray(), null).orderBy(new String[]{"bizeffdate desc", "relatedChangetype asc"})) {
            ds.forEachRemaining(p -> {
                boolean isCurPeriod = getCtx().getStartDate().compareTo(p.getDate("bizeffdate")) <= 0;
                // Unlike the investment step, every returned organization gets a path, whether its
                // change falls in the current period or earlier.
                num2OrgBizPairMap.computeIfAbsent(p.getString("number"), num -> new OrgBizTypePath(getCtx()))
                        .addOrgBizTypeRecord(p.getLong("id"), p.getString("relatedChangetype"), isCurPeriod);
            });
        }
    }

    /**
     * Example: an investee A whose pool lists merge nodes M1 and M2 yields {M1, M2, A}; an
     * investee with no pool yields just itself.
     */
    private Set<String> resolveCtrlHolderSet(Set<String> orgNums) {
        Set<String> ctrlHolderSet = new HashSet<>(orgNums.size());
        for (String orgNum : orgNums) {
            // 给出当前被持有公司对应的所有合并节点个数，此处为多个合并节点
            CtrlOrgPeekPool ctrlPool = ctrlHoldingScheme.getCtrlPeekConfigSetting().get(orgNum);
            if (ctrlPool != null) {
                ctrlPool.getMergeOrgNodeList().forEach(p -> ctrlHolderSet.add(p.getNumber()));
            }
            // 组织自身也要加进来
            ctrlHolderSet.add(orgNum);
        }
        return ctrlHolderSet;
    }

    private String getBizTypeScopeFieldStr(String orginalField, String relatedField) {
        // Fetched through ThreadCache under a fixed key; each type number is wrapped in single
        // quotes for the SQL list.
        Set<String> bizTypeScopeCopy = ThreadCache.get("getBizTypeScopeFieldStr", () -> {
            // 与BD004相关的变更类型映射为BD004，其余映射为BD005
            return getCtx().invChangetypeModel().values().stream()
                    .filter(p -> "BD004".equals(p.number())
                            || "BD004".equals(p.relatedChangeType()))
                    .map(inv -> String.format("'%s'", inv.number()))
                    .collect(Collectors.toSet());
        });
        // The parts are joined with spaces, so a set holding 'A' and 'B' gives roughly: case when
        // invchangetype.number in ( 'A','B' ) then ... else ... end as relatedBizType. The query
        // then orders on that alias.
        return new StringJoiner(" ")
                .add("case when ").add(orginalField)
                .add(" in (").add(String.join(",", bizTypeScopeCopy)).add(")")
                .add("then CONVERT(VARCHAR(50),'BD004')")
                .add("else CONVERT(VARCHAR(50),'BD005') end as").add(relatedField).toString();
    }

    /**
     * 收集同控母公司变更产生的处置与新增记录
     */
    private void collectOrgSameControlPath() {
        for (Map.Entry<String, ShareRelaPair> p : num2ShareRelaPairMap.entrySet()) {
            String investNum = p.getKey();
            ShareRelaPair shareRelaPair = p.getValue();
            // Each investee's pair receives its own business-change path first, then the path of
            // each merge node configured for it.
            shareRelaPair.addOrgBizTypePair(num2OrgBizPairMap.get(investNum));
            // 其下所有关联的同控多对一方案子父公司变更记录
            CtrlOrgPeekPool ctrlPool = ctrlHoldingScheme.getCtrlPeekConfigSetting().get(investNum);
            if (ctrlPool != null) {
                for (MergeOrgNode mergeOrgNode : ctrlPool.getMergeOrgNodeList()) {
                    shareRelaPair.addOrgBizTypePair(num2OrgBizPairMap.get(mergeOrgNode.getNumber()));
                }
            }
            // 按合并范围、持有公司、被持有公司记录处置与新增数据
            shareRelaPair.forEach((recordPair, mergeNum) -> {
                // Each pairing gives a record pair, with p1 the disposal and p2 the newly added
                // record, plus the merge number it belongs to. Pairings for merge numbers outside
                // the parameter's organization unit list are dropped.
                if (getParam().getOrgUnitNumLists().contains(mergeNum)) {
                    DynamicObject disposalRecord = recordPair.p1;
                    String disShareHolder = disposalRecord.getString("shareholder.number");
                    String disInvest = disposalRecord.getString("investeecompany.number");

                    // Each record is keyed by its own shareholder and investee, so a disposal
                    // under the old parent and an addition under the new parent go into separate
                    // cells of the same merge table.
                    queryDynamicStockNode(mergeNum, disShareHolder, disInvest)
                            .addChildDynamicStockInfo(disposalRecord,
                                    OrgBizChangeTypeEnum.sameControlParentDisposal.getValue());

                    DynamicObject addNewRecord = recordPair.p2;
                    String addShareHolder = addNewRecord.getString("shareholder.number");
                    String addInvest = addNewRecord.getString("investeecompany.number");

                    queryDynamicStockNode(mergeNum, addShareHolder, addInvest)
                            .addChildDynamicStockInfo(addNewRecord,
                                    OrgBizChangeTypeEnum.sameControlParentNewlyAdded.getValue());
                }
            });
        }
        // 清理已处理的投资关系记录
        num2ShareRelaPairMap.clear();
    }

    private List<DynamicObject> buildResult() {
        List<DynamicObject> result = new ArrayList<>();
        merge2relaKey2NodeMap.forEach((mergeNum, stockNodeTable) -> {
            // Table keys are numbers, so each merge, shareholder and investee is resolved back to
            // its member: the shareholder in the InternalCompany dimension and the investee in the
            // Entity dimension.
            IDNumberTreeNode mergeNode = MemberReader.findEntityMemberByNum(getCtx().getModelNum(), mergeNum);
            for (Table.Cell<String, String, DynamicStockNode> cell : stockNodeTable.cellSet()) {
                IDNumberTreeNode shareholder = BcmThreadCache.findMemberByNum(getCtx().getModelNum(),
                        "InternalCompany", cell.getRowKey());
                IDNumberTreeNode investeecompany = BcmThreadCache.findMemberByNum(getCtx().getModelNum(),
                        "Entity", cell.getColumnKey());
                InvDynamicStockRatioHelper.iteratorDynamicStockNode(cell.getValue(), (changeType, tempDy) -> {
                    tempDy.set("model", getCtx().getModelId());
                    tempDy.set("scenario", getCtx().getScenarioId());
                    tempDy.set("year", getCtx().getFyId());
                    tempDy.set("period", getCtx().getPeriodId());
                    // Every row is written with status 0, which keepModifyDynamicStock may replace
                    // with the saved status below.
                    tempDy.set("status", "0");
                    tempDy.set("modifytime", getCtx().curDate());
                    tempDy.set("modifierid", RequestContext.getOrCreate().getCurrUserId());
                    tempDy.set("sharecase", getCtx().getShareCaseId());
                    tempDy.set("shareholder", shareholder.getId());
                    tempDy.set("investeecompany", investeecompany.getId());
                    tempDy.set("merge", mergeNode.getId());
                    // Saved confirmations are carried over only when the parameter's calType is 2
                    // and the row's level is 2; other rows keep the freshly computed values.
                    if (getParam().calType() == 2 && tempDy.getInt("level") == 2) {
                        keepModifyDynamicStock(mergeNode.getNumber(), shareholder.getNumber(), investeecompany.getNumber(), changeType, tempDy);
                    }
                    result.add(tempDy);
                });
            }
        });
        return result;
    }

    /**
     * 查询相关的动态股比缓存对象(如若不存在进行初始化)
     *
     * @param mergeNum      合并节点
     * @param shareholder   持有公司
     * @param investeecompany 被持有公司
     * @return DynamicStockNode 对象
     */
    private DynamicStockNode queryDynamicStockNode(String mergeNum, String shareholder, String investeecompany) {
        // Creates the merge table and the node on first use. The node takes scale() as it is at
        // that moment, so setScale must be called before calculateResult to take effect.
        Table<String, String, DynamicStockNode> table = merge2relaKey2NodeMap.computeIfAbsent(mergeNum, key -> {
            return HashBasedTable.create();
        });
        DynamicStockNode stockNode = table.get(shareholder, investeecompany);
        if (stockNode == null) {
            stockNode = new DynamicStockNode(getCtx(), scale());
            table.put(shareholder, investeecompany, stockNode);
        }
        return stockNode;
    }
}
