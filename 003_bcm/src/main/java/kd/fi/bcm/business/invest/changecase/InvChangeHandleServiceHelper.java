/*
 * Pairs investment change-case page-dimension rows with the case records they belong to, and
 * reruns those pairs after a merge. `getDim2CaseMap` and `handleAfterMerge` both load page-dim
 * rows and pass them through `buildPageDimAndCase`. That method returns one map from dim id to dim
 * row and one from dim id to case row. `handleAfterMerge` hands that pair to
 * `InvCasePageDimRunService` while it holds a distributed lock built by `getLockKey`. The other
 * helpers build run-log records, convert a currency through the transaction-member utility, and
 * turn dim/member number entries into tree nodes after renaming a few member numbers.
 */
package kd.fi.bcm.business.invest.changecase;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;

public class InvChangeHandleServiceHelper {
    /**
     * 根据dim分录中选择的值 获取到dim字段和case绑定关系
     * @param selectedKey
     * @return
     */
    public static Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> getDim2CaseMap(Object[] selectedKey) {

        // Loads the selected page-dim rows with every property of the `bcm_invcasepagedim` entity
        // type, so the pairing step can read `case.id` and `id` from them.
        DynamicObject[] dims = BusinessDataServiceHelper.load(selectedKey,
                MetadataServiceHelper.getDataEntityType("bcm_invcasepagedim"));
        return buildPageDimAndCase(dims);
    }

    /**
     * Returns p1 as dim id to dim row and p2 as dim id to case row; a dim whose case id is not
     * among the loaded cases gets no p2 entry.
     */
    private static Pair<Map<Long,DynamicObject>, Map<Long,DynamicObject>> buildPageDimAndCase(DynamicObject[] dims) {
        // A multimap is used because several dims can share one case, e.g. dims 10 and 11 on case
        // 5 give {5:[10,11]}, and both end up mapped to case 5's row.
        ArrayListMultimap<Long, Long> caseId2Dim = ArrayListMultimap.create();
        Map<Long, DynamicObject> dim2Case = Maps.newHashMap();
        Map<Long, DynamicObject> id2DyDims = new HashMap<>(dims.length);
        for (DynamicObject invCasePageDim : dims) {
            long caseId = invCasePageDim.getLong("case.id");
            long dimId = invCasePageDim.getLong("id");
            id2DyDims.put(dimId,invCasePageDim);
            caseId2Dim.put(caseId, dimId);
        }
        // `keys()` yields a case id once per dim, so the example above passes [5,5] here.
        DynamicObject[] cases = BusinessDataServiceHelper.load(caseId2Dim.keys().toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_invchangecaseentity"));
        for (DynamicObject aCase : cases) {
            long id = aCase.getLong("id");
            List<Long> dimList = caseId2Dim.get(id);
            for (Long dimId : dimList) {
                dim2Case.put(dimId, aCase);
            }
        }
        return new Pair<>(id2DyDims, dim2Case);
    }

    public static void handleAfterMerge(ExecuteContext ctx) {
            // Page dims are matched on the context's model, scenario, year, target parent org and
            // target period, and rows with the RECALL status are left out.
            QFilter filter = new QFilter("model","=", ctx.getModel().id);
            filter.and("scenario","=", ctx.getScenario().id);
            filter.and("year","=", ctx.getFy().id);
            filter.and("tarparentorg","=",ctx.getOrg().id);
            filter.and("tarperiod","=", ctx.getPeriod().id);
            filter.and("status", "!=", InvCaseHandleRunStatusEnum.RECALL.getIndex());
            // The lock key holds only model, scenario and year, so reruns for different orgs or
            // periods of the same year wait on the same lock.
            try (DLock lock = DLock.create(getLockKey(ctx))) {
                try {
                    lock.lock();
                    DynamicObject[] dimPages = BusinessDataServiceHelper.load("bcm_invcasepagedim", InvCasePageDimService.allProperties(), filter.toArray());
                    // With no matching page dims the method returns inside the try, and the
                    // finally block still releases the lock.
                    if (dimPages == null || dimPages.length == 0) {
                        return;
                    }
                    Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase = buildPageDimAndCase(dimPages);
                    InvCasePageDimRunService invCasePageDimRunService = new InvCasePageDimRunService(ctx);
                    invCasePageDimRunService.reRunAfterMerge(dimAndCase);
                } finally {
                    lock.unlock();
                }
            }
    }

    /**
     * Joins the three id strings with no separator, e.g. model 1, scenario 2 and year 3 give
     * "123".
     */
    public static String getLockKey(ExecuteContext ctx) {
        String model = ctx.getModel().getId().toString();
        String scenario = ctx.getScenario().getId().toString();
        String fy = ctx.getFy().getId().toString();
        return model + scenario + fy;
    }

    /**
     * 调用交易币转换接口 获取转换后的币种
     * @param modelNum
     * @param orgid
     * @param currency
     * @param process
     * @return
     */
    public static String tranCurrency(String modelNum,Long orgid, String currency,String process) {
        // Looks up the org in the entity member tree and takes the model id from the found node
        // rather than from `modelNum`.
        IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelNum,"bcm_entitymembertree", orgid);
        long modelId = numberTreeNode.getModelId();
        // p2 of the returned pair is the converted currency; the org part of the pair is dropped.
        return TransMemberUtil.getTransOrgAndCurbyOrgId(numberTreeNode, modelId, process, currency).p2;

    }

    /**
     * 构建执行日志 先保存
     * @param dimPageId
     * @param caseId
     * @param resultType
     * @param reason
     */
    public static void buildLog(Long dimPageId, Long caseId, InvCaseHandleRunStatusEnum resultType, String reason,DynamicObject dimPageObject) {
        // Fills the same log fields as `buildLogDynamicObject`, with the current user and the
        // current time, and saves the single record at once.
        DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject("bcm_invchangehandlelog");
        logObject.set("casepagedim", dimPageId);
        logObject.set("case", caseId);
        logObject.set("status", resultType.getIndex());
        logObject.set("reason", reason);
        logObject.set("user", RequestContext.get().getUserId());
        logObject.set("handledate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{logObject});
    }

    /**
     * 构建执行日志 不保存
     * @param dimPageId
     * @param caseId
     * @param resultType
     * @param reason
     */
    public static DynamicObject buildLogDynamicObject(Long dimPageId, Long caseId, InvCaseHandleRunStatusEnum resultType, String reason) {
        // Returns the log record unsaved, so the caller decides when to save it, for example
        // together with other logs.
        DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject("bcm_invchangehandlelog");
        logObject.set("casepagedim", dimPageId);
        logObject.set("case", caseId);
        logObject.set("status", resultType.getIndex());
        logObject.set("reason", reason);
        logObject.set("user", RequestContext.get().getUserId());
        logObject.set("handledate", TimeServiceHelper.now());
        return logObject;
    }

    /**
     * 根据分录维度编码和成员编码 查找成员节点
     * @param entry
     * @param modelNumber
     * @return
     */
    public static Map<String, IDNumberTreeNode> tranEntryToNode(List<DynamicObject> entry, String modelNumber) {
        // Keyed by dim number, so a later entry with the same dim number replaces the node of an
        // earlier one.
        Map<String, IDNumberTreeNode> result = new HashMap<>(10);
        dimAndMem(entry, (dimNumber, memNumber) -> {
            IDNumberTreeNode tempNode = MemberReader.findMemberByNumber(modelNumber, dimNumber, memNumber);
            result.put(dimNumber, tempNode);
        });
        return result;
    }

    /**
     * Renames member numbers before use: ERpt becomes Rpt, EIRpt becomes IRpt and ERAdj becomes
     * RAdj. Entries with an empty dim or member number are skipped, and the rest reach `action` in
     * list order.
     */
    public static void dimAndMem(List<DynamicObject> entry, BiConsumer<String,String> action){
        for (DynamicObject object : entry) {
            String dimNumber = object.getString("dimnumber");
            String memNumber = object.getString("memnumber");
            if ("EIRpt".equals(memNumber)) {
                memNumber = "IRpt";
            }
            if ("EIRpt".equals(memNumber)) {
                memNumber = "IRpt";
            }
            // The comparison ignores case, e.g. "erpt" and "ERPT" both become "Rpt".
            if ("ERpt".equalsIgnoreCase(memNumber)) {
                memNumber = "Rpt";
            } else if ("EIRpt".equalsIgnoreCase(memNumber)) {
                memNumber = "IRpt";
            } else if ("ERAdj".equalsIgnoreCase(memNumber)) {
                memNumber = "RAdj";
            }
            // 维度或成员编码为空的分录跳过
            if (StringUtils.isEmpty(dimNumber) || StringUtils.isEmpty(memNumber)) {
                continue;
            }
            action.accept(dimNumber,memNumber);
        }
    }
}
