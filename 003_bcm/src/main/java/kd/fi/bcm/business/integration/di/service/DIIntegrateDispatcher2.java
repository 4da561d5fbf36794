/*
 * Runs data-integration work for a set of org-scheme pairs that share one model, scenario, year,
 * period and currency. Each entry point first narrows the entity's org-scheme pairs through
 * filters: write permission, period open state, merge flow status and quote lock. Pairs a filter
 * drops get a failed execution record and a failed log with that filter's message. Pairs that
 * remain get a queued record in bcm_isschemeexecuterec, created or reset while holding a
 * distributed lock. After that, either one pool thread starts for each integration service mapped
 * from a pair's scheme, or the entity is split by org and published to a message queue, whose
 * consumer runs submitTaskConsume. Records must exist before contexts are built, because each
 * context carries its record's id.
 */
package kd.fi.bcm.business.integration.di.service;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.di.ctx.DIContextParam;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.di.ctx.DIIntegrateContext;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.CustOperationContexts;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ExecuteOperationEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 集成调度器
 */
public class DIIntegrateDispatcher2 {
    /**
     * Key under which submitTaskConsume copies a schedule log id from the entity into each
     * context, and only when the entity has one.
     */
    private static final String SCHEDULELOGID = "scheduleLogId";
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(DIIntegrateDispatcher2.class);

    /**
     * 
                    * @Description 分发执行任务
                    * @param ctx
                    * @param downLatch 同步执行时的计数器，可为空
     */
	private static void execute(DIIIntegrateContext ctx, CountDownLatch downLatch) {
        // The finally block counts the latch down even when the service throws. Without it, a
        // synchronous caller would wait the full timeout on a failed service. A null latch means
        // no one is waiting.
        IRunner runner = () -> {
			try {
                CustOperationContexts.setCustFormIdForIntegrate();
				DIIntegrationNewServiceHelper.execute(ctx);
			} finally {
                if (downLatch != null) {
                    downLatch.countDown();
                }
			}
		};
        // Hands the runner to the integrate thread pool and returns without waiting for it.
        ThreadPoolService.runInIntegrateThread(runner);
	}

    /**
     * Runs the filters, creates or resets records under the lock, then starts one thread per pair
     * and service. When isSync is true it waits up to 60 seconds and returns false on timeout.
     * Otherwise it returns true at once, and it also returns true when the filters leave no pairs.
     */
    public static boolean submitTask2(IntegrateEntity intEntity, boolean isSync) {
        // 1.校验组织写权限
        handleOrgWritePermission(intEntity);
        // 1.校验期间启用状态
        handlePeriodManager(intEntity);
        // 2.零散的逻辑处理，获取不需要执行的数据
        handleMergeECFlowstatusOfOrgs(intEntity);
        // 3.组织版本化锁定
        handleEntVersion(intEntity);
        // The filters above may have removed every pair, so no lock is taken and no records or
        // threads are created.
        if (intEntity.getOrgSchemePairs().size() == 0) {
            return true;
        }
        Pair<Long, String> model = intEntity.getModel();
        Pair<Long, String> scene = intEntity.getScene();
        Pair<Long, String> year = intEntity.getYear();
        Pair<Long, String> period = intEntity.getPeriod();
        Pair<Long, String> currency = intEntity.getCurrency();
        Set<Long> orgSet = intEntity.getOrgs();
        Set<Long> schemeSet = intEntity.getSchemes();
        String serviceParam = (String) intEntity.getCustomParam(DIContextParam.SERVICE_PARAM);
        // Loads every scheme named by the entity in one call. The map below throws
        // IllegalStateException if two loaded objects share an id.
        DynamicObject[] schemeArray = BusinessDataServiceHelper.load(schemeSet.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_isscheme"));
        Map<Long, DynamicObject> schemes = Stream.of(schemeArray)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        // The service list is resolved once per scheme and reused for both the latch count and the
        // thread launch, so the two numbers always agree.
        Map<Long, List<Class<? extends AbstractDIIntegrateService>>> schemeServicesMapping = new HashMap<>();
        schemes.values().forEach(scheme -> {
            List<Class<? extends AbstractDIIntegrateService>> integrateService = getDIIntegrateService(scheme);
            schemeServicesMapping.put(scheme.getLong("id"), integrateService);
        });
        CountDownLatch downLatch = null;
        // 同步执行时，用CountDownLatch等待所有服务线程完成后主线程再返回
        if (isSync) {
            int sizeCount;
            // The latch count is the sum of the service counts of the scheme of every remaining
            // org-scheme pair, which matches the number of threads started below.
            sizeCount = intEntity.getOrgSchemePairs().stream()
                    .mapToInt(p -> schemeServicesMapping.get(p.p2.p1).size()).sum();
            // For example, two pairs whose schemes map to 3 and 2 services give a count of 5. A
            // count of 0 makes the await below return true at once.
            downLatch = new CountDownLatch(sizeCount);
        }
        Map<String, DynamicObject> logSchemeMapping = new HashMap<>();

        // The lock name joins the numbers of model, scenario, year, period and currency, so every
        // submission for the same five values, from either entry point, competes for one lock
        // whatever its orgs.
        DLock lock = DLock.create("DIIntegrateDispatcher2." + model.p2 + scene.p2 + year.p2 + period.p2 + currency.p2);
        // 创建bcm_isschemeexecuterec记录
        try {
            // tryLock gives up after 1000 ms. In that case the busy message is thrown and no
            // records or threads are created.
            if (lock.tryLock(1000L)) {// 等锁最多1s
                // Passing true makes getExecuteLogs reset the records that match a pair to
                // ready/queued and save them before they are returned.
                DynamicObject[] existLogs = getExecuteLogs(intEntity, true);
                Stream.of(existLogs).forEach(v -> {
                    // The key is org number plus scheme number, the same key the pair loops build;
                    // a later record with the same key replaces an earlier one.
                    DynamicObject object = logSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v);
                });
                List<DynamicObject> saveObj = new ArrayList<>();
                for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
                    Pair<Long, String> schemePair = pair.p2;
                    Pair<Long, String> org = pair.p1;
                    String schemeKey = org.p2 + schemePair.p2;
                    DynamicObject logDyn = logSchemeMapping.get(schemeKey);
                    // Only pairs without a matching record get a new one. setLogSchemeMapping also
                    // puts it into the map, so the launch loop below finds a record for every
                    // pair.
                    if (logDyn == null) {
                        setLogSchemeMapping(model.p1, schemePair.p1, org.p1, scene.p1, year.p1, period.p1,
                                currency.p1, saveObj, logSchemeMapping, schemeKey,
                                (DIOperationEnum) intEntity.getCustomParam("operation"));
                    }
                }
                // New records are saved in one batch while the lock is still held, so a competing
                // submission sees them.
                if (saveObj.size() > 0) {
                    SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "DIIntegrationNewServiceHelper_16",
                        "fi-bcm-business", new Object[0]));
            }
        } catch (Throwable e) {
            log.error("update executeLog fail:", e);
            throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "DIIntegrationNewServiceHelper_16",
                    "fi-bcm-business", new Object[0]));
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
        
        // These maps are shared by reference with every context of this call. The services run
        // concurrently, so concurrent maps are used. Keys are built per pair from org, scheme and
        // currency numbers.
        Map<String, Integer> schemeServices = new ConcurrentHashMap<>(3);
        Map<String, Integer> schemeServicesFail = new ConcurrentHashMap<>(3);
        Map<String, String> schemeServicesFailMsg = new ConcurrentHashMap<>(3);
        Map<String, Integer> insertCount = new ConcurrentHashMap<>(3);
        // Maps each org id to its currency pair, which is handed to each context as orgCurrency.
        Map<Long, Pair<Long, String>> currencys = DimensionServiceHelper
                .getCurrencyDynaByOrgIds(model.p1, orgSet.toArray(new Long[] {}));
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            // The pair's scheme id has to be one of the loaded schemes; the service list is then
            // looked up by that scheme's id.
            DynamicObject scheme = schemes.get(pair.p2.p1);
            Pair<Long, String> schemePair = pair.p2;
            Pair<Long, String> org = pair.p1;
            List<Class<? extends AbstractDIIntegrateService>> services = schemeServicesMapping.get(scheme.getLong("id"));
            String schemeKey = org.p2 + schemePair.p2;
            DynamicObject logDyn = logSchemeMapping.get(schemeKey);
            // For example, org "A01", scheme "S1" and currency "CNY" give "A01S1CNY". The failure
            // counter key is then "A01S1CNYfail" and its message key "A01S1CNYfailMsg".
            String serviceSchemeKey = schemeKey + currency.p2;
            // Each counter is seeded only if absent: the total starts at the scheme's service
            // count, failures at 0 and the message at an empty string.
            Integer serviceNumb = schemeServices.get(serviceSchemeKey);
            if (serviceNumb == null) {
                schemeServices.put(serviceSchemeKey, services.size());
            }

            String serviceSchemeKeyFail = serviceSchemeKey + "fail";
            Integer serviceNumbFail = schemeServicesFail.get(serviceSchemeKeyFail);
            if (serviceNumbFail == null) {
                schemeServicesFail.put(serviceSchemeKeyFail, 0);
            }

            String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";
            String serviceNumbFailMsg = schemeServicesFailMsg.get(serviceSchemeKeyFailMsg);
            if (serviceNumbFailMsg == null) {
                schemeServicesFailMsg.put(serviceSchemeKeyFailMsg, "");
            }

            // 每个集成服务起一个线程执行
            for (Class<? extends AbstractDIIntegrateService> as : services) {
                try {
                    DIIntegrateContext context = new DIIntegrateContext(model, schemePair, currency, scene, year,
                            period, org, as);

                    context.putCustomParam("issrc", scheme.getString("issrc.number"));
                    context.putCustomParam("orgCurrency", currencys.get(org.p1));
                    // logDyn comes from the map filled under the lock, and its id becomes both log
                    // and executeId of the context.
                    context.putCustomParam("log", logDyn.getLong("id"));
                    context.putCustomParam("servicenum", schemeServices);
                    context.putCustomParam("servicefailnum", schemeServicesFail);
                    context.putCustomParam("servicefailMsg", schemeServicesFailMsg);
                    // servicetotalnum is the plain count for this scheme, unlike servicenum, which
                    // is the shared map.
                    context.putCustomParam("servicetotalnum", services.size());
                    context.putCustomParam("insertCount", insertCount);
                    context.putCustomParam(DIContextParam.SERVICE_PARAM, serviceParam);
                    context.putCustomParam("singlemetric", scheme.getString("singlemetric"));
                    context.putCustomParam("textfield", scheme.getString("textfield"));
                    context.putCustomParam("operation", intEntity.getCustomParam("operation"));
                    context.putCustomParam(DIContextParam.FIRST_TYPE, intEntity.getCustomParam(DIContextParam.FIRST_TYPE));
                    context.putCustomParam("executeId", logDyn.getLong("id"));
                    // One context and one pool thread per service class, each sharing the latch
                    // when isSync is true.
                    execute(context, downLatch);
                } catch (Exception e) {
                    throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
                }
            }
        }
        if (isSync) {
            try {
                // Returns true if every service counted down within 60 seconds and false on
                // timeout. Threads still running are not stopped.
                return downLatch.await(60L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt while waiting is turned into a business exception carrying the full
                // throwable text.
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
        // Asynchronous callers get true as soon as all threads are submitted.
        return true;
    }

    /**
     * Builds one new record in the ready check state and the queued collect state, with the step
     * taken from the operation. It adds the record to saveObj for the caller to save and registers
     * it in logSchemeMapping under schemeKey. Nothing is saved here.
     */
    private static void setLogSchemeMapping(Long modelId, Long schemeId, Long orgId, Long sceneId, Long yearId,
            Long periodId, Long currencyId, List<DynamicObject> saveObj, Map<String, DynamicObject> logSchemeMapping,
            String schemeKey, DIOperationEnum operation) {
        DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
        // The id is generated before saving, so contexts can read it from the in-memory object.
        dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
        dynaObj.set("model", modelId);
        dynaObj.set("scheme", schemeId);
        dynaObj.set("org", orgId);
        dynaObj.set("scenario", sceneId);
        dynaObj.set("checkstatus", CheckStatusEnum.READY.getValue());
        dynaObj.set("step", getExecuteOperation(operation));
        dynaObj.set("collectstatus", CollectStatusEnum.LINEUP.getValue());
        dynaObj.set("modifier", RequestContext.get().getCurrUserId());
        dynaObj.set("optime", new Date());
        dynaObj.set("endtime", null);
        dynaObj.set("fy", yearId);
        dynaObj.set("period", periodId);
        dynaObj.set("currency", currencyId);
        dynaObj.set("paramjson", " ");
        saveObj.add(dynaObj);
        logSchemeMapping.put(schemeKey, dynaObj);
    }

    /**
     * 集成执行步骤
     */
    private static String getExecuteOperation(DIOperationEnum operation) {
        // Collect is the default. Null, and any operation other than convert, export or import
        // (for example OpExecuteAll), gets the collect step.
        String executeOperation = ExecuteOperationEnum.ACTION_COLLECT.getValue();
        if (operation == null) {
            return executeOperation;
        }
        if (operation == DIOperationEnum.OpConvert) {
            executeOperation = ExecuteOperationEnum.TRANSFORMATION.getValue();
        } else if (operation == DIOperationEnum.OpExport) {
            executeOperation = ExecuteOperationEnum.EXPORT.getValue();
        } else if (operation == DIOperationEnum.OpImport) {
            executeOperation = ExecuteOperationEnum.IMPORT.getValue();
        }
        return executeOperation;
    }

    // 同步时直接执行；异步时创建执行记录后按组织分组发布到消息队列，无待执行的方案组织对则直接返回true
    public static boolean submitTaskDistribute(IntegrateEntity intEntity, boolean isSync) {
        // The synchronous path hands everything to submitTask2, which runs the filters itself, so
        // they are not run twice.
        if (isSync) {
            return submitTask2(intEntity, isSync);
        }

        // 1.校验组织写权限
        handleOrgWritePermission(intEntity);
        // 1.校验期间启用状态
        handlePeriodManager(intEntity);
        // 2.零散的逻辑处理，获取不需要执行的数据
        handleMergeECFlowstatusOfOrgs(intEntity);
        // 3.组织版本化锁定
        handleEntVersion(intEntity);
        if (intEntity.getOrgSchemePairs().size() == 0) {
            return true;
        }

        Pair<Long, String> model = intEntity.getModel();
        Pair<Long, String> scene = intEntity.getScene();
        Pair<Long, String> year = intEntity.getYear();
        Pair<Long, String> period = intEntity.getPeriod();
        Pair<Long, String> currency = intEntity.getCurrency();
        Map<String, DynamicObject> logSchemeMapping = new HashMap<>();
        // Same lock name as submitTask2, so synchronous and distributed submissions for the same
        // data exclude each other.
        DLock lock = DLock.create("DIIntegrateDispatcher2." + model.p2 + scene.p2 + year.p2 + period.p2 + currency.p2);
        // 创建bcm_isschemeexecuterec记录
        try {
            if (lock.tryLock(1000L)) {// 等锁最多1s
                // Matching records are reset to queued and saved here; the consumer later loads
                // them without saving again.
                DynamicObject[] existLogs = getExecuteLogs(intEntity, true);
                Stream.of(existLogs).forEach(v -> {
                    logSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v);
                });
                // 为还没有执行记录的方案组织对新建记录
                List<DynamicObject> saveObj = new ArrayList<>();
                for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
                    Pair<Long, String> schemePair = pair.p2;
                    Pair<Long, String> org = pair.p1;
                    String schemeKey = org.p2 + schemePair.p2;
                    DynamicObject logDyn = logSchemeMapping.get(schemeKey);
                    // Records must be created before publishing, because submitTaskConsume only
                    // looks up existing records and creates none.
                    if (logDyn == null) {
                        setLogSchemeMapping(model.p1, schemePair.p1, org.p1, scene.p1, year.p1, period.p1,
                                currency.p1, saveObj, logSchemeMapping, schemeKey,
                                (DIOperationEnum) intEntity.getCustomParam("operation"));
                    }
                }
                if (saveObj.size() > 0) {
                    SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "DIIntegrationNewServiceHelper_16",
                        "fi-bcm-business", new Object[0]));
            }
        } catch (Throwable e) {
            log.error("update executeLog fail:", e);
            throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "DIIntegrationNewServiceHelper_16",
                    "fi-bcm-business", new Object[0]));
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }

        // 按组织Id分组，每个组织发布一条消息
        Map<Long, List<Pair<Pair<Long, String>, Pair<Long, String>>>> pairMap = intEntity.getOrgSchemePairs()
                .stream().collect(Collectors.groupingBy(l -> l.p1.p1));
        // The same entity is mutated and serialized inside each iteration, so each message carries
        // only its own group's pairs. After the loop the entity holds the last group.
        pairMap.values().forEach(pairlist -> {
            intEntity.setOrgSchemePairs(pairlist); 
        // The global isUseSpecialService flag is passed along with the serialized bytes to the
        // publisher.
        MQCommonPublisher.publishDIDataIntegration(ObjectSerialUtil.toByteSerialized(intEntity),
                ConfigServiceHelper.getGlobalBoolParam("isUseSpecialService"));
        });

        return true;
    }

    /**
     * 组织版本化锁定
     * @param intEntity
     */
    private static void handleEntVersion(IntegrateEntity intEntity) {
        // Drops each pair whose org MergeControlHelper.isQuoteLocked reports true for the entity's
        // model, scenario, year and period. The check runs once per pair, so an org with several
        // schemes is checked several times.
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        // 校验满足条件的组织
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>();
        // 校验不满足条件的组织
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>();
        orgSchemePairs.forEach(p -> {
            boolean isEnver = MergeControlHelper.isQuoteLocked(intEntity.getModel().p1,intEntity.getScene().p1,
            		intEntity.getYear().p1, intEntity.getPeriod().p1,p.p1.p1);
            if (isEnver) {
                // Pairs are copied into new Pair objects rather than reused.
                orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
        	}else {
                orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
        	}
        });
        // The entity keeps only the kept pairs; the dropped ones get failed records and logs with
        // the versioning message.
        intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed,ResManager.loadKDString("当前组织未版本化，不能执行采集。", "IntegrateDispatcher2_6",
        		  "fi-bcm-business", new Object[0]));
    }

    /**
     * The consumer side of submitTaskDistribute. It runs no filters and takes no lock, and uses
     * the records created before publishing. Each pair and service gets a pool thread with no
     * latch, and the method always returns true unless building or submitting a context throws.
     */
    public static boolean submitTaskConsume(IntegrateEntity intEntity) {
        Pair<Long, String> model = intEntity.getModel();
        Pair<Long, String> scene = intEntity.getScene();
        Pair<Long, String> year = intEntity.getYear();
        Pair<Long, String> period = intEntity.getPeriod();
        Pair<Long, String> currency = intEntity.getCurrency();
        Set<Long> orgSet = intEntity.getOrgs();
        Set<Long> schemeSet = intEntity.getSchemes();
        String serviceParam = (String) intEntity.getCustomParam(DIContextParam.SERVICE_PARAM);
        DynamicObject[] schemeArray = BusinessDataServiceHelper.load(schemeSet.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_isscheme"));
        Map<Long, DynamicObject> schemes = Stream.of(schemeArray)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Map<Long, List<Class<? extends AbstractDIIntegrateService>>> schemeServicesMapping = new HashMap<>();
        schemes.values().forEach(scheme -> {
            List<Class<? extends AbstractDIIntegrateService>> integrateService = getDIIntegrateService(scheme);
            schemeServicesMapping.put(scheme.getLong("id"), integrateService);
        });
        // Passing false resets the matched records only in memory. The map therefore holds only
        // records whose org and scheme match one of this message's pairs.
        DynamicObject[] existLogs = getExecuteLogs(intEntity, false);
        Map<String, DynamicObject> logSchemeMapping = new HashMap<>();
        Stream.of(existLogs).forEach(v -> {
            logSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v);
        });

        Map<String, Integer> schemeServices = new ConcurrentHashMap<>(3);
        Map<String, Integer> schemeServicesFail = new ConcurrentHashMap<>(3);
        Map<String, String> schemeServicesFailMsg = new ConcurrentHashMap<>(3);
        Map<String, Integer> insertCount = new ConcurrentHashMap<>(3);

        Map<Long, Pair<Long, String>> currencys = DimensionServiceHelper.getCurrencyDynaByOrgIds(model.p1, orgSet.toArray(new Long[]{}));
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            DynamicObject scheme = schemes.get(pair.p2.p1);
            Pair<Long, String> schemePair = pair.p2;
            Pair<Long, String> org = pair.p1;
            List<Class<? extends AbstractDIIntegrateService>> services = schemeServicesMapping.get(scheme.getLong("id"));
            String schemeKey = org.p2 + schemePair.p2;
            // The record is looked up by org number plus scheme number, the same key under which
            // submitTaskDistribute created it.
            DynamicObject logDyn = logSchemeMapping.get(schemeKey);
            String serviceSchemeKey = schemeKey + currency.p2;
            Integer serviceNumb = schemeServices.get(serviceSchemeKey);
            if (serviceNumb == null) {
                schemeServices.put(serviceSchemeKey, services.size());
            }
            // 记录服务采集失败数
            String serviceSchemeKeyFail = serviceSchemeKey + "fail";
            Integer serviceNumbFail = schemeServicesFail.get(serviceSchemeKeyFail);
            if (serviceNumbFail == null) {
                schemeServicesFail.put(serviceSchemeKeyFail, 0);
            }
            // 记录服务采集失败详细信息
            String serviceSchemeKeyFailMsg = serviceSchemeKeyFail +"Msg";
            String serviceNumbFailMsg = schemeServicesFailMsg.get(serviceSchemeKeyFailMsg);
            if (serviceNumbFailMsg == null) {
                schemeServicesFailMsg.put(serviceSchemeKeyFailMsg, "");
            }
            // 每个集成服务起一个线程执行
            for (Class<? extends AbstractDIIntegrateService> as : services) {
                try {
                    DIIntegrateContext context = new DIIntegrateContext(model, schemePair, currency, scene, year,
                            period, org, as);
                    context.putCustomParam("issrc", scheme.getString("issrc.number"));
                    // 自定义组织本位币
                    context.putCustomParam("orgCurrency", currencys.get(org.p1));
                    context.putCustomParam("log", logDyn.getLong("id"));
                    context.putCustomParam("servicenum", schemeServices);
                    context.putCustomParam("servicefailnum", schemeServicesFail);
                    context.putCustomParam("servicefailMsg", schemeServicesFailMsg);
                    context.putCustomParam("servicetotalnum", services.size());
                    context.putCustomParam("insertCount", insertCount);
                    context.putCustomParam(DIContextParam.SERVICE_PARAM, serviceParam);
                    context.putCustomParam("singlemetric", scheme.getString("singlemetric"));
                    context.putCustomParam("textfield", scheme.getString("textfield"));
                    context.putCustomParam("operation", intEntity.getCustomParam("operation"));
                    context.putCustomParam(DIContextParam.FIRST_TYPE, intEntity.getCustomParam(DIContextParam.FIRST_TYPE));
                    context.putCustomParam("executeId", logDyn.getLong("id"));
                    context.putCustomParam("consumer", null);
                    // The schedule log id is copied only when the entity carries one, so contexts
                    // without it have no such key.
                    if (intEntity.getCustomParam(SCHEDULELOGID) != null) {
                        context.putCustomParam(SCHEDULELOGID, intEntity.getCustomParam(SCHEDULELOGID));
                    }
                    // No latch: the consumer does not wait for its services.
                    execute(context, null);
                } catch (Exception e) {
                    throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
                }
            }

        }
        return true;
    }
    /**
     * 1.校验表单过滤组织维度项目中用户是否有组织的写权限
     * @param intEntity
     */
    private static void handleOrgWritePermission(IntegrateEntity intEntity) {
        // When the entity's model is in the set from getLimitedModelListByUser, the whole check is
        // skipped and every pair is kept.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(intEntity.getModel().p1)) {
            return;
        }
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        // 校验满足条件的组织
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
        // 校验不满足条件的组织
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);

        // Id of the entity dimension of this model, which the permission lookup below needs.
        Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension",
                intEntity.getModel().p1, DimEntityNumEnum.ENTITY.getNumber());
        // 遍历组织成员写权限
        Set<Long> orgIds = orgSchemePairs.stream().map(p -> p.p1.p1).collect(Collectors.toSet());
        // One batch query returns the subset of the pairs' org ids the user may write.
        Set<Long> writePermissionIds = PermissionServiceImpl.getInstance(intEntity.getModel().p1).matchWritePermMembers(
        		orgDimId, "bcm_entitymembertree", orgIds);
        // A pair is kept only if its org id is in the writable set; all schemes of an unwritable
        // org are dropped together.
        orgSchemePairs.forEach(p -> {
            if (writePermissionIds.contains(p.p1.p1)) {
                orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            } else {
                orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            }
        });
        intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        // Dropped pairs get failed records and logs with the no-write-permission message.
        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed,ResManager.loadKDString("当前用户无此组织数据写入权限，无法进行操作。", "IntegrateDispatcher2_0",
        		  "fi-bcm-business", new Object[0]));
    }

    /**
     * 1.校验期间启用状态
     * @param intEntity
     */
    private static void handlePeriodManager(IntegrateEntity intEntity) {
        // Filtering happens only when the model's CM012 parameter is true; otherwise every pair is
        // kept and nothing is written.
        boolean periodManage = ConfigServiceHelper.getBoolParam(intEntity.getModel().p1, "CM012");
        if (periodManage) {
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
            // 校验满足条件的组织
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
            // 校验不满足条件的组织
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);

            // Orgs are checked by number, not id. The batch call returns the org numbers whose
            // datastatus period is open for the entity's scenario, year and period.
            Set<String> orgnumberset = orgSchemePairs.stream().map(x -> x.p1.p2).collect(Collectors.toSet());
            Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(intEntity.getModel().p1,orgnumberset, intEntity.getScene().p1,
            		intEntity.getYear().p1, intEntity.getPeriod().p1, "datastatus");

            orgSchemePairs.forEach(p -> {
                // A pair is kept only if its org number is in the open set.
                if (periodOpenOrgSet.contains(p.p1.p2)) {
                    orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                } else {
                    orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                }
            });
            intEntity.setOrgSchemePairs(orgSchemePairsNeed);
            writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed,ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "IntegrateDispatcher2_1",
            		  "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * 2.零散逻辑，处理智能合并默认币流程已提交或已归档的组织
     * @param intEntity
     */
    private static void handleMergeECFlowstatusOfOrgs(IntegrateEntity intEntity) {
        // Set of org ids, drawn from the entity's orgs, that IntegrationUtil reports for this
        // model, scenario, year and period.
        Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(
                intEntity.getModel().p1, 
                intEntity.getScene().p1,
                intEntity.getYear().p1,
                intEntity.getPeriod().p1,
                intEntity.getOrgs().toArray(new Long[] {}));
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        // 校验满足条件的组织
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>();
        // 校验不满足条件的组织
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>();
        String selectCurrency = intEntity.getCurrency().p2;
        // With EC or DC selected, every pair whose org is in that set is dropped.
        if ("EC".equals(selectCurrency) || "DC".equals(selectCurrency)) {
            orgSchemePairs.forEach(p -> {
                if (orgSet.contains(p.p1.p1)) {
                    orgSchemePairsNotNeed
                            .add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                } else {
                    orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                }
            });
        } else if (StringUtils.isNotEmpty(selectCurrency)) {
            // 选择非DC、EC的币种时，流程已提交的组织本位币若与所选币种一致，则不需执行
            Map<Long, Pair<Long, String>> org2EC = DimensionServiceHelper
                    .getCurrencyDynaByOrgIds(intEntity.getModel().p1, intEntity.getOrgs().toArray(new Long[] {}));
            orgSchemePairs.forEach(p -> {
                if (orgSet.contains(p.p1.p1) && selectCurrency.equals(org2EC.get(p.p1.p1).p2)) {
                    orgSchemePairsNotNeed
                            .add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                } else {
                    orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                }
            });
        } else {
            // With an empty or null currency number, every pair is kept.
            orgSchemePairsNeed.addAll(orgSchemePairs);
        }
        intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        // Every path ends here, and nothing is written when no pairs were dropped.
        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed,ResManager.loadKDString("当前组织报表的智能合并默认币流程已提交或已归档，不能执行采集。", "IntegrateDispatcher2_2",
        		  "fi-bcm-business", new Object[0]));
    }

    /**
     * 为不需执行的方案组织对写入失败状态的执行记录和执行日志
     */
    private static void writeNotNeedExecuteData(IntegrateEntity intEntity,
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed, String errorMsg) {
        // Does nothing for an empty list.
        if (orgSchemePairsNotNeed.size() > 0) {
            // Org ids and scheme ids are collected separately, so the query matches their cross
            // product, not just the dropped pairs.
            Set<Long> orgs = orgSchemePairsNotNeed.stream().map(x -> x.p1.p1).collect(Collectors.toSet());
            Set<Long> schemes = orgSchemePairsNotNeed.stream().map(x -> x.p2.p1).collect(Collectors.toSet());
            // This filter includes the scenario, like getExecuteLogs, so only records of this
            // scenario are matched and updated.
            QFBuilder filters = new QFBuilder();
            filters.add("model", "=", intEntity.getModel().p1);
            filters.add("scenario", "=", intEntity.getScene().p1);
            filters.add("fy", "=", intEntity.getYear().p1);
            filters.add("period", "=", intEntity.getPeriod().p1);
            filters.add("currency", "=", intEntity.getCurrency().p1);
            filters.add("scheme", "in", schemes);
            filters.add("org", "in", orgs);
            // Finds existing records for the same model, scenario, year, period and currency so
            // they are updated rather than duplicated.
            DynamicObject[] existRecs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
                    "id, org, scheme, optime, collectstatus, modifydate, modifier, copyexe, paramjson, endtime",
                    filters.toArray());
            Map<String, DynamicObject> recSchemeMapping = new HashMap<>();
            Stream.of(existRecs).forEach(v -> {
                // Same org-number-plus-scheme-number key as the pair loop; a later record with the
                // same key replaces an earlier one.
                recSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v);
            });
            List<DynamicObject> newReclist = new ArrayList<>();
            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : orgSchemePairsNotNeed) {
                Pair<Long, String> schemePair = pair.p2;
                Pair<Long, String> org = pair.p1;
                String schemeKey = org.p2 + schemePair.p2;
                DynamicObject recDyn = recSchemeMapping.get(schemeKey);
                // A new record starts directly in the failed state with start and end times set,
                // and no check status or step.
                if (recDyn == null) {
                    DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
                    dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
                    dynaObj.set("model", intEntity.getModel().p1);
                    dynaObj.set("scheme", schemePair.p1);
                    dynaObj.set("org", org.p1);
                    dynaObj.set("scenario", intEntity.getScene().p1);
                    dynaObj.set("collectstatus", CollectStatusEnum.FAIL.getValue());
                    dynaObj.set("optime", getCurrentDate());
                    dynaObj.set("modifier", RequestContext.get().getCurrUserId());
                    dynaObj.set("modifydate", getCurrentDate());
                    dynaObj.set("endtime", getCurrentDate());
                    dynaObj.set("fy", intEntity.getYear().p1);
                    dynaObj.set("period", intEntity.getPeriod().p1);
                    dynaObj.set("currency", intEntity.getCurrency().p1);
                    dynaObj.set("paramjson", " ");
                    // recDyn now points at the new record, so the log below refers to its
                    // pre-generated id.
                    recDyn = dynaObj;
                    newReclist.add(dynaObj);
                } else {
                    // 更新该记录
                    recDyn.set("optime", getCurrentDate());
                    // 直接先将采集状态都设置为失败
                    recDyn.set("collectstatus", CollectStatusEnum.FAIL.getValue());
                    recDyn.set("modifydate", getCurrentDate());
                    recDyn.set("endtime", getCurrentDate());
                    recDyn.set("modifier", RequestContext.get().getCurrUserId());
                }
                // Each log is saved at once inside writeExecuteLogs, before the records it
                // references are saved below.
                writeExecuteLogs(intEntity, recDyn, errorMsg);
            }
            // New records are saved first, then every loaded record. This includes loaded records
            // whose combination was not among the dropped pairs; those are saved unchanged.
            SaveServiceHelper.save(newReclist.toArray(new DynamicObject[] {}));
            SaveServiceHelper.save(recSchemeMapping.values().toArray(new DynamicObject[] {}));
        }
    }

    /**
     * 将执行结果生成日志记录到{数据集成执行日志-DI}
     *
     * @param intEntity
     * @param recDyn
     * @param errorMsg
     */
    private static void writeExecuteLogs(IntegrateEntity intEntity, DynamicObject recDyn,
            String errorMsg) {
        // Writes one failed log row per dropped pair, with the given error message, the current
        // user and the server time.
        DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("di_isschemecollectlog");
        dyObj.set("id", GlobalIdUtil.genGlobalLongId());
        dyObj.set("model", intEntity.getModel().p1);
        dyObj.set("fy", intEntity.getYear().p1);
        dyObj.set("scenario", intEntity.getScene().p1);
        dyObj.set("period", intEntity.getPeriod().p1);
        dyObj.set("currency", intEntity.getCurrency().p1);
        // org_id和scheme_id取不到时，改取org和scheme
        dyObj.set("org", recDyn.getLong("org_id") == 0 ? recDyn.getLong("org") : recDyn.getLong("org_id"));
        dyObj.set("scheme", recDyn.getLong("scheme_id") == 0 ? recDyn.getLong("scheme")
                : recDyn.getLong("scheme_id"));
        dyObj.set("error", errorMsg);
        dyObj.set("result", " ");
        dyObj.set("collector", RequestContext.get().getCurrUserId());
        dyObj.set("collectorstate", CollectStatusEnum.FAIL.getValue());
        // Collect time comes from TimeServiceHelper.now(), while the records use the local clock
        // through getCurrentDate or new Date().
        dyObj.set("collecttime", TimeServiceHelper.now());
        dyObj.set("executerec", recDyn.getLong("id"));
        // Extra DI parameters are set only when the operation's string form equals the number of
        // OpConvert, OpExport or OpExecuteAll.
        if (intEntity.getCustomParam("operation") != null && intEntity.getCustomParam("operation").toString() != null &&
                (intEntity.getCustomParam("operation").toString().equals(DIOperationEnum.OpConvert.getNumber()) ||
                        intEntity.getCustomParam("operation").toString().equals(DIOperationEnum.OpExport.getNumber()) ||
                        intEntity.getCustomParam("operation").toString().equals(DIOperationEnum.OpExecuteAll.getNumber()))) {
        	DIIntegrationNewServiceHelper.setDIParam(dyObj, intEntity.getCustomParam("operation").toString());
        }
        // Saved on its own, so each dropped pair costs a separate save.
        SaveServiceHelper.save(new DynamicObject[] { dyObj });
    }

    private static Date getCurrentDate() {
        // Converts the local time through the system default zone, which gives the same instant as
        // the current time.
        return Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 查询与方案组织对匹配的已有执行记录，重置为排队状态；updateStatus为true时保存
     */
    private static DynamicObject[] getExecuteLogs(IntegrateEntity intEntity,boolean updateStatus) {
        // Org ids and scheme ids are filtered separately, so the query can return combinations
        // that are not in the pairs.
        QFBuilder filters = new QFBuilder();
        filters.add("model", "=", intEntity.getModel().p1);
        filters.add("scenario", "=", intEntity.getScene().p1);
        filters.add("fy", "=", intEntity.getYear().p1);
        filters.add("period", "=", intEntity.getPeriod().p1);
        filters.add("currency", "=", intEntity.getCurrency().p1);
        filters.add("scheme", "in", intEntity.getSchemes());
        filters.add("org", "in", intEntity.getOrgs());
        DynamicObject[] existLogs = BusinessDataServiceHelper
                .load("bcm_isschemeexecuterec",
                        "id, org, scheme, checkstatus, collectstatus,step, modifydate, modifier, copyexe, paramjson, endtime, optime,exeip",
                        filters.toArray());
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<DynamicObject> needSave = new ArrayList<>(10);
        // Keeps only records whose org id and scheme id match one pair exactly. For example, orgs
        // {1,2}, schemes {10,20} and pairs (1,10),(2,20) load up to four records, but the one for
        // (1,20) is neither reset nor returned.
        for (DynamicObject log : existLogs) {
            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : orgSchemePairs) {
                if (log.getLong("org.id") == pair.p1.p1 && log.getLong("scheme.id") == pair.p2.p1) {
                    // A matched record is put back to ready/queued with a fresh start time, a
                    // cleared modify date and end time, and the current user.
                    log.set("checkstatus", CheckStatusEnum.READY.getValue());
                    log.set("collectstatus", CollectStatusEnum.LINEUP.getValue());
                    log.set("step", getExecuteOperation((DIOperationEnum)intEntity.getCustomParam("operation")));
                    log.set("optime", new Date());
                    log.set("modifydate", null);
                    log.set("endtime", null);
                    log.set("modifier", RequestContext.get().getCurrUserId());
                    needSave.add(log);
                }
            }
        }
        DynamicObject[] needSaveLog = needSave.toArray(new DynamicObject[] {});
        // Changes are saved only when updateStatus is true; otherwise they stay in memory and the
        // caller decides.
        if(updateStatus){
        	SaveServiceHelper.save(needSaveLog);
		}
        // Returns only the matched records, not everything the query loaded.
        return needSaveLog;
    }

    /**
     * 方案匹配集成服务
     * 
     * @param schemeObj
     */
    private static List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(DynamicObject schemeObj) {
        // MappingContext derives the service classes from the scheme object. Their count sets the
        // latch count and the number of threads started per pair.
        MappingContext context = new MappingContext(schemeObj);
        return context.getDIIntegrateService();
    }

    /**
     * @param dimObj
     * @param membIds
     */
    public static Pair<Integer, Map<Object, DynamicObject>> getMember(DynamicObject dimObj, List<Long> membIds) {

        // 查询数据
        QFilter qf = new QFilter("id", "in", membIds);
        // memberform names the entity to query. For the user-defined member tree the query is also
        // restricted to this dimension, because that tree holds members of several dimensions.
        String memberform = dimObj.getString("memberform");
        Long dimId = dimObj.getLong("id");
        boolean isUserDefine = "bcm_userdefinedmembertree".equalsIgnoreCase(memberform);
        Map<Object, DynamicObject> result =  BusinessDataServiceHelper.loadFromCache(memberform, "number,name",
                isUserDefine ? new QFilter[] { qf ,new QFilter("dimension", "=", dimId)} : qf.toArray());
        
        // When no member matches, the ids are looked up as defined property values of the
        // dimension. Code 2 marks that result, and code 1 marks member results.
        if(result.isEmpty()) {
        	// 未查到成员时，查询自定义属性值
        	result =  BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "number,name,parentid",
                    new QFilter[] { qf ,new QFilter("dimension", "=", dimId)});
        	return Pair.onePair(2, result);
        }
        
        return Pair.onePair(1, result);
    }

}
