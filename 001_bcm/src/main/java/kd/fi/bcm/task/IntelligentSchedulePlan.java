/*
 * Runs one intelligent schedule plan. It holds a non-blocking distributed lock keyed by plan id,
 * and walks the plan's operation entries in order. For each entry it writes a begin log and picks
 * an Operator strategy by dispatch type. It then asks the strategy whether the entry may run,
 * given the previous entry's outcome, and runs it. When the operation reports it started, the code
 * polls until the formula, merge or integration result settles, then records success or failure.
 * preStatus carries each entry's outcome to the next entry. paramMap carries the log id or merge
 * progress id from the strategy to the waiting code. After every entry, a message is sent if the
 * log status is among the entry's configured result types.
 */
package kd.fi.bcm.task;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DispatchStrategyEnum;
import kd.fi.bcm.common.enums.DispatchTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * ClassName: IntelligentSchedulePlan
 * 智能调度方案配置处理
 */
public class IntelligentSchedulePlan {

    private static final Log logger = LogFactory.getLog(IntelligentSchedulePlan.class);

    /**
     * paramMap key for the schedule log id. getParamMap sets it for formula and integration, and
     * waitComplete reads it to find the related collect or status-log rows.
     */
    private static final String LOG_ID = "logId";

    // 轮询等待时间 1 min
    private static final int SLEEP_TIME = 60000;

    /**
     * waitComplete unboxes this value directly for merge operations, so it must be in paramMap
     * after doOperation for a merge entry.
     */
    private static final String MERGE_PROGRESS_ID = "mergeProgressId";

    /**
     * Intelligent plan:(进行智能调度方案)
     */
    public void process(Long planId, boolean executeByHand, Lang lang) {
        // With a null lang, the current context language is kept.
        if (lang != null) {
            logger.info("this new plan id:" + planId + ";lang:" + lang.getLocale().toString());
            RequestContext.get().setLang(lang);
        }
        // 采用分布式锁方式，防止定时任务对同个方案并发执行 （不会阻塞）
        try (DLock lock = DLock.create("IntelligentSchedulePlanKey" + planId).fastMode()) {
            // tryLock returns at once. A second run of the same plan that overlaps this one only
            // logs an error and does no work.
            if (lock.tryLock()) {
                // 查看该方案是否有效
                DynamicObject plan = getIntelligentPlan(planId, executeByHand);
                // The plan is null when it is disabled, when the id is unknown, or, for timer
                // runs, when its end date has passed.
                if (plan == null) {
                    logger.error("该方案[{}]已失效或已禁用！", planId);
                    return;
                }
                // 获取操作
                DynamicObjectCollection doc = (DynamicObjectCollection) plan.get("intelscheduleentry");
                if (doc.isEmpty()) {
                    logger.error("该方案[{}]下没有设置执行操作！", planId);
                    return;
                }
                // This is the executor used for timer runs; manual runs use the current user
                // instead.
                Long executor = plan.getLong("executor.id");
                // 初始化
                boolean preStatus = false;
                Map<String, Object> paramMap = null;
                // Entries run one after another in collection order. A failing entry does not stop
                // the loop; it only changes preStatus for the next check.
                for (DynamicObject operator : doc) {
                    // 1.获取操作
                    String execOperation = operator.getString("execoperation");
                    // 2.获取执行策略
                    String execStrategy = operator.getString("execstrategy");
                    // 3.获取操作名称
                    String operationName = operator.getString("operationname");
                    // 4.获取顺序号
                    int seq = operator.getInt("seq");
                    // 5.调度类型
                    DispatchTypeEnum operationType = DispatchTypeEnum.getDispatchTypeEnum(execOperation);
                    // Stays null if logBegin throws. The catch and finally blocks then skip
                    // logging and notification.
                    DynamicObject[] logInfo = null;
                    Operator operatorStrategy = null;
                    try {
                        // 6.记录执行日志
                        logInfo = IntelligentScheduleHelper.logBegin(plan, operationType.getValue(), operationName);
                        // 7.执行策略
                        DispatchStrategyEnum operationStrategy = DispatchStrategyEnum.getDispatchStrategyEnum(execStrategy);
                        // 8.根据操作类型选取策略
                        operatorStrategy = OperatorStrategy.getStrategy(operationType);
                        // 9.检测是否能够执行
                        if (!operatorStrategy.checkOperationStatus(operationStrategy, preStatus, seq)) {
                            IntelligentScheduleHelper.logFail(logInfo,
                                    ResManager.loadKDString("前一执行操作状态不满足,本次任务不执行", "IntelligentSchedulePlan_3",
                                            "fi-bcm-formplugin", new Object[0]));
                            // continue still runs the finally block, so a message may be sent for
                            // the skipped entry, reporting preStatus as it stands.
                            continue;
                        }
                        // 10.初始化参数
                        operatorStrategy.initParams(plan);
                        // 11.执行操作
                        paramMap = getParamMap(operationType, logInfo);
                        // Manual runs credit the current user, and timer runs credit the plan's
                        // configured executor.
                        paramMap.put("executor", executeByHand ? RequestContext.get().getUserId() : executor);
                        // A true result means the operation was started, not that it finished. The
                        // wait below decides the logged outcome.
                        preStatus = operatorStrategy.doOperation(operator, paramMap);
                        // 12.设置日志信息
                        String msg = null;
                        Set<String> warningMsg = operatorStrategy.getWarningMsg();
                        if (!warningMsg.isEmpty()) {
                            // Only one warning, the first in the set's iteration order, becomes
                            // the log description.
                            msg = warningMsg.toArray()[0].toString();
                        }
                        // 13.特殊处理,公式计算需要等待结果
                        if (preStatus) {
                            // In the shown code, p2 is non-empty on success only for merge, where
                            // it holds the end time in milliseconds.
                            Pair<Boolean, String> resultPair = waitComplete(operationType, paramMap, msg);
                            if (resultPair.p1) {
                                if (StringUtils.isNotEmpty(resultPair.p2)) {
                                    IntelligentScheduleHelper.logSuccessForMergeEndTime(logInfo, msg, resultPair.p2);
                                } else {
                                    IntelligentScheduleHelper.logSuccess(logInfo, msg);
                                }

                            } else {
                                IntelligentScheduleHelper.logFail(logInfo, msg);
                            }
                            // Only integration and merge let the waited result replace preStatus;
                            // other types keep the status from doOperation even if the wait reports
                            // failure.
                            if (operationType == DispatchTypeEnum.INTEGRATION
                                    || operationType == DispatchTypeEnum.MERGE) {
                                preStatus = resultPair.p1;
                            }
                        } else {
                            // When doOperation returns false, no wait happens and the entry is
                            // logged as failed with the warning text.
                            IntelligentScheduleHelper.logFail(logInfo, msg);
                            logger.info("IntelligentSchedulePlan failmsg: " + msg);
                        }
                    } catch (Exception e) {
                        // Any exception counts as failure for the next entry's status check.
                        preStatus = false;
                        // 调度异常
                        String errorMsg = e.getMessage();
                        // Exception text is cut to 200 characters before logging. For example, a
                        // 350-character message keeps its first 200.
                        if (errorMsg != null && errorMsg.length() > 200) {
                            errorMsg = errorMsg.substring(0, 200);
                        }
                        IntelligentScheduleHelper.logFail(logInfo, errorMsg);
                        logger.info("IntelligentSchedulePlan errormsg: " + errorMsg);
                        logger.error("调度方案[{}-{}]执行失败,原因为:{}", operationName, operationType.getName(), e);
                    } finally {
                        // 14.发送消息
                        if (logInfo != null && logInfo.length > 0) {
                            // The status is read as "1" or "0", as written by the helper's success
                            // or failure methods. For example, resulttype "0" notifies only on
                            // failures.
                            String execstatus = logInfo[0].getString("execstatus");
                            DynamicObject paramEntity = getExecParams(operator);
                            List<String> resulttype = Arrays.asList(paramEntity.getString("resulttype").split(","));
                            if (resulttype.contains(execstatus)) {
                                IntelligentScheduleHelper.sendMessage(paramEntity,
                                        String.format(ResManager.loadKDString("【%1s】-【%2s】执行%3s。",
                                                "IntelligentSchedulePlan_8", "fi-bcm-formplugin", new Object[0]),
                                                operationName, operationType.getName(),
                                                (preStatus ? ResManager.loadKDString("成功", "IntelligentSchedulePlan_9",
                                                        "fi-bcm-formplugin", new Object[0])
                                                        : ResManager.loadKDString("失败", "IntelligentSchedulePlan_10",
                                                        "fi-bcm-formplugin", new Object[0]))));
                            }
                        }
                    }
                }
            } else {
                logger.error("智能调度任务[方案ID:{}]获取分布式锁失败", planId);
            }
        }
    }

    /**
     * getExecParams:(获取参数)<br/>
     */
    protected DynamicObject getExecParams(DynamicObject operator) {
        // Each operation entry points to its own notification settings through "execparamid".
        long execParamId = operator.getLong("execparamid");
        return BusinessDataServiceHelper.loadSingle(execParamId, "bcm_dspparamentity");
    }

    /**
     * waitComplete:(等待完成)<br/>
     *
     * @throws InterruptedException
     */
    private Pair<Boolean, String> waitComplete(DispatchTypeEnum operationType, Map<String, Object> paramMap, String msg)
            throws InterruptedException {
        // For merge the log id is not used; the progress id is read instead.
        long logId = LongUtil.toLong(paramMap.get(LOG_ID));
        if (operationType == DispatchTypeEnum.FOMULAR) {
            // Formula has no failure outcome here: after the wait it falls through to success.
            queryDispatchResultFomular(logId);
        } else if (operationType == DispatchTypeEnum.MERGE) {
            long progressId = (long) paramMap.get(MERGE_PROGRESS_ID);
            return queryDispatchResultMerge(progressId);
        } else if (operationType == DispatchTypeEnum.INTEGRATION) {
            return queryDispatchResultIntegrate(logId);
        } else if (operationType == DispatchTypeEnum.PERIODMANAGE) {
            // A period-management entry counts as successful only if the strategy produced no
            // warning.
            return StringUtil.isEmptyString(msg) ? Pair.onePair(true, "") : Pair.onePair(false, "");
        }
        // Any other dispatch type is treated as successful without waiting.
        return Pair.onePair(true, "");
    }

    /**
     * queryDispatchResultFomular:(公式执行在途等待)<br/>
     *
     * @throws InterruptedException
     */
    private void queryDispatchResultFomular(Long logId) throws InterruptedException {
        // Waits until every data-collect row in this log's group has collectstatus "3". The check
        // repeats once a minute with no upper limit.
        QFilter groupQf = new QFilter("group", QCP.equals, logId);
        QFilter statusQf = new QFilter("collectstatus", QCP.not_equals, "3");
        while (true) {
            DynamicObject[] load = BusinessDataServiceHelper.load("bcm_datacollect", "id",
                    new QFilter[]{groupQf, statusQf});
            if (load == null || load.length == 0) {
                return;
            }
            Thread.sleep(SLEEP_TIME);
        }
    }

    /**
     * queryDispatchResultMerge:(合并执行在途等待)<br/>
     *
     */
    private Pair<Boolean, String> queryDispatchResultMerge(Long progressId) throws InterruptedException {
        String progressStatus;
        int i = 0;
        while (true) {
            DynamicObject mergeProgress = MergeProgressHelper.getMergeProgress(progressId);
            // A missing progress record fails at once instead of waiting.
            if (mergeProgress == null) {
                return Pair.onePair(false, "progressStatus is null");
            }

            progressStatus = Objects.nonNull(mergeProgress) ? mergeProgress.getString("fstatus") : null;

            // On success, the progress end time in milliseconds is returned, so process() can
            // store it as the log's end time.
            if (Objects.equals(progressStatus, ProgressStatusEnum.SUCCESS.getCode())) {
                Date endTime = mergeProgress.getDate("endtime");
                return Pair.onePair(true, String.valueOf(endTime.getTime()));
            }
            if (Objects.equals(progressStatus, ProgressStatusEnum.FAIL.getCode())
                    || Objects.equals(progressStatus, ProgressStatusEnum.TERMING.getCode())
                    || Objects.equals(progressStatus, ProgressStatusEnum.TERMINATION.getCode()))
                return Pair.onePair(false, progressStatus);

            // The loop reads at most 31 times with 30 sleeps of SLEEP_TIME between them. When the
            // 31st read is still unfinished, i becomes 31 and it gives up with "time over!".
            i++;
            if (i > 30) {
                progressStatus = "time over!";
                return Pair.onePair(false, progressStatus);
            }
            Thread.sleep(SLEEP_TIME);
        }

    }

    /**
     * Polls the integration status logs linked to this schedule log once a minute, with no time
     * limit, until every one has finished.
     */
    private Pair<Boolean, String> queryDispatchResultIntegrate(Long logId) throws InterruptedException {
        QFilter groupQf = new QFilter("schedulelog", QCP.equals, logId);
        while (true) {
            DynamicObject[] execLogs = BusinessDataServiceHelper.load("bcm_schedule_statuslog",
                    "id,integrateexeclog,status", new QFilter[]{groupQf});
            // No linked status rows means nothing was queued, so failure is returned right away.
            if (execLogs == null || execLogs.length == 0) {
                return Pair.onePair(false, ResManager.loadKDString("未查询到集成采集状态。", "IntelligentSchedulePlan_15",
                        "fi-bcm-formplugin", new Object[0]));
            }
            // 是否都有结果
            int success = 0;
            int fail = 0;
            for (DynamicObject log : execLogs) {
                String status = log.getString("status");
                if (String.valueOf(CollectStatusEnum.LINEUP.getValue()).equals(status)) {
                    // A queued row stops the count early. The totals then fall short of the row
                    // count, so the loop waits again.
                    break;
                }
                if (String.valueOf(CollectStatusEnum.SUCCESS.getValue()).equals(status)) {
                    success++;
                } else if (String.valueOf(CollectStatusEnum.FAIL.getValue()).equals(status)) {
                    fail++;
                }
            }
            // The result is decided only when every row is SUCCESS or FAIL. Other statuses keep
            // the loop waiting. For example, 2 successes and 1 failure give true, while 0
            // successes and 3 failures give false.
            if ((success + fail) == execLogs.length) {
                if (success != 0) {
                    return Pair.onePair(true, "");
                } else {
                    return Pair.onePair(false, "");
                }
            }
            Thread.sleep(SLEEP_TIME);
        }
    }

    /**
     * getParamMap:(根据类型设置参数)<br/>
     */
    private Map<String, Object> getParamMap(DispatchTypeEnum operationType, DynamicObject[] logInfo) {
        Map<String, Object> paramMap = new HashMap<>();
        if (operationType == DispatchTypeEnum.FOMULAR || operationType == DispatchTypeEnum.INTEGRATION) {
            // logBegin saved a single row, so element 0 holds its id.
            Long logId = logInfo[0].getLong("id");
            paramMap.put(LOG_ID, logId);
        }
        return paramMap;
    }

    /**
     * getIntelligentPlan:(根据id查询智能调度方案)<br/>
     */
    private DynamicObject getIntelligentPlan(final Long planId, boolean executeByHand) {
        QFilter pFilters = QFilter.of("id = ?", planId);
        pFilters.and(QFilter.of("isenable = ?", "1"));
        // Timer runs also need the end date to be today or later; manual runs ignore it.
        if (!executeByHand) {
            pFilters.and(QFilter.of("enddate >= ?", new Date()));
        }
        // The plan is read through the cache, filtered by id, enabled flag and, for timer runs,
        // end date.
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_intelschedule", pFilters.toArray());
    }

}
