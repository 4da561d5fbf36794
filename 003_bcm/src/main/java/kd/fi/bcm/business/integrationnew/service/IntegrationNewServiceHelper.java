/*
 * Runs one data-integration subtask and records its outcome in the execution record and in
 * bcm_isschemecollectlog rows. execute builds the service class that the context names and runs it
 * between executeBefore, which marks the record RUNNING, and executeAfter, which writes the result
 * and may then run business rules. Subtasks of one org, scheme and currency share counters in the
 * context's custom parameters (servicenum, servicetotalnum, servicefailnum, insertCount,
 * servicefailMsg). Every result write therefore runs under a distributed lock keyed on those three
 * names. Whichever subtask finishes last writes the summary row, and a sentinel value keeps the
 * error row from being written twice.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.alibaba.fastjson.JSON;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ExecuteOperationEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * 数据集成服务助手
 *
 */
public class IntegrationNewServiceHelper {

    /**
     * Shared watch logger; execute starts its watch before the three phases and reports through it
     * when they finish.
     */
    protected static WatchLogger log= BcmLogFactory.getWatchLogInstance(IntegrationNewServiceHelper.class);

    //错误日志只写一次的标记值
    private static final int ctrlErrorLogOnlyOne = 666;

    /**
     * Custom-param key for the epoch millis stored in doExecute; addSuccessLog copies it into
     * modifydate and writeSuccessLog subtracts it to get the elapsed time.
     */
    private static final String STARTTIME = "startTime";

    /**
     * Custom-param key for the epoch millis stored just before a final success or error row is
     * written.
     */
    private static final String ENDTIME = "endtime";

    /**
     * 数据集成执行入口
     */
    public static Object execute(IIntegrateContext context) {
        log.startWatch();
        // The order matters: executeBefore marks the record RUNNING, doExecute runs the service,
        // and executeAfter writes the result and decrements the shared counter. An exception from
        // any of the three, lock timeouts included, is caught below and sent to writeErrorLog, so
        // these phases never throw out of execute, which always returns null.
        try {
            executeBefore(context);
            doExecute(context);
            executeAfter(context);
            log.warn("--execute--");
        }catch(Exception e){
            // Business exceptions keep only their message text; any other exception is rendered in
            // full by ThrowableHelper before it is logged and written.
            String errorStr = e instanceof KDBizException ? e.getMessage() : ThrowableHelper.toString(e);
            log.error("--execute--\n"+errorStr);
            writeErrorLog(context, errorStr);
        }
        return null;
    }

    /**
     * 异步执行
     */
    public static Object executeAsyn(IIntegrateContext ctx) {
        return null;
    }

    private static void doExecute(IIntegrateContext context) {
        AbstractIntegrateService servive = null;
        try {
            // The context's service class must extend AbstractIntegrateService and have a public
            // constructor taking IIntegrateContext. Any reflective failure, including a cast error
            // or an exception thrown inside the constructor, becomes a KDBizException naming the
            // org and scheme. execute then writes that exception through writeErrorLog.
            servive = (AbstractIntegrateService)context.getServiceClass()
                    .getConstructor(IIntegrateContext.class)
                    .newInstance(context);
        }catch(Throwable e) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有找到服务: %s", "IntegrationNewServiceHelper_1", "fi-bcm-business"), context.getOrg().p2 + "--" + context.getSchema().p2));
        }
        if(servive == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有找到服务: %s", "IntegrationNewServiceHelper_1", "fi-bcm-business"), context.getOrg().p2 + "--" + context.getSchema().p2));
        }
        // 开始时间
        context.putCustomParam(STARTTIME, System.currentTimeMillis());
        // 执行
        servive.execute();
    }

    /**
     * Writes the result row under the lock and then clears the msg and log params. After that it
     * runs business rules on one of two paths, chosen by the P002 global parameter.
     */
    private static void executeAfter(IIntegrateContext ctx){
        // 调试模式
        if (DebugServiceHelper.isDebugModel()) {
            // In debug mode the debug row replaces the success accounting. The msg text it used is
            // cleared right after it is written.
            mutexLog(IntegrationNewServiceHelper::addDebugLog, ctx);
            ctx.putCustomParam("msg",null);
        }

        else {
            mutexLog(IntegrationNewServiceHelper::addSuccessLog, ctx);
        }

        // The execution record is dropped from the context once this subtask's result has been
        // written.
        ctx.putCustomParam("log",null);
        //执行公式模版
        if (ConfigServiceHelper.getGlobalBoolParam("P002")) {
            // P002 path: rules run only when the model allows automatic execution. Each dimension
            // parameter comes from the context; the scene comes from the scene custom param, which
            // must then be set.
            if(HWModelParamUtil.getIsExecuteRule(ctx.getModel().p1)){ //自动执行编辑公式
                Pair<Long, String> scence = (Pair<Long, String>) ctx.getCustomParam("scene");
                BizRuleExecParam p = new BizRuleExecParam(ctx.getModel().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, ctx.getOrg().p1, ctx.getOrg().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, ctx.getFy().p1, ctx.getFy().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, ctx.getPeriod().p1, ctx.getPeriod().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, ctx.getCurrency().p1, ctx.getCurrency().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, scence.p1, scence.p2);

                // Rules are loaded only when noTemplate is set. The query takes every enabled,
                // non-deleted bcm_bizruleentity of the model, ordered by executeseq, and parses
                // the ids from the keys of the cached map.
                Object noTemplate = ctx.getCustomParam("noTemplate");
                List<Long> ruleIds = new ArrayList<>();
                if(null != noTemplate){
                    QFilter filter1 = new QFilter("model", "=", ctx.getModel().p1);
                    filter1.and("deletestatus", "=", false);
                    filter1.and("status", "=", "1");
                    ruleIds = BusinessDataServiceHelper.loadFromCache("bcm_bizruleentity",
                        "id", new QFilter[]{filter1}, "executeseq")
                        .keySet().stream().map(e -> Long.parseLong(e.toString())).collect(Collectors.toList());
                    if(null != ruleIds && !ruleIds.isEmpty()){
                        BizRuleExecStarter.execBizRule(ruleIds, p, true, false);
                    }
                }
            }
        }else{//根据数据采集方案关联的规则方案执行

            // 只有定时任务且最后一个采集任务才执行规则
            if(ctx.getCustomParam("isFromSchedule") != null
                    && (boolean) ctx.getCustomParam("isFromSchedule")
                    && isLastService(ctx)) {
                // Non-P002 path: rules linked to the scheme run only for scheduled runs, and only
                // once isLastService sees the shared counter at zero.
                execBizRule(ctx);
            }
        }
    }

    /**
     * Looks up the servicenum entry keyed by org name plus scheme name, without the currency. The
     * entry must exist, since the Integer is unboxed; the method returns true only when the entry
     * is 0.
     */
    private static boolean isLastService(IIntegrateContext ctx) {
        Map<String, Integer> servicenums = (Map<String, Integer>) ctx.getCustomParam("servicenum");
        int servicenum = servicenums.get(ctx.getOrg().p2 + ctx.getSchema().p2);
        if(servicenum != 0) {
            return false;
        }
        return true;
    }

    /**
     * Loads the rule ids that are in force for the current period. It then runs them once per
     * entry of the org2currency map, with the entries grouped by currency pair. For example, {1→C,
     * 2→C, 3→D} groups into C:[1,2] and D:[3], which gives three executions, each carrying
     * currency C or D.
     */
    private static void execBizRule(IIntegrateContext ctx) {
        List<Long> bizRuleIds = getBizRuleIds(ctx.getModel().p1, ctx.getPeriod().p1);
        Map<Long, Pair<Long, String>> currencys = (Map<Long, Pair<Long, String>>) ctx.getCustomParam("org2currency");
        // 获取币别-组织
        Map<Pair<Long, String>, List<Map.Entry<Long, Pair<Long, String>>>> map = currencys.entrySet()
                .stream().collect(Collectors.groupingBy(c->c.getValue()));
        // 分币别-执行公式
        map.forEach((k, v) -> {
            for (Map.Entry<Long, Pair<Long, String>> entry : v) {
                BizRuleExecParam p = new BizRuleExecParam(ctx.getModel().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, k.p1, k.p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, entry.getValue().p1, entry.getValue().p2);
                setCommonParams(p, ctx);
                BizRuleExecStarter.execBizRule(bizRuleIds, p, false);
            }
        });
    }

    /**
     * Loads every bcm_isbizrule row of the model with all of its fields. It keeps the bizrule_id
     * of each row whose period scope admits periodid, in load order.
     */
    private static List<Long> getBizRuleIds(Long modelid, Long periodid) {
        List<Long> bizRuleIds = new ArrayList<>();
        DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_isbizrule", String.join(",", EntityMetadataCache.getDataEntityType("bcm_isbizrule").getAllFields().keySet()),
                new QFilter[]{new QFilter("model", "=", modelid)});
        for (DynamicObject d : doc) {
            Long bizruleid = d.getLong("bizrule_id");
            // 判断该规则是否生效
            if (isEffective(modelid, bizruleid, periodid)) {
                bizRuleIds.add(bizruleid);
            }
        }
        return bizRuleIds;
    }

    /**
     * Reads the rule's scope rows on the model's period dimension. No rows means the rule holds in
     * every period. Otherwise the period must equal one scope member: with members {P1, P3},
     * period P3 gives true and P2 gives false.
     */
    private static boolean isEffective(Long modelid, Long bizruleid, Long periodId) {
        long periodDimensionId = BizRuleUtil.getPeriodDimensionId(modelid);
        QFilter filter = new QFilter("bizrule", "=", bizruleid);
        filter.and("dimension", "=", periodDimensionId);
        DynamicObjectCollection scopeColl = QueryServiceHelper.query("bcm_bizrulescope", "member", new QFilter[]{filter});
        if (scopeColl == null || scopeColl.isEmpty()) {
            // 没有成员表示全部有效
            return true;
        }
        for (DynamicObject scope : scopeColl) {
            if (periodId.longValue() == scope.getLong("member")) {
                // 该会计期间生效
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the fiscal year, period and scene pairs that every execBizRule call shares. The scene
     * custom param must hold a Pair, or scence.p1 fails.
     */
    private static void setCommonParams(BizRuleExecParam p, IIntegrateContext ctx) {
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, ctx.getFy().p1, ctx.getFy().p2);
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, ctx.getPeriod().p1, ctx.getPeriod().p2);
        Pair<Long, String> scence = (Pair<Long, String>) ctx.getCustomParam("scene");
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, scence.p1, scence.p2);
    }

    /**
     * Runs under mutexLog for each successful subtask, with the key built from the org, scheme and
     * currency names. It adds this subtask's inserted-row count, notes the trace id and decrements
     * servicenum. The subtask that brings the counter to zero writes either the unmapped-members
     * row or the success row. Any other subtask either advances the finished count or, if it is
     * the last one still running after earlier failures, writes the error row.
     */
    private static DynamicObject addSuccessLog(IIntegrateContext ctx) {
        // 更新执行记录表
        DynamicObject schemeLog = (DynamicObject) ctx.getCustomParam("log");
        int status = schemeLog.getInt("collectstatus");
        String serviceSchemeKey = ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2;
        Map<String, Integer> servicenums = (Map<String, Integer>) ctx.getCustomParam("servicenum");
        int servicenum = servicenums.get(serviceSchemeKey);
        //为失败，则不累计统计条数
        if(CollectStatusEnum.FAIL.getValue() != status && servicenum > 0) {
            // This subtask's inserted-row count; a missing param counts as 0. The count is added
            // only while the record is not FAIL and the counter has not yet reached zero.
            int count = ctx.getCustomParam("InsertOlapCount") == null ? 0 : (int) ctx.getCustomParam("InsertOlapCount");
            Map<String, Integer> insertCount = (Map<String, Integer>) ctx.getCustomParam("insertCount");
            Integer totalCount = insertCount.getOrDefault(serviceSchemeKey, 0);
            insertCount.put(serviceSchemeKey, totalCount + count);
        }
        addTraceId(serviceSchemeKey, ctx);
        // 子任务完成
        servicenums.put(serviceSchemeKey, --servicenum);
        // 不存在 且最后一个子任务，记录未映射成员
        if(ctx.getCustomParam("reportList") != null && servicenum == 0) {
            DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
            DynamicObject dyObj = new DynamicObject(logObj.getDynamicObjectType());
            dyObj.set("id", GlobalIdUtil.genGlobalLongId());
            dyObj.set("model", ctx.getModel().p1);
            dyObj.set("fy",ctx.getFy().p1);
            dyObj.set("period",ctx.getPeriod().p1);
            Pair<Long, String> currency = (Pair<Long, String>) ctx.getCustomParam("currency");
            dyObj.set("currency",currency.p1);
            dyObj.set("org",ctx.getOrg().p1);
            dyObj.set("scheme",ctx.getSchema().p1);
            dyObj.set("dimmembers", "");
            dyObj.set("datafrom", null);
            dyObj.set("error", String.format(ResManager.loadKDString("存在未映射成员：reportList:%s", "IntegrationNewServiceHelper_8", "fi-bcm-business"), JSON.toJSONString(ctx.getCustomParam("reportList"))));
            dyObj.set("result", ResManager.loadKDString("空", "IntegrationNewServiceHelper_0", "fi-bcm-business"));
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collecttime", getCurrentDate());
            dyObj.set("executerec", schemeLog.getLong("id"));
            // 导入方式及清空配置
            dyObj.set("importmode", ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1));
            // A subLength of -1 turns off truncation in setImportmode, so the full
            // clear-configuration text is stored.
            dyObj.set("clearconfig", setImportmode(ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1), ctx.getModel().p1, ctx.getSchema().p1, -1));
            dyObj.set("impmodedimmem", ISImportModeUtil.getImportModeDimMem(ctx.getSchema().p1));
            SaveServiceHelper.save(new DynamicObject[]{dyObj});
        }

        //如果全部成功，做修改
        if(ctx.getCustomParam("reportList") == null
                && CollectStatusEnum.FAIL.getValue() != status
                && servicenum == 0) {
            // Every subtask finished, none left a FAIL status and there are no unmapped members:
            // the record becomes SUCCESS for both check and collect. modifydate takes the
            // STARTTIME millis, and endtime takes the current millis.
            schemeLog.set("checkstatus", CheckStatusEnum.SUCCESS.getValue());
            schemeLog.set("collectstatus", CollectStatusEnum.SUCCESS.getValue());
            schemeLog.set("modifydate", ctx.getCustomParam(STARTTIME));
            // 结束时间 + 耗时时间
            ctx.putCustomParam(ENDTIME, System.currentTimeMillis());
            schemeLog.set("endtime", ctx.getCustomParam(ENDTIME));
            OperateOption op = OperateOption.create();
            // The save carries updateModifyDate=false, so modifydate keeps the start time set
            // above and does not take the save time.
            op.setVariableValue("updateModifyDate", "false");
            SaveServiceHelper.save(new DynamicObject[]{schemeLog}, op);
            writeSuccessLog(ctx, schemeLog);
        }
        //如果其中有一个失败了，就更新为失败
        if(servicenum != 0) {
            Integer servicenumtotal = (Integer) ctx.getCustomParam("servicetotalnum");
            Map<String, Integer> servicefailnum = (Map<String, Integer>) ctx.getCustomParam("servicefailnum");
            String serviceSchemeKeyFail = serviceSchemeKey + "fail";
            Integer num = servicefailnum.get(serviceSchemeKeyFail);
            if(servicenumtotal - num <= 1) {
                //如果其他已经失败了 或者 在执行最后一个,就对报错log写入,其余的报错不记入
                Map<String, String> servicefailMsg = (Map<String, String>) ctx.getCustomParam("servicefailMsg");
                String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";
                // This subtask's count was already added to insertCount above. Zeroing it stops
                // writeErrorLog from adding it a second time.
                ctx.putCustomParam("InsertOlapCount", 0);
                // mutexLog already holds a lock under this exact name. It is force-released first
                // because writeErrorLog calls mutexLog again with the same name.
                DLock.forceUnlock(new String[]{"fi.bcm.IntegrationNewServiceHelper."
                        + ctx.getOrg().p2 + ctx.getSchema().p2
                        + ctx.getCurrency().p2 + "log"});
                writeErrorLog(ctx, servicefailMsg.get(serviceSchemeKeyFailMsg));
            } else {
                servicefailnum.put(serviceSchemeKeyFail, ++num);
            }
        }
        return schemeLog;
    }

    /**
     * Keeps a comma-separated list of trace ids per key in servicefailMsg and skips an id the list
     * already contains. For example, t1 then t2 stores "t1,t2", and t1 again leaves the list
     * unchanged. A request with no trace id adds nothing.
     */
    private static void addTraceId(String serviceSchemeKey, IIntegrateContext ctx) {
        String traceId = RequestContext.get().getTraceId();
        if (traceId == null) {
            return;
        }
        Map<String, String> servicefailMsg = (Map<String, String>) ctx.getCustomParam("servicefailMsg");
        String traceId2 = servicefailMsg.get(serviceSchemeKey + "traceId");
        if (traceId2 == null) {
            servicefailMsg.put(serviceSchemeKey + "traceId", traceId);
        } else if (!traceId2.contains(traceId)) {
            servicefailMsg.put(serviceSchemeKey + "traceId", traceId2 + "," + traceId);
        }
    }

    /**
     * Builds the success row. Its error text is the inserted-row count, then the spendTimeMessage
     * and checkresult params, then the trace-id list and the timeUser text. The row also carries
     * the import-mode text and the elapsed time, and the schedule status log is then set to
     * SUCCESS.
     */
    private static void writeSuccessLog(IIntegrateContext ctx, DynamicObject schemeLog) {
        Boolean isEntryIntergate = (Boolean) ctx.getCustomParam("isEntryIntergate");
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
        logObj.set("id", GlobalIdUtil.genGlobalLongId());
        logObj.set("model", ctx.getModel().p1);
        logObj.set("fy",ctx.getFy().p1);
        logObj.set("period",ctx.getPeriod().p1);
        Pair<Long, String> currency = (Pair<Long, String>) ctx.getCustomParam("currency");
        logObj.set("currency",currency.p1);
        logObj.set("org",ctx.getOrg().p1);
        logObj.set("scheme",ctx.getSchema().p1);
        logObj.set("batch", ctx.getCustomParam("batchname"));
        logObj.set("dimmembers", "");
        logObj.set("datafrom", null);
        //记录集成耗时
        String spendTimeMessage = ctx.getCustomParam("spendTimeMessage") == null ? "" : (String) ctx.getCustomParam("spendTimeMessage");
        String checkresult = ctx.getCustomParam("checkresult") == null ? "" : (String) ctx.getCustomParam("checkresult");
        Map<String, Integer> insertCount = (Map<String, Integer>) ctx.getCustomParam("insertCount");
        String serviceSchemeKey = ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2;
        Integer totalCount = insertCount.getOrDefault(serviceSchemeKey, 0);
        String countStr = String.format(ResManager.loadKDString("集成条数：%s;", "IntegrationNewServiceHelper_15", "fi-bcm-business"), totalCount);
        String msg = countStr.concat(spendTimeMessage).concat(checkresult);
        String traceMsg = getTraceIdMsg(serviceSchemeKey, ctx);
        String interfaceMsg = getInterfaceMsg(serviceSchemeKey, ctx);
        logObj.set("error", msg + traceMsg + interfaceMsg);
        logObj.set("result", ResManager.loadKDString("采集成功", "IntegrationNewServiceHelper_9", "fi-bcm-business"));
        logObj.set("collector", RequestContext.get().getUserId());
        logObj.set("collecttime", getCurrentDate());
        logObj.set("executerec", schemeLog.getLong("id"));
        logObj.set("collectorstate", CollectStatusEnum.SUCCESS.getValue());
        logObj.set("checkstate", CheckStatusEnum.SUCCESS.getValue());
        // 导入方式及清空配置
        logObj.set("importmode", ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1));
        logObj.set("clearconfig", setImportmode(ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1), ctx.getModel().p1, ctx.getSchema().p1, -1));
        logObj.set("impmodedimmem", ISImportModeUtil.getImportModeDimMem(ctx.getSchema().p1));
        // Both params must hold Longs here: ENDTIME was stored just before by addSuccessLog. For
        // example, a spend of 3723456 ms formats as 1 hour, 2 minutes, 3 seconds and 456 ms.
        Long spend = ((Long)ctx.getCustomParam(ENDTIME) - (Long)ctx.getCustomParam(STARTTIME));
        StringBuilder sb = calculate(spend);
        StringBuilder spendString = new StringBuilder();
        // Calls getDate on both endtime and modifydate, which addSuccessLog has just set on the
        // record.
        log.info(spendString.append("cost and starttime endtime:").append(spend).append(",").append(schemeLog.getDate("endtime").getTime()).append(",")
                .append(schemeLog.getDate("modifydate").getTime()).append(",").append(sb).toString());
        logObj.set("spend", sb.toString());
        // Step B marks an entry-level integration and step A any other run. For DI-sourced runs,
        // setDIParam may then override the step.
        if(isEntryIntergate != null && isEntryIntergate) {
            logObj.set("step", "B");
        } else {
            logObj.set("step", "A");
        }

        String issrc = (String) ctx.getCustomParam("issrc");
        if(issrc != null && issrc.equals(IntegrateProductEnum.DIProduct.getNumber())) {
            String operation  = ctx.getCustomParam("operation").toString();
            setDIParam(logObj, operation);
        }

        SaveServiceHelper.save(new DynamicObject[]{logObj});

        updateScheduleLog(ctx, CollectStatusEnum.SUCCESS.getValue());

    }

    /**
     * Returns the text stored under key+"timeUser" in servicefailMsg, or an empty string when
     * either the map or the entry is missing.
     */
    private static String getInterfaceMsg(String serviceSchemeKey, IIntegrateContext ctx) {
        Map<String, String> servicefailMsg = (Map<String, String>) ctx.getCustomParam("servicefailMsg");
        if (servicefailMsg == null) {
            return "";
        }
        String timeUserKey = serviceSchemeKey + "timeUser";
        return servicefailMsg.get(timeUserKey) == null ? "" : servicefailMsg.get(timeUserKey);
    }

    /**
     * 设置DI参数
     * @param log bcm_isschemecollectlog
     * @param operation
     */
    public static void setDIParam(DynamicObject log, String operation) {
        //日志来源，集成 or DI
        log.set("logsource", "di");
        //DI 只会有一个任务，没有分子任务，所以步骤写死
        if (operation != null && operation.equals(DIOperationEnum.OpConvert.getNumber())) {
            // Only the convert, export and execute-all DI operations change the step. Any other
            // operation, or null, keeps the step the caller set, while logsource becomes di in
            // every case.
            log.set("step", ExecuteOperationEnum.TRANSFORMATION.getValue());
        } else if (operation != null && operation.equals(DIOperationEnum.OpExport.getNumber())) {
            log.set("step", ExecuteOperationEnum.EXPORT.getValue());
        } else if (operation != null && operation.equals(DIOperationEnum.OpExecuteAll.getNumber())) {
            log.set("step", ExecuteOperationEnum.ACTION_COLLECT.getValue());
        }
    }

    /**
     * Splits the milliseconds into hours, minutes, seconds and milliseconds and appends only the
     * parts above zero. Hours are not capped at 24. For example, 61005 gives 1 minute, 1 second
     * and 5 ms. Zero or a negative spend leaves every part at zero or below, so the result is the
     * 0-seconds text.
     */
    public static StringBuilder calculate(Long spend){
        long mi = spend % 1000;
        long se = (spend / 1000) % 60;
        long min = (spend / 1000 / 60) % 60;
        long hour = (spend / 1000 / 60 / 60);
        StringBuilder sb = new StringBuilder();
        if(hour > 0) {
            sb.append(hour).append(ResManager.loadKDString("小时", "IntegrationNewServiceHelper_10", "fi-bcm-business"));
        }
        if(min > 0) {
            sb.append(min).append(ResManager.loadKDString("分钟", "IntegrationNewServiceHelper_11", "fi-bcm-business"));
        }
        if(se > 0) {
            sb.append(se).append(ResManager.loadKDString("秒", "IntegrationNewServiceHelper_12", "fi-bcm-business"));
        }
        if(mi > 0) {
            sb.append(mi).append(ResManager.loadKDString("毫秒", "IntegrationNewServiceHelper_13", "fi-bcm-business"));
        }
        if(StringUtils.isEmpty(sb.toString())) {
            sb.append(ResManager.loadKDString("0秒", "IntegrationNewServiceHelper_14", "fi-bcm-business"));
        }
        return sb;
    }

    // 调试日志
    private static DynamicObject addDebugLog(IIntegrateContext ctx) {
        // Decrements the shared counter just as the success path does. Only the subtask that
        // brings it to zero writes the debug row, which carries the msg text; that subtask also
        // marks the record SUCCESS with endtime set to the current Date.
        Map<String, Integer> servicenums = (Map<String, Integer>) ctx.getCustomParam("servicenum");
        int servicenum = servicenums.get(ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2);
        String s = ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2;
        servicenums.put(s, --servicenum);
        // 最后一次执行
        if(servicenum == 0) {
            DynamicObject schemeLog = (DynamicObject) ctx.getCustomParam("log");
            DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
            DynamicObject dyObj = new DynamicObject(logObj.getDynamicObjectType());
            dyObj.set("id", GlobalIdUtil.genGlobalLongId());
            dyObj.set("model", ctx.getModel().p1);
            dyObj.set("fy",ctx.getFy().p1);
            dyObj.set("period",ctx.getPeriod().p1);
            Pair<Long, String> currency = (Pair<Long, String>) ctx.getCustomParam("currency");
            dyObj.set("currency",currency.p1);
            dyObj.set("org",ctx.getOrg().p1);
            dyObj.set("scheme",ctx.getSchema().p1);
            dyObj.set("dimmembers", "");
            dyObj.set("datafrom", null);
            dyObj.set("batch", ctx.getCustomParam("batchname"));
            dyObj.set("error", String.format("Debug Info:\n%s", new Object[]{ctx.getCustomParam("msg")}));
            dyObj.set("result", ResManager.loadKDString("空", "IntegrationNewServiceHelper_0", "fi-bcm-business"));
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collecttime", getCurrentDate());
            dyObj.set("executerec", schemeLog.getLong("id"));

            // 写完成状态
            schemeLog.set("collectstatus", CollectStatusEnum.SUCCESS.getValue());
            schemeLog.set("endtime", getCurrentDate());

            String issrc = (String) ctx.getCustomParam("issrc");
            if(issrc != null && issrc.equals(IntegrateProductEnum.DIProduct.getNumber())) {
                String operation  = ctx.getCustomParam("operation").toString();
                setDIParam(dyObj, operation);
            }

            SaveServiceHelper.save(new DynamicObject[]{dyObj});
            SaveServiceHelper.save(new DynamicObject[]{schemeLog});
            return dyObj;
        }
        return null;
    }


    /**
     * 写结果日志互斥处理
     * @param consumer
     * @param ctx
     */
    private static void mutexLog(Consumer<IIntegrateContext> consumer, IIntegrateContext ctx){
        // The lock name joins the org, scheme and currency names, so subtasks of one such
        // combination write their results one at a time. The wait is up to 10000 ms; on a timeout
        // an IllegalArgumentException is thrown, and try-with-resources releases the lock after
        // the consumer runs.
        try(DLock lock = DLock.create("fi.bcm.IntegrationNewServiceHelper."+ ctx.getOrg().p2
                + ctx.getSchema().p2 + ctx.getCurrency().p2 + "log")) {
            if(!lock.tryLock(10000)) {
                throw new IllegalArgumentException(ResManager.loadKDString("获取锁失败", "IntegrationNewServiceHelper_2", "fi-bcm-business"));
            }
            consumer.accept(ctx);
        }
    }



    /**
     * 同步错误时要写日志 bcm_isschemecollectlog
     */
    public static void writeErrorLog(IIntegrateContext context, String errorMsg) {
        // A missing servicetotalnum counts as one subtask, which skips the counting branch, so the
        // error row is written at once.
        Integer servicenumtotal = (Integer) context.getCustomParam("servicetotalnum");
        servicenumtotal = servicenumtotal == null ? 1 : servicenumtotal;
        int count = context.getCustomParam("InsertOlapCount") == null ? 0 : (int) context.getCustomParam("InsertOlapCount");
        // Flags the key as complete-with-errors before the row is built. getFailStatus reads that
        // flag to pick COMPLETE over FAIL.
        markFail(context);
        String serviceSchemeKey = context.getOrg().p2 + context.getSchema().p2 + context.getCurrency().p2;
        addTraceId(serviceSchemeKey, context);
        // 只有一个子任务或者失败最后一个子任务，需要记录错误log
        if(servicenumtotal > 1) {
            Map<String, Integer> servicefailnum = (Map<String, Integer>) context.getCustomParam("servicefailnum");
            String serviceSchemeKeyFail = serviceSchemeKey + "fail";
            // counted in one step: subtasks run in parallel and may fail at once
            int num = servicefailnum.merge(serviceSchemeKeyFail, 1, Integer::sum) - 1;
            Map<String, Integer> insertCount = (Map<String, Integer>) context.getCustomParam("insertCount");
            Integer totalCount = insertCount.getOrDefault(serviceSchemeKey, 0);
            // 非最后一个子任务，置为失败，不记录错误log
            if(servicenumtotal - num > 1) {
                // A failing non-last subtask still adds its rows to insertCount and leaves its
                // message under key+"failMsg". A later subtask hands that message back to this
                // method.
                insertCount.put(serviceSchemeKey, totalCount + count);
                Map<String, String> servicefailMsg = (Map<String, String>) context.getCustomParam("servicefailMsg");
                String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";
                servicefailMsg.put(serviceSchemeKeyFailMsg, errorMsg);
                return;
            }
            // The last subtask reports the accumulated total plus its own count.
            count = totalCount + count;
        }
        Integer countFinal = count;

        mutexLog((ctx) -> {
            Map<String, Integer> servicenums = (Map<String, Integer>) ctx.getCustomParam("servicenum");
            String serviceSchemeKeyIn = ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2;
            int servicenum = servicenums.get(serviceSchemeKeyIn);
            // The servicenum entry is overwritten with the sentinel the first time an error row is
            // written. Any later call that finds the sentinel returns without writing a second
            // row.
            if (servicenum == ctrlErrorLogOnlyOne) {
                return;
            }
            servicenums.put(serviceSchemeKeyIn, ctrlErrorLogOnlyOne);

            // The status is COMPLETE when markFail flagged the key, and FAIL otherwise. The same
            // status goes to both the new row and the execution record.
            int failStatus = getFailStatus(ctx);
            DynamicObject schemeLog = (DynamicObject) ctx.getCustomParam("log");
            DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
            DynamicObject dyObj = new DynamicObject(logObj.getDynamicObjectType());
            dyObj.set("id", GlobalIdUtil.genGlobalLongId());
            dyObj.set("model", ctx.getModel().p1);
            dyObj.set("fy", ctx.getFy().p1);
            dyObj.set("period", ctx.getPeriod().p1);
            Pair<Long, String> currency = (Pair<Long, String>) ctx.getCustomParam("currency");
            dyObj.set("currency", currency.p1);
            dyObj.set("org", ctx.getOrg().p1);
            dyObj.set("scheme", ctx.getSchema().p1);
            dyObj.set("batch", ctx.getCustomParam("batchname"));
            dyObj.set("dimmembers", " ");
            dyObj.set("datafrom", " ");
            // 错误日志判断错误条数
            String errorMsgTotal = String.format(ResManager.loadKDString("集成条数：%s;", "IntegrationNewServiceHelper_15", "fi-bcm-business"), countFinal + ";");
            String traceMsg = getTraceIdMsg(serviceSchemeKeyIn, ctx);
            String interfaceMsg = getInterfaceMsg(serviceSchemeKey, ctx);
            dyObj.set("error", errorMsgTotal + traceMsg + interfaceMsg + errorMsg);
            dyObj.set("result", ResManager.loadKDString("空", "IntegrationNewServiceHelper_0", "fi-bcm-business"));
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collecttime", TimeServiceHelper.now());
            dyObj.set("executerec", schemeLog.getLong("id"));
            dyObj.set("collectorstate", failStatus);
            // 导入方式及清空配置
            dyObj.set("importmode", ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1));
            logObj.set("clearconfig", setImportmode(ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1), ctx.getModel().p1, ctx.getSchema().p1, -1));
            dyObj.set("clearconfig", setImportmode(ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1), ctx.getModel().p1, ctx.getSchema().p1, -1));
            dyObj.set("impmodedimmem", ISImportModeUtil.getImportModeDimMem(ctx.getSchema().p1));

            Boolean isEntryIntergate = (Boolean) ctx.getCustomParam("isEntryIntergate");
            if (isEntryIntergate != null && isEntryIntergate) {
                dyObj.set("step", "B");
            } else {
                dyObj.set("step", "A");
            }

            schemeLog.set("collectstatus", failStatus);
            // 结束时间 + 耗时时间
            ctx.putCustomParam(ENDTIME, System.currentTimeMillis());
            schemeLog.set("endtime", ctx.getCustomParam(ENDTIME));
            // The elapsed time is measured from the record's modifydate, which updateExeRec set
            // when the run started, and not from STARTTIME. modifydate must be non-null for
            // getDate().getTime() to succeed.
            Long spend = (long) ctx.getCustomParam(ENDTIME) - schemeLog.getDate("modifydate").getTime();
            StringBuilder sb = calculate(spend);

            dyObj.set("spend", sb.toString());

            OperateOption op = OperateOption.create();
            op.setVariableValue("updateModifyDate", "false");

            String issrc = (String) ctx.getCustomParam("issrc");
            if (issrc != null && issrc.equals(IntegrateProductEnum.DIProduct.getNumber())) {
                String operation = ctx.getCustomParam("operation").toString();
                setDIParam(dyObj, operation);
            }

            SaveServiceHelper.save(new DynamicObject[]{dyObj});
            // Saved with updateModifyDate=false, so modifydate stays at the start time that was
            // used for the elapsed time.
            SaveServiceHelper.save(new DynamicObject[]{schemeLog}, op);

            updateScheduleLog(ctx, CollectStatusEnum.FAIL.getValue());

        },context);
    }

    /**
     * Wraps the stored trace-id list in the localized TraceId text. The text is still produced
     * when no id was stored, and only a missing servicefailMsg map gives an empty string.
     */
    private static String getTraceIdMsg(String serviceSchemeKey, IIntegrateContext ctx) {
        Map<String, String> servicefailMsg = (Map<String, String>) ctx.getCustomParam("servicefailMsg");
        if (servicefailMsg == null) {
            return "";
        }
        String traceIdMsg = servicefailMsg.get(serviceSchemeKey + "traceId") == null
                ? "" : servicefailMsg.get(serviceSchemeKey + "traceId");
        return String.format(ResManager.loadKDString("TraceId是[%s];", "IntegrationNewServiceHelper_17", "fi-bcm-business"), traceIdMsg);
    }

    /**
     * Returns COMPLETE only when markFail stored 1 under key+"complete"; any other value, or no
     * entry, gives FAIL.
     */
    private static int getFailStatus(IIntegrateContext context) {
        Map<String, Integer> servicefailnum = (Map<String, Integer>) context.getCustomParam("servicefailnum");
        String serviceSchemeKey = context.getOrg().p2 + context.getSchema().p2 + context.getCurrency().p2;
        String serviceSchemeKeyComplete = serviceSchemeKey + "complete";
        Integer num = servicefailnum.get(serviceSchemeKeyComplete);
        if(num != null && num == 1) {
            return CollectStatusEnum.COMPLETE.getValue();
        } else {
            return CollectStatusEnum.FAIL.getValue();
        }
    }

    /**
     * 标记为完成失败
     * @param context
     */
    private static void markFail(IIntegrateContext context) {
        // The flag is set only when the context's complete param equals "complete". A missing
        // servicefailnum map leaves everything unchanged.
        Map<String, Integer> servicefailnum = (Map<String, Integer>) context.getCustomParam("servicefailnum");
        String serviceSchemeKey = context.getOrg().p2 + context.getSchema().p2 + context.getCurrency().p2;
        String serviceSchemeKeyComplete = serviceSchemeKey + "complete";
        if(servicefailnum == null) {
            return;
        }
        String failStatus = (String) context.getCustomParam("complete");
        if("complete".equals(failStatus)) {
            servicefailnum.put(serviceSchemeKeyComplete, 1);
        }
    }

    /**
     * Runs updateExeRec under the same result lock, so concurrent subtasks do not both move the
     * record to RUNNING.
     */
    private static void executeBefore(IIntegrateContext context) {
        mutexLog((ctx) -> updateExeRec(ctx), context);
    }

    /**
     * Only READY, ISCPROCESS and LINEUP records move to RUNNING, with the current user, local IP,
     * a cleared endtime and a blank paramjson. A record in any other status, such as one a sibling
     * subtask has already set to RUNNING, is left unsaved.
     */
    private static void updateExeRec(IIntegrateContext ctx) {
        DynamicObject existCol = (DynamicObject) ctx.getCustomParam("log");
        if (existCol != null) {
            int status = existCol.getInt("collectstatus");
            if (CollectStatusEnum.READY.getValue() == status || CollectStatusEnum.ISCPROCESS.getValue() == status
                    || CollectStatusEnum.LINEUP.getValue() == status) {
                existCol.set("modifier", RequestContext.get().getUserId());
                existCol.set("collectstatus", CollectStatusEnum.RUNNING.getValue());
                existCol.set("exeip", NetAddressUtils.getLocalIpAddress());
                // 集成中不更新最近开始执行时间
                if (CollectStatusEnum.ISCPROCESS.getValue() != status) {
                    existCol.set("modifydate", getCurrentDate());
                }
                // 结束时间置空
                existCol.set("endtime", null);
                // 参数填空
                existCol.set("paramjson", " ");
                SaveServiceHelper.save(new DynamicObject[]{existCol});
            }
        }
    }

    /**
     * get current date time
     */
    private static Date getCurrentDate(){
        // Current time in the system default zone, returned as a java.util.Date.
        return Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
    }

    // 设置导入方式及清空配置
    public static String setImportmode(Object formatValue, long modelId, Long schemeId, int subLength){
        // Returns the merge-mode name for a null or merge value. For replace mode with missing
        // target dimension members, it returns "replace：dim|m1;m2;" plus the clear-configuration
        // text; every other case gives an empty string. Only the first entry of the lacking-member
        // map is shown. A subLength of -1 disables truncation; for example, subLength 10 turns
        // "Account|A1;A2;" into "Account|A1...".
        if (!Objects.isNull(formatValue) && !ISImpModeEnum.MERGEIMPORT.getCode().equals(formatValue)) {
            if (ISImpModeEnum.REPLACEIMPORT.getCode().equals(formatValue)) {
                Map<Pair<String, String>, Set<Pair<String, String>>> tarLackDimMember = ISImportModeUtil.getTarLackDimMember(schemeId);
                if (tarLackDimMember != null) {
                    Map.Entry<Pair<String, String>, Set<Pair<String, String>>> next = tarLackDimMember.entrySet().iterator().next();
                    String members = next.getValue().stream().map(p -> p.p2).collect(Collectors.joining(";"));
                    String showName = next.getKey().p2 + "|" + members + ";";
                    if (subLength > -1 && showName.length() > subLength) {
                        showName = showName.substring(0, subLength) + "...";
                    }
                    showName = addClearConfig(showName, schemeId, modelId, subLength);
                    return ISImpModeEnum.REPLACEIMPORT.getName() + "：" + showName;
                }
            }

            return "";
        }
        return ISImpModeEnum.MERGEIMPORT.getName();
    }

    /**
     * Loads the scheme's clear-data configuration, groups it by dimension type and appends
     * "dimension|member" plus the scope text for each row. It stops once the combined length
     * passes subLength and then cuts the appended part so that, together with "...", it fits. For
     * example, showName 12 long with subLength 20 keeps 20−12−1 = 7 appended characters.
     */
    private static String addClearConfig(String showName, long id, long modelId, int subLength) {
        QFilter qf = new QFilter("isscheme", "=", id);
        DynamicObject[] configs = BusinessDataServiceHelper.load("bcm_iscleardataconfig", "dimmemberid,dimtype,membernumber,scope", new QFilter[]{qf});
        if (configs != null && configs.length != 0) {
            int showNameLength = showName.length();
            String dimtype = null;
            Integer scope = null;
            Long membId = null;
            DynamicObject dimObj = null;
            Map<String, DynamicObject> dimObjMap = new HashMap<>();
            StringBuilder sb = new StringBuilder();
            Map<String, List<DynamicObject>> configMap = getConfigMap(configs);
            boolean isEnoughLength = false;
            for (Map.Entry<String, List<DynamicObject>> map : configMap.entrySet()) {
                if (isEnoughLength) {
                    break;
                }
                for (DynamicObject dynamicObject : map.getValue()) {
                    dimtype = dynamicObject.getString("dimtype");
                    membId = dynamicObject.getLong("dimmemberid");
                    scope = dynamicObject.getInt("scope");
                    dimObj = getDimObj(dimtype, dimObjMap, modelId);

                    // Members are first looked up in the member cache under the dimension's
                    // memberform. getMemberName falls back to a query when the cached node has no
                    // usable id.
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId, dimObj.getString("memberform"), membId);
                    String memberName = getMemberName(member, membId, dimObj);
                    sb.append(dimObj.getString("name")).append("|").append(memberName).append(getScopeDesc(scope));
                    if (subLength > -1 && showNameLength + sb.length() > subLength) {
                        isEnoughLength = true;
                        break;
                    }
                }
            }
            return showName + (isEnoughLength ? sb.substring(0, subLength - showNameLength - 1) + "..." : sb.toString());
        }
        return showName;
    }

    /**
     * A node id of null or -1 means the cache has no such member. The name is then loaded through
     * IntegrateDispatcher2 and taken from the map entry keyed 0.
     */
    private static String getMemberName(IDNumberTreeNode member, Long membId, DynamicObject dimObj) {
        String memberName="";
        if (member.getId() != null && member.getId() != -1L) {
            memberName = member.getName();
        } else {
            List<Long> membIds = new ArrayList<>();
            membIds.add(membId);
            Pair<Integer, Map<Object, DynamicObject>> memberMap = IntegrateDispatcher2.getMember(dimObj, membIds);
            memberName = getMemberName(memberMap.p2);
        }
        return memberName;
    }

    /**
     * Caches dimension objects per dimtype within one addClearConfig call, so each dimension is
     * fetched only once.
     */
    private static DynamicObject getDimObj(String dimtype, Map<String, DynamicObject> dimObjMap, long modelId) {
        DynamicObject dimObj = null;
        if (dimObjMap.get(dimtype) == null) {
            dimObj = IntegrationUtil.getDimPair(modelId, dimtype);
            dimObjMap.put(dimtype, dimObj);
        } else {
            dimObj = dimObjMap.get(dimtype);
        }
        return dimObj;
    }

    /**
     * Groups the configs by dimtype and keeps the load order within each group. The order of the
     * groups follows HashMap iteration.
     */
    private static Map<String, List<DynamicObject>> getConfigMap(DynamicObject[] configs) {
        Map<String, List<DynamicObject>> configMap = new HashMap<>();
        List<DynamicObject> configList = null;
        for (DynamicObject dynamicObject : configs) {
            configList = configMap.computeIfAbsent(dynamicObject.getString("dimtype"), k -> new ArrayList<>());
            configList.add(dynamicObject);
        }
        return configMap;
    }

    /**
     * The VALUE_10 scope adds only the separator; every other scope adds its range name followed
     * by ";".
     */
    private static String getScopeDesc(Integer scope) {
        if (scope == RangeEnum.VALUE_10.getValue()) {
            return ";";
        }
        RangeEnum range = RangeEnum.getRangeByVal(scope);
        return range.getName() + ";";
    }

    /**
     * Reads the entry whose key is the Integer 0 and returns null when there is none.
     */
    private static String getMemberName(Map<Object, DynamicObject> memberMap){
        String name = null;
        if(memberMap.get(0) != null){
            name = memberMap.get(0).getString("name");
        }

        return name;
    }

    /**
     * Runs only when a scheduleLog id was passed in. It then loads that bcm_schedule_statuslog row
     * and saves the given collect status on it.
     */
    private static void updateScheduleLog(IIntegrateContext ctx, int status) {
        Long scheduleLog = (Long)ctx.getCustomParam("scheduleLog");
        if (scheduleLog == null) {
            return;
        }
        DynamicObject log = BusinessDataServiceHelper.loadSingle(scheduleLog, "bcm_schedule_statuslog");
        log.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
