/*
 * Runs, recalls and re-runs long-term equity investment change cases against the OLAP cube. Each
 * page-dim record pairs a source org and period with a target org and period under a case, and the
 * case's ordered entries map source members to target members and carry a numeric factor.
 * verifyChangeCase filters page dims by org version, period status and report state, and
 * getPageDimRunLogDys turns each surviving page dim into one run record per case entry.
 * runFromRecords queries the source cells of each record, multiplies them by the factor, sums them
 * into target cells in one shared CellSet and saves that once. Recall queries the stored run
 * records, writes their target cells back as null, recomputes the other run records that write to
 * the same model, entity, scenario, year and period, and then saves run records, logs and page
 * dims in one transaction after the cube write.
 */
package kd.fi.bcm.business.invest.changecase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.compress.utils.Lists;

/**
 * 实现长期股权投资 变更的执行实现逻辑
 */
public class InvCasePageDimRunService {

    /**
     * Resource project name passed to every ResManager.loadKDString call so the localized messages
     * resolve.
     */
    private static final String SYSTEM_TYPE = "fi-bcm-business";
    /**
     * Entity of the run records; each row holds one case entry's source and target member strings
     * for one page dim.
     */
    private static final String ENTITY_NAME = "bcm_invcasepagedimrun";
    /**
     * Field path that yields the id of the page dim a run record points to; every scope map in
     * this class is keyed by it.
     */
    private static final String PAGE_DIM_ID = "pagedim_id";
    /**
     * Joins the dimension@member pairs inside sourcedim and targetdim, e.g.
     * "Account@A100,Currency@CNY"; selectAll also uses it to join field names.
     */
    private static final String DIM_SPLIT = ",";
    /**
     * Separates a dimension number from a member number inside one pair; analysisOneRecord splits
     * on it and takes parts 0 and 1, so neither number may contain this sign or the comma.
     */
    private static final String FIELD_VALUE_SPLIT = "@";

    /**
     * Supplies the current model, scenario and fiscal year: run records take their model, scenario
     * and year numbers from it, and the version check uses its ids.
     */
    private ExecuteContext ctx;

    /**
     * Field names of the run-record entity; MODEL_NUMBER through TARGET_PERIOD also make up
     * commDim, the key that groups run records writing into the same cube slice.
     */
    private static final String MODEL_NUMBER = "model";
    private static final String TARGET_ORG = "entity";
    private static final String SCENARIO = "scenario";
    private static final String YEAR = "year";
    private static final String TARGET_PERIOD = "period";
    private static final String SOURCE_DIM = "sourcedim";
    private static final String TARGET_DIM = "targetdim";
    /**
     * Holds a case entry's factor string, which runFromRecords trims, parses as a BigDecimal and
     * multiplies with each source amount.
     */
    public static final String COMPUTE_TYPE = "computetype";
    private static final String PAGE_DIM = "pagedim";

    public InvCasePageDimRunService(ExecuteContext ctx) {
        this.ctx = ctx;
    }


    /**
     * Expects allPageDimRun and log to have been produced by verifyChangeCase and
     * getPageDimRunLogDys for the same dimAndCase. It writes to the cube first with the increment
     * flag set, then saves run records, logs and page dims together; with no run records the cube
     * write is skipped but logs and page dims are still saved.
     */
    public void doExecute(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase,
                          List<DynamicObject> log, List<DynamicObject> allPageDimRun) {
        if (!allPageDimRun.isEmpty()) {
            // No records are recalled on a first execution, so the recall list is empty; the
            // supplier rewrites each run page dim's dimscope from its case and returns the account
            // numbers to query.
            runFromRecords(allPageDimRun, Collections.emptyList(), dimAndCase.p1, Boolean.TRUE, () ->
                    buildDim2ScopeMapAndMemberScope(dimAndCase, allPageDimRun)

            );
        }

        // The cube write above happens before this transaction opens. A failure in any of the
        // three saves marks the rollback so all of them are discarded, then the exception is
        // rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(allPageDimRun.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(log.toArray(new DynamicObject[0]));

                // Page dims carry the SUCCESS status and the dimscope rows rebuilt during the cube
                // write, so they are saved with the new records.
                Collection<DynamicObject> dimPageObjects = dimAndCase.p1.values();
                SaveServiceHelper.save(dimPageObjects.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * pageIds are expected to be the ids that getRecallPageDimIds marked, and that method also
     * fills log. The cube contribution of those page dims' run records is cleared, the remaining
     * run records sharing their model, entity, scenario, year and period are recomputed, and the
     * recalled rows are then deleted.
     */
    public void doRecall(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase, List<DynamicObject> log, List<Long> pageIds) {
        List<Long> delLogIds = Lists.newArrayList();

        // The callback collects the recalled record ids for deletion and removes them from the
        // slice's run records, so only the records of other page dims are recomputed and written
        // back.
        recallOrReRunByPageDimIds(pageIds, (delIds, runLogs) -> {
            delLogIds.addAll(delIds);
            Iterator<DynamicObject> iteratorLog = runLogs.iterator();
            while (iteratorLog.hasNext()) {
                DynamicObject next = iteratorLog.next();
                if (delIds.contains(next.getLong("id"))) {
                    iteratorLog.remove();
                }
            }
        });

        // Every page dim in dimAndCase.p1 loses its stored account scope, and that cleared state
        // is saved with it below.
        Collection<DynamicObject> dimPageObjects = dimAndCase.p1.values();
        dimPageObjects.forEach(dy -> {
            DynamicObjectCollection dimScope = dy.getDynamicObjectCollection("dimscope");
            dimScope.clear();
        });

        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(ENTITY_NAME), delLogIds.toArray(new Long[0]));
                SaveServiceHelper.save(log.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(dimPageObjects.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Recalls and then re-executes the given page dims in a single cube write. The copy of p1 lets
     * the first, check-free verification remove entries without touching dimAndCase. Both maps
     * share the same page-dim objects, so getPageDimRunLogDys later replaces the RECALL status
     * with SUCCESS on the page dims it rebuilds.
     */
    public void reRunAfterMerge(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase) {
        List<String> dealInfo = new ArrayList<>(10);
        Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> newDimAndCase = new Pair<>(new HashMap<>(dimAndCase.p1), dimAndCase.p2);

        List<DynamicObject> logList = verifyChangeCase(newDimAndCase, dealInfo, (dimPageObject, caseObject) -> {
            // 不做额外校验
            return null;
        });
        // Marks the page dims that passed as RECALL and returns their ids, which select the old
        // run records to clear and delete.
        List<Long> pageIds = getRecallPageDimIds(newDimAndCase, logList);

        // The second verification adds reRunCheck, so page dims of a disabled case are recalled
        // but not run again; it also removes failures from dimAndCase.p1 itself.
        logList = verifyChangeCase(dimAndCase, dealInfo, (dimPageObject, caseObject) -> reRunCheck(dealInfo, dimPageObject, caseObject));

        // Builds new run records only for page dims that passed the second verification and whose
        // mapped members all still exist.
        List<DynamicObject> allPageDimRun = getPageDimRunLogDys(dimAndCase, logList);

        List<Long> delLogIds = Lists.newArrayList();
        // Existing run records of the recalled page dims: their cube values are cleared through
        // the recall list, and the rows are deleted in the transaction below.
        DynamicObjectCollection recallObjects = QueryServiceHelper.query(ENTITY_NAME, selectAll(), new QFBuilder(PAGE_DIM, "in", pageIds).toArray());
        recallObjects.forEach(dy -> delLogIds.add(dy.getLong("id")));
        // The save is not incremental: recall entries write their old target cells from the
        // CellSet (null unless written), and the new run records then add into the same CellSet.
        if (!allPageDimRun.isEmpty() || !recallObjects.isEmpty()) {
            // Recall scopes are looked up in newDimAndCase.p1, which holds exactly the recalled
            // page dims. The supplier runs after those scopes are read, so the old scope is used
            // for recall before buildDim2ScopeMapAndMemberScope overwrites the same dimscope
            // collections.
            runFromRecords(allPageDimRun, recallObjects, newDimAndCase.p1, Boolean.FALSE, () ->
                    buildDim2ScopeMapAndMemberScope(dimAndCase, allPageDimRun)
            );
        }

        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(ENTITY_NAME), delLogIds.toArray(new Long[0]));
                SaveServiceHelper.save(allPageDimRun.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));

                // newDimAndCase.p1 holds every page dim that passed the check-free verification;
                // the re-run ones are the same objects, so their SUCCESS status is saved here too.
                Collection<DynamicObject> dimPageObjects = newDimAndCase.p1.values();
                SaveServiceHelper.save(dimPageObjects.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 1、运行状态不是成功，不可以撤回
     *
     * @param dealInfo
     * @param dimPageObject
     */
    public DynamicObject recallCheck(List<String> dealInfo, DynamicObject dimPageObject, DynamicObject caseObject) {
        // Only a page dim whose status equals the SUCCESS index can be recalled. Otherwise the
        // message goes to dealInfo and a FAIL log is returned; null means the page dim passes,
        // which is the result verifyChangeCase expects from otherCheck.
        if (!InvCaseHandleRunStatusEnum.SUCCESS.getIndex().equals(dimPageObject.getString("status"))) {
            long dimPageId = dimPageObject.getLong("id");

            String msg = String.format(ResManager.loadKDString("方案%1$s：源[%2$s|%3$s] 至 目标[%4$s|%5$s]非执行成功状态。",
                            "InvCasePageDimRunService_0", SYSTEM_TYPE), InvCasePageDimService.getCaseNumber(dimPageObject),
                    InvCasePageDimService.getSrcOrgNumber(dimPageObject),
                    InvCasePageDimService.getSrcPeriodNumber(dimPageObject),
                    dimPageObject.getString("tarorgnumber"),
                    InvCasePageDimService.getTarPeriodNumber(dimPageObject));
            dealInfo.add(msg);
            return InvChangeHandleServiceHelper.buildLogDynamicObject(dimPageId,
                    caseObject.getLong("id"), InvCaseHandleRunStatusEnum.FAIL, msg);
        }
        return null;
    }

    /**
     * 1、模板状态为停用，不可以执行
     * 2、运行状态为成功，不可以执行
     *
     * @param dimPageObject
     * @param caseObject
     */
    public DynamicObject executeCheck(List<String> dealInfo, DynamicObject dimPageObject, DynamicObject caseObject) {
        // Rejects page dims that already ran successfully, then applies the case-status rule of
        // reRunCheck. The first failure wins, so a successful page dim of a disabled case yields
        // only the already-executed message.
        long dimPageId = dimPageObject.getLong("id");

        if (InvCaseHandleRunStatusEnum.SUCCESS.getIndex().equals(dimPageObject.getString("status"))) {
            String msg = String.format(ResManager.loadKDString("方案%1$s：源[%2$s|%3$s] 至 目标[%4$s|%5$s]已执行。", "InvCasePageDimRunService_1", SYSTEM_TYPE),
                    InvCasePageDimService.getCaseNumber(dimPageObject),
                    InvCasePageDimService.getSrcOrgNumber(dimPageObject),
                    InvCasePageDimService.getSrcPeriodNumber(dimPageObject),
                    dimPageObject.getString("tarorgnumber"),
                    InvCasePageDimService.getTarPeriodNumber(dimPageObject));
            dealInfo.add(msg);
            return InvChangeHandleServiceHelper.buildLogDynamicObject(dimPageId,
                    caseObject.getLong("id"), InvCaseHandleRunStatusEnum.FAIL, msg);
        }
        return reRunCheck(dealInfo, dimPageObject, caseObject);
    }

    /**
     * 得到执行记录数据
     *
     * @param dimAndCase
     * @param log
     */
    public List<DynamicObject> getPageDimRunLogDys(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase, List<DynamicObject> log) {
        // Model, scenario and year numbers come from the context, not from the page dim, and are
        // stamped on every run record so analysisOneRecord can filter source cells by scenario and
        // year.
        Long modelId = (Long) ctx.getModel().getId();
        String scenarioNum = ctx.getScenario().number;
        String yearNum = ctx.getFy().number;
        String modelNum = MemberReader.findModelNumberById(modelId);

        Iterator<Map.Entry<Long, DynamicObject>> iterator = dimAndCase.p1.entrySet().iterator();

        List<DynamicObject> allPageDimRun = Lists.newArrayList();
        // The label lets a deleted member in any entry abandon the whole page dim: the records
        // built so far in currentDimRun are dropped, and the page dim is not marked SUCCESS.
        pageLoop:
        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> next = iterator.next();
            DynamicObject dimPageObject = next.getValue();
            long dimPageId = dimPageObject.getLong("id");
            // p2 is keyed like p1, by page-dim id, and gives that page dim's case.
            DynamicObject caseObject = dimAndCase.p2.get(next.getKey());

            // 加载方案的计算行
            DynamicObject[] entries = BusinessDataServiceHelper.load("bcm_invchangecaseentry",
                    "invchangecase,computetype,sort,issinglemapentry,issinglemapentry.membid,issinglemapentry.dimid,issinglemapentry.dimnumber,issinglemapentry.memnumber,issinglemapentry.issrc",
                    new QFilter[]{new QFilter("invchangecase", "=", caseObject.getLong("id"))},
                    "sort");

            // Entries were loaded sorted by sort, so run records follow the case's row order, and
            // each entry yields exactly one run record.
            List<DynamicObject> currentDimRun = Lists.newArrayList();
            for (DynamicObject entry : entries) {
                // 得到执行行记录数据
                DynamicObject pageDimRun = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                currentDimRun.add(pageDimRun);

                pageDimRun.set(MODEL_NUMBER, modelNum);
                pageDimRun.set(SCENARIO, scenarioNum);
                pageDimRun.set(YEAR, yearNum);
                pageDimRun.set(PAGE_DIM, dimPageObject);
                String computeType = entry.getString("computetype");
                pageDimRun.set(COMPUTE_TYPE, computeType);

                DynamicObjectCollection dimEntry = entry.getDynamicObjectCollection("issinglemapentry");
                // Mapping rows flagged issrc describe the source side and the rest the target
                // side; both are resolved to tree nodes keyed by dimension number, so a source
                // node pairs with the target node of the same dimension.
                List<DynamicObject> srcEntry = dimEntry.stream().filter(e -> e.getBoolean("issrc")).collect(Collectors.toList());
                List<DynamicObject> trgEntry = dimEntry.stream().filter(e -> !e.getBoolean("issrc")).collect(Collectors.toList());

                Map<String, IDNumberTreeNode> srcNodes = InvChangeHandleServiceHelper.tranEntryToNode(srcEntry, modelNum);
                Map<String, IDNumberTreeNode> trgNodes = InvChangeHandleServiceHelper.tranEntryToNode(trgEntry, modelNum);
                String tarProcess = "";
                String tarCurrency = "";

                List<String> sourceDim = Lists.newArrayList();
                List<String> targetDim = Lists.newArrayList();
                // Only dimensions configured on the target side are iterated, so a source-only
                // mapping row has no effect here.
                for (Map.Entry<String, IDNumberTreeNode> stringIDNumberTreeNodeEntry : trgNodes.entrySet()) {
                    IDNumberTreeNode srcNode = srcNodes.get(stringIDNumberTreeNodeEntry.getKey());
                    StringJoiner msg = checkDimDelete(stringIDNumberTreeNodeEntry, srcNode);

                    // An empty joiner means both sides resolved; otherwise a FAIL log names the
                    // case, the entry's sort value and the missing dimensions.
                    if (msg.length() != 0) {
                        dimPageObject.set("modifier", RequestContext.get().getCurrUserId());
                        dimPageObject.set("modifydate", TimeServiceHelper.now());
                        Object sort = entry.get("sort");
                        String name = caseObject.getLocaleString("name").getLocaleValue();
                        Object number = caseObject.get("number");
                        log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(dimPageId, caseObject.getLong("id"), InvCaseHandleRunStatusEnum.FAIL,
                                String.format(ResManager.loadKDString("模板%1$s(%2$s) 第%3$s行配置的%4$s已被维度删除,请重新配置。",
                                        "InvCasePageDimRunService_12", SYSTEM_TYPE), number, name, sort, msg)));

                        // 维度删除，处理下一个模板
                        continue pageLoop;
                    }

                    // The target currency is held back here and converted after the loop, so
                    // Currency is not appended in this branch.
                    if ("Currency".equals(stringIDNumberTreeNodeEntry.getKey())) {
                        tarCurrency = stringIDNumberTreeNodeEntry.getValue().getNumber();
                        continue;
                    }

                    // Process is remembered for the entity and currency choice below and is still
                    // added to both dimension lists.
                    if ("Process".equals(stringIDNumberTreeNodeEntry.getKey())) {
                        tarProcess = stringIDNumberTreeNodeEntry.getValue().getNumber();
                    }

                    targetDim.add(stringIDNumberTreeNodeEntry.getKey() + FIELD_VALUE_SPLIT + stringIDNumberTreeNodeEntry.getValue().getNumber());
                    // Without a source mapping the source member equals the target member: a
                    // target Account@A100 alone gives Account@A100 on both sides.
                    sourceDim.add(stringIDNumberTreeNodeEntry.getKey() + FIELD_VALUE_SPLIT + (
                            srcNode == null ?
                                    stringIDNumberTreeNodeEntry.getValue().getNumber() : srcNode.getNumber()
                    ));
                }
                // 目标组织
                String tarOrgNumber = TransMemberUtil.isSpecialEntity(tarProcess) ?
                        InvCasePageDimService.getTarParentOrgNumber(dimPageObject) + "_" + InvCasePageDimService.getTarOrgNumber(dimPageObject) :
                        InvCasePageDimService.getTarParentOrgNumber(dimPageObject);
                // When isSpecialEntity holds for the target process, the target entity is the
                // combined member parent_org, e.g. parent P1 and org O2 give P1_O2; otherwise the
                // parent org alone receives the data.
                pageDimRun.set(TARGET_ORG, tarOrgNumber);
                // Entity and Period are written only to sourcedim. The target side stores them in
                // their own fields, which analysisOneRecord puts into the target map before the
                // targetdim pairs.
                sourceDim.add("Entity" + FIELD_VALUE_SPLIT + InvCasePageDimService.getSrcOrgNumber(dimPageObject));
                // 目标期间
                pageDimRun.set(TARGET_PERIOD, InvCasePageDimService.getTarPeriodNumber(dimPageObject));
                sourceDim.add("Period" + FIELD_VALUE_SPLIT + InvCasePageDimService.getSrcPeriodNumber(dimPageObject));

                // 币种处理
                Long tarOrgId = TransMemberUtil.isSpecialEntity(tarProcess) ?
                        InvCasePageDimService.getTarOrgId(dimPageObject) :
                        InvCasePageDimService.getTarParentOrgId(dimPageObject);
                // The org chosen the same way as the target entity is passed to tranCurrency along
                // with the configured currency and the process.
                tarCurrency = InvChangeHandleServiceHelper.tranCurrency(modelNum, tarOrgId, tarCurrency, tarProcess);

                // The converted currency goes to both sides, so amounts are read from and written
                // to the same currency member.
                targetDim.add("Currency" + FIELD_VALUE_SPLIT + tarCurrency);
                sourceDim.add("Currency" + FIELD_VALUE_SPLIT + tarCurrency);

                pageDimRun.set(SOURCE_DIM, String.join(DIM_SPLIT, sourceDim));
                pageDimRun.set(TARGET_DIM, String.join(DIM_SPLIT, targetDim));

            }

            // 正常处理的计算行
            allPageDimRun.addAll(currentDimRun);
            // Reached only when every entry passed the deletion check. The page dim is then marked
            // SUCCESS and a success log is added, even when the case has no entries.
            dimPageObject.set("status", InvCaseHandleRunStatusEnum.SUCCESS.getIndex());
            dimPageObject.set("modifier", RequestContext.get().getCurrUserId());
            dimPageObject.set("modifydate", TimeServiceHelper.now());

            log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(dimPageId, caseObject.getLong("id"),
                    InvCaseHandleRunStatusEnum.SUCCESS, ""));
        }
        return allPageDimRun;
    }

    /**
     * Compares by identity with the NotFoundTreeNode sentinel. A null srcNode, meaning there is no
     * source mapping, is not reported. When both sides are missing, the target and source texts
     * are joined with the ideographic comma.
     */
    private StringJoiner checkDimDelete(Map.Entry<String, IDNumberTreeNode> stringIDNumberTreeNodeEntry, IDNumberTreeNode srcNode) {
        StringJoiner msg = new StringJoiner("、");
        if (stringIDNumberTreeNodeEntry.getValue() == IDNumberTreeNode.NotFoundTreeNode) {
            String s = ResManager.loadKDString("目标：%1$s", "InvCasePageDimRunService_10", SYSTEM_TYPE);
            msg.add(String.format(s, stringIDNumberTreeNodeEntry.getKey()));
        }
        if (srcNode == IDNumberTreeNode.NotFoundTreeNode) {
            String s = ResManager.loadKDString("源：%1$s", "InvCasePageDimRunService_11", SYSTEM_TYPE);
            msg.add(String.format(s, stringIDNumberTreeNodeEntry.getKey()));
        }
        return msg;
    }


    /**
     * 1、组织(含目标父组织)、期间存在版本管理
     * 2、组织（方案页签的组织）的数据期间关闭或未开启，不可以执行
     * 3、组织(含目标父组织)的默认币报表流程状态为“已归档”，不可以执行
     * 4、组织(含目标父组织)的默认币报表状态为“已提交”，不可以执行
     *
     * @param dimAndCase
     */
    public List<DynamicObject> verifyChangeCase(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase,
                                                List<String> dealInfo, BinaryOperator<DynamicObject> otherCheck) {
        // Each failed check appends its message to dealInfo, adds a FAIL log and removes the entry
        // from dimAndCase.p1 through the iterator, so afterwards the caller's map holds only page
        // dims that passed. Checks run in order and stop at the first failure, and otherCheck runs
        // last, signalling failure by returning a log object instead of null.
        Long modelId = (Long) ctx.getModel().id;
        List<DynamicObject> log = Lists.newArrayList();

        // Maps each period id to the ids of the orgs still valid for it; it is computed once for
        // all page dims.
        Map<Long, List<Long>> versionOrgMap = pickVersionOrgIds(dimAndCase);

        Iterator<Map.Entry<Long, DynamicObject>> iterator = dimAndCase.p1.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> next = iterator.next();
            DynamicObject dimPageObject = next.getValue();
            long pk = dimPageObject.getLong("id");

            DynamicObject caseObject = dimAndCase.p2.get(next.getKey());

            long tarPeriodId = InvCasePageDimService.getTarPeriodId(dimPageObject);
            long tarParentOrgId = InvCasePageDimService.getTarParentOrgId(dimPageObject);
            long srcPeriodId = InvCasePageDimService.getSrcPeriodId(dimPageObject);
            long srcOrgId = InvCasePageDimService.getSrcOrgId(dimPageObject);
            long caseId = caseObject.getLong("id");
            long scenarioId = InvCasePageDimService.getScenarioId(dimPageObject);
            long yearId = InvCasePageDimService.getYearId(dimPageObject);

            // A period absent from the map, or an org missing from its list, counts as invalid; a
            // page dim whose target parent org was null never entered the map, so it fails here.
            if (!versionOrgMap.getOrDefault(tarPeriodId, new ArrayList<>()).contains(tarParentOrgId)) {
                String msg = ResManager.loadKDString("目标组织已失效，无法进行操作。", "InvCasePageDimRunService_2", SYSTEM_TYPE);
                dealInfo.add(msg);
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(pk, caseId, InvCaseHandleRunStatusEnum.FAIL, msg));
                iterator.remove();
                continue;
            }

            if (!versionOrgMap.getOrDefault(srcPeriodId, new ArrayList<>()).contains(srcOrgId)) {
                String msg = ResManager.loadKDString("源组织已失效，无法进行操作。", "InvCasePageDimRunService_3", SYSTEM_TYPE);
                dealInfo.add(msg);
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(pk, caseId, InvCaseHandleRunStatusEnum.FAIL, msg));
                iterator.remove();
                continue;
            }

            DynamicObject tarParentOrg = dimPageObject.getDynamicObject("tarparentorg");
            DynamicObject tarOrg = dimPageObject.getDynamicObject("tarorg");
            String tarParentOrgNumber = tarParentOrg.getString("number");
            String tarOrgNumber = tarOrg.getString("number");
            String tarPeriodNumber = InvCasePageDimService.getTarPeriodNumber(dimPageObject);

            // The target parent org and the target org are both checked against the data status of
            // the target period.
            if (!PeriodSettingHelper.checkPeriodStatus(modelId, tarParentOrgNumber,
                    scenarioId, yearId, tarPeriodId, "datastatus")) {
                String msg = String.format(ResManager.loadKDString("组织%1$s数据期间%2$s已关闭或未开启，无法进行操作。",
                        "InvCasePageDimRunService_4", SYSTEM_TYPE), tarParentOrgNumber, tarPeriodNumber);
                dealInfo.add(msg);
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(pk, caseId, InvCaseHandleRunStatusEnum.FAIL, msg));
                iterator.remove();
                continue;
            }

            if (!PeriodSettingHelper.checkPeriodStatus(modelId, tarOrgNumber,
                    scenarioId, yearId, tarPeriodId, "datastatus")) {
                String msg = String.format(ResManager.loadKDString("组织%1$s数据期间%2$s已关闭或未开启，无法进行操作。",
                        "InvCasePageDimRunService_4", SYSTEM_TYPE), tarOrgNumber, tarPeriodNumber);
                dealInfo.add(msg);
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(pk, caseId, InvCaseHandleRunStatusEnum.FAIL, msg));
                iterator.remove();
                continue;
            }

            // Archive and submit states are read for the target parent org only.
            McStatus mcStatus = McStatus.getMcStatus(modelId, tarParentOrgId, scenarioId, yearId, tarPeriodId);
            if (mcStatus.getArchive().isArchive()) {
                String msg = String.format(ResManager.loadKDString("组织%1$s的默认币报表流程状态为“已归档”，不可执行操作。",
                        "InvCasePageDimRunService_5", SYSTEM_TYPE), tarParentOrgNumber);
                dealInfo.add(msg);
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(pk, caseId, InvCaseHandleRunStatusEnum.FAIL, msg));
                iterator.remove();
                continue;
            }

            if (mcStatus.getFlow().isSubmit()) {
                String msg = String.format(ResManager.loadKDString("组织%1$s的默认币报表状态为“已提交”，不可执行操作。",
                        "InvCasePageDimRunService_6", SYSTEM_TYPE), tarParentOrgNumber);
                dealInfo.add(msg);
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(pk, caseId, InvCaseHandleRunStatusEnum.FAIL, msg));
                iterator.remove();
                continue;
            }

            // The caller-supplied rule runs only for page dims that passed every built-in check.
            DynamicObject result = otherCheck.apply(dimPageObject, caseObject);
            if (Objects.nonNull(result)) {
                iterator.remove();
                log.add(result);
            }
        }

        return log;
    }


    /**
     * Marks every page dim in p1 as RECALL in memory and appends a RECALL log; nothing is saved
     * here. A page dim from another model throws and stops the loop, leaving the earlier page dims
     * already marked.
     */
    public List<Long> getRecallPageDimIds(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase,
                                          List<DynamicObject> log) {
        List<Long> pageIds = Lists.newArrayList();
        Long modelId = (Long) ctx.getModel().id;
        Iterator<Map.Entry<Long, DynamicObject>> iterator = dimAndCase.p1.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> next = iterator.next();
            DynamicObject dimPageObject = next.getValue();

            long pageId = dimPageObject.getLong("id");
            if (modelId.longValue() != InvCasePageDimService.getModelId(dimPageObject)) {
                throw new KDBizException(ResManager.loadKDString("撤回的体系和当前的体系不同，请检查。",
                        "InvCasePageDimRunService_7", SYSTEM_TYPE));
            }

            pageIds.add(pageId);
            dimPageObject.set("status", InvCaseHandleRunStatusEnum.RECALL.getIndex());
            dimPageObject.set("modifier", RequestContext.get().getCurrUserId());
            dimPageObject.set("modifydate", TimeServiceHelper.now());

            log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(pageId, InvCasePageDimService.getCaseId(dimPageObject),
                    InvCaseHandleRunStatusEnum.RECALL, ""));
        }
        return pageIds;
    }

    /**
     * 根据 pageDimIds 撤回执行的记录，撤回删除的执行id交由 recallOrReRunAction 处理
     *
     * @param pageDimIds         执行模板id集合
     * @param recallOrReRunAction 撤回操作需要处理的信息 key：撤回删除的id集合，value：撤回的执行记录
     */
    private void recallOrReRunByPageDimIds(Collection<Long> pageDimIds, BiConsumer<List<Long>, DynamicObjectCollection> recallOrReRunAction) {
        // Recalled records are queried first, and their ids are collected through peek while the
        // grouping stream runs.
        DynamicObjectCollection recallObjects = QueryServiceHelper.query(ENTITY_NAME, selectAll(), new QFBuilder(PAGE_DIM, "in", pageDimIds).toArray());
        List<Long> ids = new ArrayList<>(recallObjects.size());
        // Groups by the model, entity, scenario, year and period numbers joined with underscores,
        // e.g. M_E1_S_Y_P3; each group is one target slice.
        Map<String, List<DynamicObject>> collect = recallObjects.stream().peek(dy -> ids.add(dy.getLong("id")))
                .collect(Collectors.groupingBy(dy -> {
                    StringJoiner joiner = new StringJoiner("_");
                    for (String dim1 : commDim) {
                        joiner.add(dy.getString(dim1));
                    }
                    return joiner.toString();
                }));
        QFBuilder qfBuilder = null;
        // Builds one AND filter per slice and ORs them, so the next query returns every run record
        // writing to any of these slices, the recalled ones included.
        for (Map.Entry<String, List<DynamicObject>> stringListEntry : collect.entrySet()) {
            // 每组维度取一个值即可
            DynamicObject dynamicObject = stringListEntry.getValue().get(0);
            QFBuilder group = new QFBuilder();
            for (String dim : commDim) {
                group.and(dim, "=", dynamicObject.getString(dim));
            }
            if (qfBuilder == null) {
                qfBuilder = group;
            } else {
                qfBuilder.or(group);
            }
        }
        // No recalled records means no filter, and returning here skips the callback, so the
        // caller receives no ids.
        if (qfBuilder == null) {
            return;
        }
        DynamicObjectCollection runObjects = QueryServiceHelper.query(ENTITY_NAME, selectAll(), qfBuilder.toArray());
        List<Long> allPageDims = runObjects.stream().map(dynamicObject -> dynamicObject.getLong(PAGE_DIM)).collect(Collectors.toList());
        // Loads page dims and cases for every record in the slices so their stored scopes can be
        // read.
        Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase = InvChangeHandleServiceHelper.getDim2CaseMap(allPageDims.toArray());

        // The callback may remove records from runObjects before the cube write; doRecall strips
        // the recalled ones so only other page dims' records are recomputed.
        recallOrReRunAction.accept(ids, runObjects);
        if (runObjects.isEmpty() && recallObjects.isEmpty()) {
            return;
        }

        // These run records reuse the scope stored on their page dims instead of rebuilding it
        // from the case.
        runFromRecords(runObjects, recallObjects, dimAndCase.p1, Boolean.FALSE, () ->
                buildDim2ScopeMapAndDelMemberScope(runObjects, dimAndCase.p1)
        );
    }

    /**
     * Collects the source org under the source period and the target parent org under the target
     * period. It then keeps, per period, the orgs that remain in the list after
     * filterOrgsByMergeStruct runs for the context model, scenario and year, and maps the period
     * id to their ids.
     */
    private Map<Long, List<Long>> pickVersionOrgIds(
            Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase) {
        Map<Long, List<DynamicObject>> periodGroup = new HashMap<>(16);
        for (Map.Entry<Long, DynamicObject> entry : dimAndCase.p1.entrySet()) {
            DynamicObject dimPageObject = entry.getValue();
            long srcPeriodId = InvCasePageDimService.getSrcPeriodId(dimPageObject);
            DynamicObject org = dimPageObject.getDynamicObject("org");
            putOrg2Group(periodGroup, srcPeriodId, org);

            long tarPeriodId = InvCasePageDimService.getTarPeriodId(dimPageObject);
            DynamicObject parentOrg = dimPageObject.getDynamicObject("tarparentorg");
            putOrg2Group(periodGroup, tarPeriodId, parentOrg);
        }

        // key: period value : orgids
        Map<Long, List<Long>> versionOrgMap = new HashMap<>(periodGroup.size());

        // 过滤存在版本变化的组织信息，处理不能进行操作的组织
        periodGroup.forEach((periodId, list) -> {
            FilterOrgStructParam orgParam = new FilterOrgStructParam((Long) ctx.getModel().getId(), (Long) ctx.getScenario().getId(),
                    (Long) ctx.getFy().getId(), periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, list);
            List<Long> versionOrgIds = list.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            versionOrgMap.put(periodId, versionOrgIds);
        });
        return versionOrgMap;
    }

    /**
     * Null orgs are skipped, so their page dims later fail the version check.
     */
    private void putOrg2Group(Map<Long, List<DynamicObject>> periodGroup, long srcPeriodId, DynamicObject org) {
        if (Objects.nonNull(org)) {
            List<DynamicObject> list = periodGroup.computeIfAbsent(srcPeriodId, v -> new ArrayList<>());
            list.add(org);
        }
    }


    /**
     * 重算校验
     * 1、模板为停用状态，不可执行操作
     *
     * @param dealInfo
     * @param dimPageObject
     * @param caseObject
     * @return
     */
    private DynamicObject reRunCheck(List<String> dealInfo, DynamicObject dimPageObject, DynamicObject caseObject) {
        // A case whose status equals the disable index of CHKFormulaStatusEnum is rejected with a
        // FAIL log; any other status passes with null.
        long dimPageId = dimPageObject.getLong("id");
        if (caseObject.getString("status").equals(CHKFormulaStatusEnum.disable.getIndex())) {
            String msg = String.format(ResManager.loadKDString("方案%1$s未启用，不可执行操作。",
                    "InvCasePageDimRunService_8", SYSTEM_TYPE), caseObject.getString("number"));
            dealInfo.add(msg);
            return InvChangeHandleServiceHelper.buildLogDynamicObject(dimPageId,
                    caseObject.getLong("id"), InvCaseHandleRunStatusEnum.FAIL, msg);
        }
        return null;
    }


    /**
     * 根据执行信息进行计算相关信息
     * 1、撤回的在前，执行的在后
     *
     * @param runObjects 未撤回的执行信息
     * @param recallObjects 撤回的执行信息
     * @param isIncrement 是否增量
     */
    private void runFromRecords(Collection<DynamicObject> runObjects,
                                Collection<DynamicObject> recallObjects,
                                Map<Long, DynamicObject> pageDims,
                                boolean isIncrement,
                                Supplier<Map<Long, List<String>>> dimPage2ScopeRunSupplier) {
        // One AnalysisParam, and so one CellSet, collects the results of all records, which are
        // saved in a single call. Its model number comes from the first run record, or from the
        // first recalled one when there are none, so callers must pass at least one record.
        long modelId = (Long) ctx.getModel().getId();
        AnalysisParam analysisParam = new AnalysisParam(modelId, runObjects.isEmpty() ? recallObjects : runObjects);
        // Recall scopes are read and cleared before the supplier runs; the supplier may rewrite
        // the same dimscope collections, so calling it first would make recall use the new scope.
        Map<Long, List<String>> dimPage2ScopeRecall = buildDim2ScopeMapAndDelMemberScope(recallObjects, pageDims);

        recallObjects.forEach(dy -> {
            long pageDimId = dy.getLong(PAGE_DIM_ID);
            // getMoney returns null for recalled records, so each target cell they reach is
            // written with the value already in the CellSet, which is null when no record has
            // written it yet.
            analysisOneRecord(analysisParam, dy, dimPage2ScopeRecall.getOrDefault(pageDimId, Collections.emptyList()), (computeType, mdResultSet) -> null);
        });

        Map<Long, List<String>> dimPage2ScopeRun = dimPage2ScopeRunSupplier.get();
        runObjects.forEach(dy -> {
            long pageDimId = dy.getLong(PAGE_DIM_ID);
            // Takes the source amount times the entry's factor: factor -1 on 500 gives -500, and
            // two source rows of 500 and 300 with factor 1 that reach the same target cell sum to
            // 800 through getFinalMoney.
            analysisOneRecord(analysisParam, dy, dimPage2ScopeRun.getOrDefault(pageDimId, Collections.emptyList()),
                    (computeType, mdResultSet) ->
                            mdResultSet.getRow().getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField())
                                    .multiply(new BigDecimal(computeType.trim()))
            );
        });


        // Dimensions are the same dimKeys used for every query and cell key, so positions line up;
        // isIncrement becomes the save command's increment flag.
        CellSet cellSets = analysisParam.cellSets;
        SaveCommandInfo info = new SaveCommandInfo();
        String modelNumber = analysisParam.modelNumber;
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        info.setDimensions(analysisParam.dimKeys);
        info.setIncrement(isIncrement);
        OlapServiceHelper.saveData(info, cellSets, modelNumber);
    }


    /**
     * 构建模板和成员编码集合的映射关系，并清空模板的维度范围
     *
     * @param recallObjects 撤回的执行记录集合
     * @param pageDims 执行的模板集合
     * @return Map：key：模板id，value：成员编码集合
     */
    private Map<Long, List<String>> buildDim2ScopeMapAndDelMemberScope(Collection<DynamicObject> recallObjects,
                                                                       Map<Long, DynamicObject> pageDims) {
        // Each record's page dim must be present in pageDims. Only the first dimscope row of a
        // page dim is kept, through putIfAbsent, and its gzip text is split on semicolons, so
        // "1001;1002" gives two account numbers. Rows are cleared after reading, so a later record
        // of the same page dim finds none and the first result stands; a page dim with no rows
        // gets no entry, which callers treat as an empty scope.
        Map<Long, List<String>> dimPage2Scope = new HashMap<>(16);
        for (DynamicObject recallObject : recallObjects) {
            long pageDimId = recallObject.getLong(PAGE_DIM_ID);
            DynamicObject pageDimDy = pageDims.get(pageDimId);
            DynamicObjectCollection dimMemNumberDys = pageDimDy.getDynamicObjectCollection("dimscope");
            dimMemNumberDys.stream().forEach(dimMemNumbers -> {
                String dimMemZip = dimMemNumbers.getString("memnumbers");
                String dimMemUncompress = ObjectSerialUtil.uncompress4GZip(dimMemZip);
                List<String> dimMemNumberList = com.google.common.collect.Lists.newArrayList(dimMemUncompress.split(";"));
                dimPage2Scope.putIfAbsent(pageDimId, dimMemNumberList);
            });
            dimMemNumberDys.clear();

        }
        return dimPage2Scope;
    }


    private Map<Long, List<String>> buildDim2ScopeMapAndMemberScope(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase,
                                                                    List<DynamicObject> allPageDimRun) {
        // A page dim with several entries yields several run records; the set reduces them to one
        // id each.
        Set<Long> pageDimIdsRun = allPageDimRun.stream().map(dy -> dy.getLong(PAGE_DIM_ID)).collect(Collectors.toSet());
        return buildDim2ScopeMapAndMemberScope(dimAndCase, pageDimIdsRun, (Long) this.ctx.getModel().getId());
    }


    /**
     * 通过缓存构建维度成员集合结构，减少数据库查询次数
     *
     * @param dimAndCase
     * @param pageDimIdsRun 所有执行记录对应的模板集合
     * @param modelId 体系id
     * @return Map<Long, List < String>> 模板id为key，维度成员集合为value
     */
    private Map<Long, List<String>> buildDim2ScopeMapAndMemberScope(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase,
                                                                    Set<Long> pageDimIdsRun, long modelId) {
        // Each run page dim loses its stored scope and gets the scope of its case. case2Scope
        // caches the numbers per case id, so page dims sharing a case expand the members once and
        // share the same list instance.
        Map<Long, List<String>> dimPage2Scope = new HashMap<>(16);
        Map<Long, List<String>> case2Scope = new HashMap<>(16);

        pageDimIdsRun.forEach(pageDimId -> {
            // 获取方案对应的维度成员集合
            DynamicObject pageDimDy = dimAndCase.p1.get(pageDimId);
            DynamicObject caseDy = dimAndCase.p2.get(pageDimId);

            // 清空执行模板维度范围
            DynamicObjectCollection dimScopePages = pageDimDy.getDynamicObjectCollection("dimscope");
            dimScopePages.clear();

            long caseId = caseDy.getLong("id");
            DynamicObjectCollection dimScopeCase = caseDy.getDynamicObjectCollection("dimscope");
            // 缓存是否存在 成员数据集合
            if (!case2Scope.containsKey(caseId)) {
                // 解析维度成员范围，并转换为编码集合
                List<String> scopeNumbers = new ArrayList<>();
                dimScopeCase.stream().forEach(scope -> {
                    long memberId = scope.getLong("memberid");
                    int scopeValue = scope.getInt("scope");
                    fillScopeNumber(modelId, scopeNumbers, memberId, scopeValue);
                });

                // 成员数据编号集合更新
                case2Scope.put(caseId, scopeNumbers);
            }

            List<String> memNumberList = case2Scope.get(caseId);
            dimPage2Scope.put(pageDimId, memNumberList);

            // An empty scope stores no row, so a later recall reads no scope and queries all
            // accounts; the dimension of the stored row is taken from the case's first scope row
            // only.
            if (!memNumberList.isEmpty()) {
                // 保存范围
                Object dimension = dimScopeCase.stream().findFirst().map(scope -> scope.get("dimension")).get();
                DynamicObject newMember = dimScopePages.addNew();
                newMember.set("dimension", dimension);
                String memNumbers = String.join(";", memNumberList);
                newMember.set("memnumbers", ObjectSerialUtil.compress4GZip(memNumbers));
            }
        });
        return dimPage2Scope;
    }

    /**
     * Members are loaded from the Account entity, so case scope rows must reference account
     * members. The range value, through RangeEnum, decides which related members matchItems
     * reports, and the number of each match is appended.
     */
    private void fillScopeNumber(long modelId, List<String> scopeNumbers, long memberId, int scopeValue) {
        String entityNum = DimEntityNumEnum.ACCOUNT.getEntityNum();
        DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, entityNum, "id,number,longnumber");
        new MembRangeItem(entityNum, memberId, member.getString("number"),
                RangeEnum.getRangeByVal(scopeValue), false, modelId)
                .matchItems(c -> scopeNumbers.add(c.number));
    }


    private void analysisOneRecord(AnalysisParam analysisParam, DynamicObject dynamicObject, List<String> scopeNumbers,
                                   BiFunction<String, MDResultSet, BigDecimal> getMoney) {
        String computeType = dynamicObject.getString(COMPUTE_TYPE);
        String keyEntity = "Entity";
        String targetEntity = dynamicObject.getString(TARGET_ORG);
        String keyPeriodDimensionNum = "Period";
        String targetPeriod = dynamicObject.getString(TARGET_PERIOD);
        String sourceDim = dynamicObject.getString(SOURCE_DIM);
        String targetDim = dynamicObject.getString(TARGET_DIM);

        // Selects every dimension plus the money measure and drops null cells, so each row has
        // every dimKey for the target mapping below.
        SQLBuilder sql = new SQLBuilder(analysisParam.modelNumber);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.setIncludeNull(false);
        sql.addSelectField(analysisParam.dimKeys);

        String[] sourceDimSplit = sourceDim.split(DIM_SPLIT);

        // Each sourcedim pair becomes an equality filter, e.g. Account@A100 restricts Account to
        // A100; Entity, Period and Currency come from the pairs added in getPageDimRunLogDys.
        for (String oneDim : sourceDimSplit) {
            String[] keyAndNumber = oneDim.split(FIELD_VALUE_SPLIT);
            sql.addFilter(keyAndNumber[0], keyAndNumber[1]);
        }

        sql.addFilter("Scenario", dynamicObject.getString("scenario"));
        sql.addFilter("Year", dynamicObject.getString("year"));
        // An empty scope adds no Account filter; a non-empty one restricts Account to the expanded
        // members, on top of any Account pair above.
        if (!scopeNumbers.isEmpty()) {
            sql.addFilter("Account", scopeNumbers.toArray(new String[0]));
        }
        MDResultSet mdResultSet = OlapServiceHelper.queryData(sql);

        // Entity and Period go in first, so targetdim pairs with the same keys would replace them.
        Map<String, String> targetDim2Member = new HashMap<>(16);
        targetDim2Member.put(keyEntity, targetEntity);
        targetDim2Member.put(keyPeriodDimensionNum, targetPeriod);

        String[] targetDimSplit = targetDim.split(DIM_SPLIT);
        for (String oneDim : targetDimSplit) {
            String[] keyAndNumber = oneDim.split(FIELD_VALUE_SPLIT);
            targetDim2Member.put(keyAndNumber[0], keyAndNumber[1]);
        }

        while (mdResultSet.next()) {
            CellSet cellSets = analysisParam.cellSets;
            String[] dimKeys = analysisParam.dimKeys;
            Long modelId = analysisParam.modelId;
            String[] memberValues = new String[dimKeys.length];
            String[] srcMemberValues = new String[dimKeys.length];

            // Each dimension takes the configured target member if there is one, else the source
            // row's member: a source row with Account A200 and no Account in the target map keeps
            // A200, while Entity becomes the target org.
            for (int i = 0; i < dimKeys.length; i++) {
                String memberConfig = targetDim2Member.get(dimKeys[i]);
                String srcMemberNumber = mdResultSet.getString(dimKeys[i]);
                srcMemberValues[i] = srcMemberNumber;
                if (Objects.nonNull(memberConfig)) {
                    memberValues[i] = memberConfig;
                } else {
                    memberValues[i] = srcMemberNumber;
                }
            }
            Object originalValue = mdResultSet.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
            BigDecimal changeMoney = null;
            // A source row with a text, date, proportion or enum member, or with a non-numeric raw
            // value, contributes no change, but its target cell is still written with the existing
            // value when the target members are numeric.
            if (!(isNotNumberDataType(dimKeys, modelId, srcMemberValues)) && originalValue instanceof Number) {
                changeMoney = getMoney.apply(computeType, mdResultSet);
            }
            // Reading the current cell before writing lets several source rows and records
            // accumulate into one target cell.
            BigDecimal money = (BigDecimal) cellSets.get(memberValues);
            BigDecimal finalMoney = getFinalMoney(money, changeMoney);
            // Cells whose target members have a non-numeric type are never written.
            if (!isNotNumberDataType(dimKeys, modelId, memberValues)) {
                cellSets.set(memberValues, FacTabFieldDefEnum.FIELD_MONEY.getField(), finalMoney);
            }
        }
    }


    /**
     * Builds the member data-type map for the dimensions and returns true as soon as any member
     * carries TXT, DATETP, PROPORTION or ENUMTP; members absent from the map count as numeric.
     */
    private boolean isNotNumberDataType(String[] dimKeys, Long modelId, String[] memberValues) {
        Map<String, DataTypeEnum> dataTypeCache = getDataTypeCache(modelId, Arrays.asList(dimKeys));
        for (int i = 0; i < dimKeys.length; i++) {
            // Map keys are the dimension and member numbers joined by an underscore, e.g.
            // Account_A100.
            String key = dimKeys[i] + "_" + memberValues[i];
            DataTypeEnum dataTypeEnum = dataTypeCache.get(key);
            if (Objects.nonNull(dataTypeEnum) && (dataTypeEnum.getOIndex().equals(DataTypeEnum.TXT.getOIndex()) ||
                    dataTypeEnum.getOIndex().equals(DataTypeEnum.DATETP.getOIndex()) ||
                    dataTypeEnum.getOIndex().equals(DataTypeEnum.PROPORTION.getOIndex()) ||
                    dataTypeEnum.getOIndex().equals(DataTypeEnum.ENUMTP.getOIndex()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only dimensions listed as per-set data-type dimensions of the model, or whose members live
     * in bcm_userdefinedmembertree, contribute member data types; other dimensions add nothing.
     */
    private static Map<String, DataTypeEnum> getDataTypeCache(Long modelId, List<String> dims) {
        Map<String, DataTypeEnum> dataTypeCache = new HashMap<>();
        for (String dim : dims) {
            if (DataTypeEnum.getDataTypePerSetDims(modelId).contains(dim) ||
                    ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dim).equals("bcm_userdefinedmembertree")) {
                Map<String, DataTypeEnum> dataTypeMap =
                        MemberReader.getMemberDataType(modelId, DimEntityNumEnum.getEntieyNumByNumber(dim), dim);
                dataTypeCache.putAll(dataTypeMap);
            }
        }
        return dataTypeCache;
    }

    /**
     * Lists every property of the run-record entity, comma-joined, so queried records expose the
     * same fields that newly built ones set.
     */
    private String selectAll() {
        StringJoiner selectProp = new StringJoiner(DIM_SPLIT);
        MetadataServiceHelper.getDataEntityType(ENTITY_NAME).getProperties()
                .forEach(field -> selectProp.add(field.getName()));
        return selectProp.toString();
    }


    /**
     * Adds a change to the current cell: null and 40 give 40, 100 and 40 give 140, and a null
     * change returns the current value, null included.
     */
    private BigDecimal getFinalMoney(BigDecimal money, BigDecimal changeMoney) {
        if (Objects.isNull(money) && Objects.nonNull(changeMoney)) {
            return changeMoney;
        } else if (Objects.nonNull(money) && Objects.nonNull(changeMoney)) {
            return money.add(changeMoney);
        } else {
            return money;
        }
    }

    /**
     * Shared state for one runFromRecords call: the dimension order, the CellSet that accumulates
     * target cells, and the model id and number used for queries and type lookups.
     */
    private static class AnalysisParam {
        private String[] dimKeys;
        private CellSet cellSets;
        private String modelNumber;
        private Long modelId;

        public AnalysisParam(long modelId, Collection<DynamicObject> runObjects) {
            this.modelId = modelId;
            Map<String, String> dimensionNumMap = DimensionServiceHelper.getDimensionNumMapped(modelId);

            // The key order of the dimension map fixes the column order of every query, cell key
            // and save command in one run.
            dimKeys = dimensionNumMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList()).toArray(new String[0]);
            this.cellSets = new CellSet(dimKeys,
                    new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            this.cellSets.setFromQuery(false);

            // The model number comes from the first record's model field and stays null when the
            // collection is empty.
            runObjects.stream().findFirst().ifPresent(runObject ->
                    this.modelNumber = runObject.getString("model"));
        }
    }

    /**
     * Run-record fields that identify one target slice; recallOrReRunByPageDimIds groups and
     * filters by them in this order.
     */
    private static final String[] commDim = {MODEL_NUMBER, TARGET_ORG, SCENARIO, YEAR, TARGET_PERIOD};
}
