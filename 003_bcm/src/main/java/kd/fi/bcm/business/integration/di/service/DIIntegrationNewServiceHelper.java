/*
 * Runs one data-integration service for an org, scheme and currency, and records the outcome on a
 * scheme execution record, a collect log entry and an optional schedule status log. execute marks
 * the record as running, builds and runs the service, then writes a success or failure log.
 * Several services can share one org/scheme/currency key. They coordinate through maps held in the
 * context's custom params ("servicenum", "servicefailnum", "insertCount", "servicefailMsg"), and
 * each read or update of them happens inside a distributed lock named after that key. Only the
 * last service to finish for a key writes the final log.
 */
package kd.fi.bcm.business.integration.di.service;

import com.alibaba.fastjson.JSON;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ExecuteOperationEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

public class DIIntegrationNewServiceHelper {

    /**
     * Shared watch logger; execute starts its timer before running the steps.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(DIIntegrationNewServiceHelper.class);


    /**
     * Sentinel written into the "servicenum" map once an error log has been written for a key, so
     * a second failure path for the same key returns without writing again.
     */
    private static final int ctrlErrorLogOnlyOne = 666;

    /**
     * Custom-param keys for the run's timing; ENDTIME is also the field name on the execution
     * record.
     */
    private final static String  STARTTIME = "startTime";
    private final static String  ENDTIME = "endtime";

    private final static String TYPE_FI_BCM_BUSINESS = "fi-bcm-business";
    private final static String IMPORTMODE = "importmode";
    private final static String IMPMODEDIMMEM = "impmodedimmem";

    /**
     * Runs the steps in a fixed order: mark the record running and create the plan, run the
     * service, then write the success bookkeeping. Any exception from any step goes to
     * writeErrorLog instead of being rethrown, so callers always get null and never see the
     * failure.
     */
    public static Object execute(DIIIntegrateContext context) {
        log.startWatch();
        try {
            executeBefore(context);
            doExecute(context);
            executeAfter(context);
            log.warn("--execute--");
        } catch (Exception e) {
            // Business exceptions keep their own message; other exceptions are reduced to a cause
            // message by ThrowableHelper so the stored log text stays short.
            String errorStr;
            if(e instanceof KDBizException){
                errorStr = e.getMessage();
            }else {
                errorStr = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30);
            }
            log.error("--execute--\n" + errorStr);
            // The failure is logged even when it came from executeBefore, so the record can be
            // marked failed although the service never ran.
            writeErrorLog(context, errorStr);
        }
        return null;
    }

    /**
     * Builds the service reflectively, so the context's service class must extend
     * AbstractDIIntegrateService and declare a public constructor taking a DIIIntegrateContext.
     * Any reflection failure becomes a "service not found" business error naming the org and
     * scheme codes joined by "--".
     */
    private static void doExecute(DIIIntegrateContext context) {
        AbstractDIIntegrateService service = null;
        try {
            service = (AbstractDIIntegrateService) context.getServiceClass().getConstructor(DIIIntegrateContext.class).newInstance(context);
        } catch (Throwable throwable) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有找到服务: %s", "DIIntegrationNewServiceHelper_1", TYPE_FI_BCM_BUSINESS, new Object[0]), context.getOrg().p2+"--"+context.getSchema().p2));
        }

        if (service == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有找到服务: %s", "DIIntegrationNewServiceHelper_1", TYPE_FI_BCM_BUSINESS, new Object[0]), context.getOrg().p2+"--"+context.getSchema().p2));
        }

        // 计时开始
        context.putCustomParam(STARTTIME,System.currentTimeMillis());
        // STARTTIME is stored just before this call so that writeSuccessLog can later compute the
        // elapsed time from it.
        service.execute();

    }


    /**
     * The success bookkeeping runs under the per-key lock because other services for the same key
     * update the same shared counters.
     */
    private static void executeAfter(DIIIntegrateContext ctx) {
        mutexLog(DIIntegrationNewServiceHelper::addSuccessLog, ctx);
    }


    /**
     * Decrements the count of services still pending for this key, and only when it reaches zero
     * writes the final record and log. Example: with servicenum 2, the first finisher leaves 1 and
     * writes nothing final; the second leaves 0 and writes the log. Returns the loaded execution
     * record.
     */
    private static DynamicObject addSuccessLog(DIIIntegrateContext ctx) {
        Long executeRecId = (Long) ctx.getCustomParam("log");
        DynamicObject schemeLog = getExecuteRec(executeRecId);
        int status = schemeLog.getInt("collectstatus");
        // Key shared by every service of one org, scheme and currency, built by concatenating
        // their codes; the same concatenation is used throughout the class.
        String serviceSchemeKey = (ctx.getOrg().p2) + (ctx.getSchema().p2) + (ctx.getCurrency().p2);
        Map<String, Integer> servicenums = ctx.getCustomParam("servicenum");
        Integer servicenum = servicenums.get(serviceSchemeKey);
        // Rows inserted by this service are added to the key's running total only while the record
        // has not failed and services remain to be counted.
        if (CollectStatusEnum.FAIL.getValue() != status&&servicenum>0) {
            int count = ctx.getCustomParam("InsertOlapCount") == null ? 0 : (Integer) ctx.getCustomParam("InsertOlapCount");
            Map<String, Integer> insertCount = ctx.getCustomParam("insertCount");
            Integer totalCount = insertCount.getOrDefault(serviceSchemeKey, 0);
            insertCount.put(serviceSchemeKey,totalCount+count);
        }
        addTraceId(serviceSchemeKey, ctx);


        // The decremented value is written back while the lock is held, so the next service for
        // this key sees the reduced count.
        servicenums.put(serviceSchemeKey, --servicenum);

        // A non-null "reportList" means members were left unmapped. The final service then writes
        // a collect log listing them as JSON, and the execution record itself is not marked
        // successful.
        if (ctx.getCustomParam("reportList") != null && servicenum == 0) {
            DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("di_isschemecollectlog");
            DynamicObject dyObj = new DynamicObject(logObj.getDynamicObjectType());
            dyObj.set("id", GlobalIdUtil.genGlobalLongId());
            dyObj.set("model", ctx.getModel().p1);
            dyObj.set("fy", ctx.getFy().p1);
            dyObj.set("period", ctx.getPeriod().p1);
            dyObj.set("scenario", ctx.getScene().p1);
            dyObj.set("currency", ctx.getCurrency().p1);
            dyObj.set("org", ctx.getOrg().p1);
            dyObj.set("scheme", ctx.getSchema().p1);
            dyObj.set("error", String.format(ResManager.loadKDString("存在未映射成员：reportList:%s", "DIIntegrationNewServiceHelper_8", TYPE_FI_BCM_BUSINESS), JSON.toJSONString(ctx.getCustomParam("reportList"))));
            dyObj.set("result", ResManager.loadKDString("空", "DIIntegrationNewServiceHelper_0", TYPE_FI_BCM_BUSINESS));
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collecttime", getCurrentDate());
            dyObj.set("executerec", schemeLog.getLong("id"));
            dyObj.set(IMPORTMODE, ISImportModeUtil.getImportModeBySchemeDI(ctx.getSchema().p1));
            dyObj.set(IMPMODEDIMMEM, ISImportModeUtil.getImportModeDimMem(ctx.getSchema().p1));

            SaveServiceHelper.save(new DynamicObject[]{dyObj});
        }


        // Success needs all three conditions: no unmapped members, a record not already failed,
        // and no services still pending.
        if (ctx.getCustomParam("reportList") == null && CollectStatusEnum.FAIL.getValue() != status && servicenum == 0) {
            schemeLog.set("checkstatus", CheckStatusEnum.SUCCESS.getValue());
            schemeLog.set("collectstatus", CollectStatusEnum.SUCCESS.getValue());

            // modifydate is set to the run's start time, and the "updateModifyDate" variable is
            // set to "false" for the save below, so the stored start and end times bracket the
            // whole run.
            schemeLog.set("modifydate", ctx.getCustomParam(STARTTIME));

            // 计时结束
            ctx.putCustomParam(ENDTIME,System.currentTimeMillis());
            schemeLog.set(ENDTIME, ctx.getCustomParam(ENDTIME));

            OperateOption op = OperateOption.create();
            op.setVariableValue("updateModifyDate", "false");

            SaveServiceHelper.save(new DynamicObject[]{schemeLog}, op);
            writeSuccessLog(ctx, schemeLog);
        }

        // Services are still pending for this key. The fail counter is compared with the total so
        // that, once only one service is unaccounted for, the stored failure message is written
        // out.
        if (servicenum != 0) {
            Integer servicenumtotal = ctx.getCustomParam("servicetotalnum");
            Map<String, Integer> servicefailnum = ctx.getCustomParam("servicefailnum");
            String serviceSchemeKeyFail = serviceSchemeKey + "fail";
            Integer num = servicefailnum.get(serviceSchemeKeyFail);
            // Example: with servicetotalnum 3 and a fail count of 2, 3 - 2 = 1, so the error log
            // is written now; with a fail count of 0 or 1 the counter is only incremented.
            if (servicenumtotal - num <= 1) {
                Map<String, String> servicefailMsg = ctx.getCustomParam("servicefailMsg");
                String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";
                ctx.putCustomParam("InsertOlapCount", 0);
                // Force-releases the lock named for this key, which this call is running under.
                // writeErrorLog then enters mutexLog again with a lock of the same name and must
                // be able to acquire it.
                DLock.forceUnlock("fi.bcm.DIIntegrationNewServiceHelper."+ctx.getOrg().p2+ctx.getSchema().p2+ctx.getCurrency().p2+"log");
                writeErrorLog(ctx, servicefailMsg.get(serviceSchemeKeyFailMsg));
            }else {
                servicefailnum.put(serviceSchemeKeyFail, ++num);
            }

        }
        return schemeLog;
    }

    /**
     * Appends the request's trace id to the key's comma-separated trace list in "servicefailMsg".
     * Nothing happens when there is no trace id or when the id already appears in the list.
     */
    private static void addTraceId(String serviceSchemeKey, DIIIntegrateContext ctx) {
        String traceId = RequestContext.get().getTraceId();
        if(traceId == null){
            return;
        }
        Map<String, String> servicefailMsg = ctx.getCustomParam("servicefailMsg");
        String traceId2 = servicefailMsg.get(serviceSchemeKey + "traceId");
        if (traceId2 == null) {
            servicefailMsg.put(serviceSchemeKey + "traceId", traceId);
        } else if (!traceId2.contains(traceId)){
            servicefailMsg.put(serviceSchemeKey + "traceId", traceId2+","+traceId);
        }
    }

    /**
     * Writes the success collect log for the whole key. It combines the total inserted rows,
     * optional timing and check messages, trace ids, interface message and clear-scope text into
     * the "error" field. It then marks the schedule log successful.
     */
    private static void writeSuccessLog(DIIIntegrateContext ctx, DynamicObject schemeLog) {
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("di_isschemecollectlog");
        logObj.set("id", GlobalIdUtil.genGlobalLongId());
        logObj.set("model", ctx.getModel().p1);
        logObj.set("fy", ctx.getFy().p1);
        logObj.set("period", ctx.getPeriod().p1);
        logObj.set("scenario", ctx.getScene().p1);
        logObj.set("currency", ctx.getCurrency().p1);
        logObj.set("org", ctx.getOrg().p1);
        logObj.set("scheme", ctx.getSchema().p1);

        String spendTimeMessage = ctx.getCustomParam("spendTimeMessage") == null ? "" : (String) ctx.getCustomParam("spendTimeMessage");
        String checkresult = ctx.getCustomParam("checkresult") == null ? "" : (String) ctx.getCustomParam("checkresult");

        Map<String, Integer> insertCount = ctx.getCustomParam("insertCount");
        String serviceSchemeKey = (ctx.getOrg().p2) + (ctx.getSchema().p2) + (ctx.getCurrency().p2);
        Integer totalCount = insertCount.getOrDefault(serviceSchemeKey, 0);
        String countStr = String.format(ResManager.loadKDString("集成条数：%s;","DIIntegrationNewServiceHelper_15", TYPE_FI_BCM_BUSINESS), totalCount);

        // Missing optional params count as empty strings, so the message always starts with the
        // inserted-row count.
        String msg = countStr.concat(spendTimeMessage).concat(checkresult);
        String traceMsg = getTraceIdMsg(serviceSchemeKey, ctx);
        String interfaceMsg = getInterfaceMsg(serviceSchemeKey, ctx);
        String clearDataScope = ctx.getCustomParam("clearDataScope") == null ? "" : (String) ctx.getCustomParam("clearDataScope");
        logObj.set("error", msg+traceMsg+interfaceMsg+clearDataScope);
        logObj.set("result", ResManager.loadKDString("采集成功", "DIIntegrationNewServiceHelper_9", TYPE_FI_BCM_BUSINESS));
        logObj.set("collector", RequestContext.get().getUserId());
        logObj.set("collecttime", getCurrentDate());
        logObj.set("executerec", schemeLog.getLong("id"));

        logObj.set("collectorstate", CollectStatusEnum.SUCCESS.getValue());
        logObj.set(IMPORTMODE, ISImportModeUtil.getImportModeBySchemeDI(ctx.getSchema().p1));
        logObj.set(IMPMODEDIMMEM, ISImportModeUtil.getImportModeDimMem(ctx.getSchema().p1));
        // 结束时间和开始时间做差
        Long spend = (Long)ctx.getCustomParam(ENDTIME) - (Long)ctx.getCustomParam(STARTTIME);
        // The elapsed time comes from the context's start and end millis, which addSuccessLog set
        // just before calling this method.
        StringBuilder sb = calculate(spend);
        StringBuilder spendString = new StringBuilder();
        log.info(spendString.append("cost and starttime endtime:").append(spend).append(","). append(schemeLog.getDate(ENDTIME).getTime()) .append(",").append(schemeLog.getDate("modifydate").getTime()).append(",").append(sb).toString());
        logObj.set("spend", sb.toString());
        // The operation param must be present, because toString is called on it directly.
        String operation = ctx.getCustomParam("operation").toString();

        setDIParam(logObj, operation);
        SaveServiceHelper.save(new DynamicObject[]{logObj});
        updateScheduleLog(ctx, CollectStatusEnum.SUCCESS.getValue());
    }


    /**
     * Returns the "timeUser" entry stored for the key in "servicefailMsg", or an empty string when
     * the map or the entry is missing.
     */
    private static String getInterfaceMsg(String serviceSchemeKey, DIIIntegrateContext ctx) {
        Map<String, String> servicefailMsg = ctx.getCustomParam("servicefailMsg");
        if(servicefailMsg == null){
            return "";
        }
        String timeUserKey = serviceSchemeKey + "timeUser";

        return servicefailMsg.get(timeUserKey) == null ? "" : servicefailMsg.get(timeUserKey);
    }

    /**
     * Maps the DI operation number to a step value on the log. A null or unrecognised operation
     * leaves the step field unset.
     */
    public static void setDIParam(DynamicObject log, String operation) {
        if (operation != null && operation.equals(DIOperationEnum.OpConvert.getNumber())) {
            log.set("step", ExecuteOperationEnum.TRANSFORMATION.getValue());
        } else if (operation != null && operation.equals(DIOperationEnum.OpExport.getNumber())) {
            log.set("step", ExecuteOperationEnum.EXPORT.getValue());
        } else if (operation != null && operation.equals(DIOperationEnum.OpExecuteAll.getNumber())) {
            log.set("step", ExecuteOperationEnum.ACTION_COLLECT.getValue());
        }
    }

    /**
     * Splits milliseconds into hours, minutes, seconds and millis and writes only the non-zero
     * parts. Example: 3723456 gives 456 ms, 3723 s % 60 = 3 s, 62 min % 60 = 2 min and 1 h, so
     * "1小时2分钟3秒456毫秒". An input of 60000 gives "1分钟".
     */
    public static StringBuilder calculate(Long spend) {
        long mi = spend % 1000;
        long se = (spend / 1000) % 60;
        long min = ((spend / 1000) / 60) % 60;
        long hour = ((spend / 1000) / 60) / 60;
        StringBuilder sb = new StringBuilder();
        if (hour > 0) sb.append(hour).append(ResManager.loadKDString("小时", "DIIntegrationNewServiceHelper_10", TYPE_FI_BCM_BUSINESS));
        if (min > 0) sb.append(min).append(ResManager.loadKDString("分钟", "DIIntegrationNewServiceHelper_11", TYPE_FI_BCM_BUSINESS));
        if (se > 0) sb.append(se).append(ResManager.loadKDString("秒", "DIIntegrationNewServiceHelper_12", TYPE_FI_BCM_BUSINESS));
        if (mi > 0) sb.append(mi).append(ResManager.loadKDString("毫秒", "DIIntegrationNewServiceHelper_13", TYPE_FI_BCM_BUSINESS));
        // When every part is zero, or negative because the input was negative, the text falls back
        // to the zero-seconds string rather than staying empty.
        if (StringUtils.isEmpty(sb.toString())) sb.append(ResManager.loadKDString("0秒", "DIIntegrationNewServiceHelper_14", TYPE_FI_BCM_BUSINESS));
        return sb;
    }


    /**
     * Runs the consumer while holding a distributed lock named for the org/scheme/currency key.
     * Try-with-resources releases the lock when the consumer returns or throws.
     */
    private static void mutexLog(Consumer<DIIIntegrateContext> consumer, DIIIntegrateContext ctx) {
        // 支持阻塞，10秒超时
        try (DLock lock = DLock.create("fi.bcm.DIIntegrationNewServiceHelper."+ctx.getOrg().p2+ctx.getSchema().p2+ctx.getCurrency().p2+"log")) {
            // Waits up to 10 seconds for the lock; on timeout the consumer is skipped and an
            // exception reports that the lock could not be acquired.
            if (lock.tryLock(10000L)) {
                consumer.accept(ctx);
            } else {
                throw new IllegalArgumentException(ResManager.loadKDString("获取锁失败", "DIIntegrationNewServiceHelper_2", TYPE_FI_BCM_BUSINESS));
            }
        }
    }


    /**
     * Records a failure. When several services share the key, every failure except the last one
     * only updates the shared counters and stores its message. The last one writes the failure
     * collect log, marks the execution record failed or complete, and updates the schedule log.
     */
    public static void writeErrorLog(DIIIntegrateContext context, String errorMsg) {
        Integer servicenumtotal = context.getCustomParam("servicetotalnum");
        // A missing total is treated as a single service, so the log is written immediately.
        servicenumtotal = servicenumtotal == null ? 1 : servicenumtotal;
        int count = context.getCustomParam("InsertOlapCount") == null ? 0 : (Integer) context.getCustomParam("InsertOlapCount");
        markFail(context);
        String serviceSchemeKey = (context.getOrg().p2) + (context.getSchema().p2) + (context.getCurrency().p2);
        addTraceId(serviceSchemeKey ,context);
        // Example with servicetotalnum 3: a fail count of 0 or 1 leaves more than one service
        // unaccounted for, so this failure is only recorded; at a count of 2 the method goes on to
        // write the log.
        if (servicenumtotal > 1) {
            Map<String, Integer> servicefailnum = context.getCustomParam("servicefailnum");
            String serviceSchemeKeyFail = serviceSchemeKey + "fail";
            Integer num = servicefailnum.get(serviceSchemeKeyFail);
            Map<String, Integer> insertCount = context.getCustomParam("insertCount");
            Integer totalCount = insertCount.getOrDefault(serviceSchemeKey, 0);
            if (servicenumtotal - num > 1) {
                servicefailnum.put(serviceSchemeKeyFail, ++num);
                insertCount.put(serviceSchemeKey, totalCount+count);
                Map<String, String> servicefailMsg = context.getCustomParam("servicefailMsg");
                String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";
                servicefailMsg.put(serviceSchemeKeyFailMsg, errorMsg);
                return;
            }
            // The final log's row count includes this service's rows plus those gathered from
            // earlier finishers.
            count += totalCount;
        }
        Integer countFinal = count;
        mutexLog(ctx -> {
            Map<String, Integer> servicenums = ctx.getCustomParam("servicenum");
            String serviceSchemeKeyIn = ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2;
            Integer servicenum = servicenums.get(serviceSchemeKeyIn);
            // The sentinel stops a second error log for the key, for example when addSuccessLog
            // forwards here after an earlier path has already written one.
            if (servicenum == ctrlErrorLogOnlyOne) {
                return;
            }
            // Setting the sentinel also means later addSuccessLog calls for this key see a large
            // pending count rather than zero.
            servicenums.put(serviceSchemeKeyIn, ctrlErrorLogOnlyOne);

            // The status is COMPLETE when markFail flagged the key as complete, and FAIL
            // otherwise.
            int failStatus = getFailStatus(ctx);
            Long schemeLogId = (Long) ctx.getCustomParam("log");
            DynamicObject schemeExecuteRec = getExecuteRec(schemeLogId);
            DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("di_isschemecollectlog");
            DynamicObject dyObj = new DynamicObject(logObj.getDynamicObjectType());
            dyObj.set("id", GlobalIdUtil.genGlobalLongId());
            dyObj.set("model", ctx.getModel().p1);
            dyObj.set("fy", ctx.getFy().p1);
            dyObj.set("period", ctx.getPeriod().p1);
            dyObj.set("scenario", ctx.getScene().p1);
            Pair<Long, String> currency = ctx.getCurrency();
            dyObj.set("currency", currency.p1);
            dyObj.set("org", ctx.getOrg().p1);
            dyObj.set("scheme", ctx.getSchema().p1);

            String errorMsgTotal = String.format(ResManager.loadKDString("集成条数：%s;", "DIIntegrationNewServiceHelper_15", TYPE_FI_BCM_BUSINESS), countFinal + ";");
            String traceMsg = getTraceIdMsg(serviceSchemeKeyIn, ctx);
            String interfaceMsg = getInterfaceMsg(serviceSchemeKey, ctx);
            String clearDataScope = ctx.getCustomParam("clearDataScope") == null ? "" : (String) ctx.getCustomParam("clearDataScope");
            dyObj.set("error", errorMsgTotal + traceMsg + interfaceMsg + errorMsg + clearDataScope);
            dyObj.set("result", ResManager.loadKDString("空", "DIIntegrationNewServiceHelper_0", TYPE_FI_BCM_BUSINESS));
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collecttime", TimeServiceHelper.now());
            dyObj.set("executerec", schemeExecuteRec.getLong("id"));
            dyObj.set("collectorstate", failStatus);
            dyObj.set(IMPORTMODE, ISImportModeUtil.getImportModeBySchemeDI(ctx.getSchema().p1));
            dyObj.set(IMPMODEDIMMEM, ISImportModeUtil.getImportModeDimMem(ctx.getSchema().p1));

            schemeExecuteRec.set("collectstatus", failStatus);

            ctx.putCustomParam(ENDTIME, System.currentTimeMillis());
            schemeExecuteRec.set(ENDTIME, ctx.getCustomParam(ENDTIME));

            // Elapsed time here is measured from the record's modifydate, which updateExeRec set
            // when the record went to running, not from STARTTIME. This covers failures raised
            // before doExecute stored a start time.
            Long spend = (Long)ctx.getCustomParam(ENDTIME) -  schemeExecuteRec.getDate("modifydate").getTime();
            StringBuilder sb = calculate(spend);
            dyObj.set("spend", sb.toString());


            OperateOption op = OperateOption.create();
            op.setVariableValue("updateModifyDate", "false");

            String operation = ctx.getCustomParam("operation").toString();
            setDIParam(dyObj, operation);

            SaveServiceHelper.save(new DynamicObject[]{dyObj});
            // The log is saved before the record, and the record save passes "updateModifyDate" as
            // "false" so that the modifydate read above is not overwritten.
            SaveServiceHelper.save(new DynamicObject[]{schemeExecuteRec}, op);
            updateScheduleLog(ctx, CollectStatusEnum.FAIL.getValue());

        }, context);
    }


    /**
     * Loads the scheme execution record by the id kept in the context's "log" param.
     */
    private static DynamicObject getExecuteRec(Long schemeLogId) {
        return BusinessDataServiceHelper.loadSingle(schemeLogId, "bcm_isschemeexecuterec");
    }

    /**
     * Formats the key's collected trace ids into a message; the brackets are empty when none were
     * recorded, and the result is an empty string when the map is missing.
     */
    private static String getTraceIdMsg(String serviceSchemeKey, DIIIntegrateContext ctx) {
        Map<String, String> servicefailMsg = ctx.getCustomParam("servicefailMsg");
        if (servicefailMsg == null) {
            return "";
        }
        String traceIdMsg = servicefailMsg.get(serviceSchemeKey+"traceId") == null ? "" : servicefailMsg.get(serviceSchemeKey + "traceId");
        return String.format(ResManager.loadKDString( "TraceId是[%s];", "DIIntegrationNewServiceHelper_17", TYPE_FI_BCM_BUSINESS), traceIdMsg);
    }

    /**
     * Returns COMPLETE only when markFail stored 1 under the key's "complete" entry, and FAIL in
     * every other case.
     */
    private static int getFailStatus(DIIIntegrateContext context) {
        Map<String, Integer> servicefailnum = context.getCustomParam("servicefailnum");
        String serviceSchemeKey = (context.getOrg().p2) + (context.getSchema().p2) + (context.getCurrency().p2);
        String serviceSchemeKeyComplete = serviceSchemeKey + "complete";
        Integer num = servicefailnum.get(serviceSchemeKeyComplete);
        if (num != null && num == 1) {
            return CollectStatusEnum.COMPLETE.getValue();
        }
        return CollectStatusEnum.FAIL.getValue();
    }

    /**
     * Flags the key as complete in "servicefailnum" when the context's "complete" param equals
     * "complete"; without that map it does nothing.
     */
    private static void markFail(DIIIntegrateContext context) {
        Map<String, Integer> servicefailnum = context.getCustomParam("servicefailnum");
        String serviceSchemeKey = (context.getOrg().p2) + (context.getSchema().p2) + (context.getCurrency().p2);
        String serviceSchemeKeyComplete = serviceSchemeKey + "complete";
        if(servicefailnum == null){
            return;
        }
        String failStatus = context.getCustomParam("complete");
        if ("complete".equals(failStatus)) {
            servicefailnum.put(serviceSchemeKeyComplete, 1);
        }
    }


    /**
     * Moves the execution record to running under the key lock, then asks the handler for the
     * source product to create a plan for the scheme, year and period.
     */
    private static void executeBefore(DIIIntegrateContext _context) {
        mutexLog(ctx -> { updateExeRec(ctx); }, _context);
        // The handler is chosen by the source product number, so each source system can prepare
        // its own plan.
        IDIDataHandleService dataHandleService = DIDataHandleFactory.getDataHandleService(_context.getSrcProduct().getNumber());
        dataHandleService.createPlan(_context.getSchema().p1, _context.getFy().p1, _context.getPeriod().p1);
    }

    /**
     * Only a record that is ready, in ISC process or lined up is switched to running. Once the
     * first service for a key has done this, later services find it running and leave it
     * unchanged. A missing record is skipped.
     */
    private static void updateExeRec(DIIIntegrateContext ctx) {
        Long executeRecId = (Long) ctx.getCustomParam("log");
        final DynamicObject existCol = getExecuteRec(executeRecId);

        if (existCol == null) {
            return;
        }
        int status = existCol.getInt("collectstatus");
        // Any other status, such as a record already running or finished, is left untouched.
        if (CollectStatusEnum.READY.getValue() != status&&CollectStatusEnum.ISCPROCESS.getValue() != status&&CollectStatusEnum.LINEUP.getValue()!= status) {
            return;
        }

        existCol.set("modifier", RequestContext.get().getUserId());
        existCol.set("collectstatus", CollectStatusEnum.RUNNING.getValue());
        existCol.set("exeip", NetAddressUtils.getLocalIpAddress());
        // For an ISC-process record the existing modifydate is kept as the start time; for other
        // statuses the start time is reset to now.
        if (CollectStatusEnum.ISCPROCESS.getValue() != status) {
            existCol.set("modifydate", getCurrentDate());
        }
        // The end time is cleared and paramjson blanked so that values from an earlier run do not
        // remain on the running record.
        existCol.set(ENDTIME, null);
        existCol.set("paramjson", " ");
        SaveServiceHelper.save(new DynamicObject[]{existCol});
    }


    /**
     * Returns the current instant as a Date, converted through the system default time zone.
     */
    private static Date getCurrentDate(){
        return Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Returns the display name of the import mode. A null value counts as merge import. Replace
     * import also lists the target dimension members that the scheme lacks. Any other value gives
     * an empty string.
     */
    public static String setImportmode(Object formatValue, Long schemeId) {
        // 合并导入
        if (Objects.isNull(formatValue) || ISImpModeEnum.MERGEIMPORT.getCode().equals(formatValue)) {
            return ISImpModeEnum.MERGEIMPORT.getName();
        } else if (ISImpModeEnum.REPLACEIMPORT.getCode().equals(formatValue)) {
            return ISImpModeEnum.REPLACEIMPORT.getName()+"："+ISImportModeUtil.getTarLackDimMemberDI(schemeId);
        }
        return "";
    }

    /**
     * Sets the status on the schedule status log when the run was started with a "scheduleLog" id;
     * otherwise it does nothing.
     */
    private static void updateScheduleLog(DIIIntegrateContext ctx, int status) {
        Long scheduleLog = ctx.getCustomParam("scheduleLog");
        if (scheduleLog == null) {
            return;
        }
        final DynamicObject log = BusinessDataServiceHelper.loadSingle(scheduleLog, "bcm_schedule_statuslog");
        log.set("status", status);
        SaveServiceHelper.save(new DynamicObject[] { log });
    }


}
