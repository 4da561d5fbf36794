/*
 * Runs integration (data collection) for pairs of organisation and integration scheme, and keeps
 * each pair's execute record and collect logs in step with the run. The submit entry points first
 * drop pairs that fail the write-permission, period, merge-flow and org-version checks, and write
 * a failed record and collect log for each dropped pair. Under a distributed lock keyed by model,
 * scene, year and period, they then reset or create one execute record per remaining pair.
 * Replace-mode schemes get their target OLAP data cleared first; each service class of each scheme
 * then gets its own IntegrateContext and runs on an integration thread pool, and synchronous
 * callers wait on a latch. The distribute path publishes per-org groups to a message queue for the
 * consume path, and a JVM shutdown hook marks still-running records as failed.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.IntegrationServiceHelper;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.CustOperationContexts;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ExecuteOperationEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Dispatcher for dispatching integrate task to differnet mapping
 */
public class IntegrateDispatcher2 {
    /**
     * Custom-parameter key for the batch name: when set on the entity, it is copied onto newly
     * created execute records as "batch" and into every context.
     */
    private static final String BATCHNAME="batchname";
    /**
     * Custom-parameter key that is copied from the entity into each context unchanged when
     * present; this class never reads its value itself.
     */
    private static final String SELECT_TEMPLATE="selecttemplate";
    /**
     * Custom-parameter key for the schedule log id. It is read with a cast to Long, so any value
     * under this key must be a Long or null.
     */
    private static final String SCHEDULELOGID="scheduleLogId";

	/**
	 * Shared logger for failed record updates under the lock and for failed clearing steps.
	 */
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(IntegrateDispatcher2.class);
	    static {
		// Runs once when the class is loaded, so the shutdown hook is in place before any task
		// from this class is submitted.
		addHook();
    }

    /**
     * Wraps one context in a runner and hands it to a pool, so the call returns at once and the
     * service runs later on a pool thread. The latch is counted down in finally, so a service that
     * throws still counts down, and a synchronous caller is not kept waiting until the timeout
     * because of a failure.
     */
    private static  void execute(IIntegrateContext ctx, CountDownLatch downLatch){
        // 异步任务调用,放入统一线程池管理
        String src = (String) ctx.getCustomParam("issrc");
        IRunner runner = () -> {
			try {
				CustOperationContexts.setCustFormIdForIntegrate();
                IntegrationNewServiceHelper.execute(ctx);
            } finally {
                if(downLatch!=null){
                    downLatch.countDown();
                }
            }
        };
        // Contexts whose issrc custom parameter is NGACC go to the GL integration pool. All
        // others, including those with a null source, go to the general integration pool.
        if ("NGACC".equals(src)) {
            ThreadPoolService.runInGlIntegrateThread(runner);
        } else {
            ThreadPoolService.runInIntegrateThread(runner);
        }
    }

	/**
	 * JVM关闭前需要处理的任务添加runner
	 */
	private static void addHook() {
		// At JVM shutdown every execute record still in RUNNING state is set to FAIL, and a failed
		// collect log is written for it, so a stopped service leaves no record stuck as running.
		JVMShutdownHook.addHook( ()-> {
			// 服务停止前，将执行中的记录置为失败
			new ManagedThreadFeature().start();
			QFilter statusFilter = new QFilter("collectstatus", QCP.equals, Integer.toString(CollectStatusEnum.RUNNING.getValue()));
			DynamicObject[] exeObjs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
                    "id, org, scheme, model, fy, period, currency, collectstatus, modifydate, modifier, endtime", new QFilter[] { statusFilter });
			for (DynamicObject dynObj : exeObjs) {
				dynObj.set("collectstatus", CollectStatusEnum.FAIL.getValue());
				// An existing modifydate is kept and only a missing one is filled with the current
				// time. endtime then copies that value, so the stored end time equals the last
				// modification time.
				dynObj.set("modifydate", dynObj.getDate("modifydate") == null ? new Date() : dynObj.getDate("modifydate"));
				dynObj.set("endtime", dynObj.getDate("modifydate"));
			}
			OperateOption op = OperateOption.create();
			// The save carries the updateModifyDate variable set to "false", which matches the
			// explicit modifydate handling above.
			op.setVariableValue("updateModifyDate", "false");
			SaveServiceHelper.save(exeObjs, op);
			//将修改后的日志写入采集日志
			writeExecuteLogs(exeObjs, ResManager.loadKDString("集成服务关闭或停止，任务执行失败。","IntegrateDispatcher2_5",
					"fi-bcm-business",new Object[0]));
		});
	}

    /**
     * 执行记录写入采集日志
     * @param recDyns
     * @param errorMsg
     */
    private static void writeExecuteLogs(DynamicObject[] recDyns, String errorMsg){
        List<DynamicObject> logs = new ArrayList<>(10);
        for (DynamicObject recDyn : recDyns) {
            DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
            dyObj.set("id", GlobalIdUtil.genGlobalLongId());
            dyObj.set("model", recDyn.getDynamicObject("model").getLong("id"));
            dyObj.set("fy", recDyn.getDynamicObject("fy").getLong("id"));
            dyObj.set("period", recDyn.getDynamicObject("period").getLong("id"));
            dyObj.set("currency", recDyn.getDynamicObject("currency").getLong("id"));
            // The org id is read from org_id first, and org is used only when org_id is 0. The
            // scheme field below uses the same fallback.
            dyObj.set("org", recDyn.getLong("org_id")==0?recDyn.getLong("org"):recDyn.getLong("org_id"));
            dyObj.set("scheme", recDyn.getLong("scheme_id")==0?recDyn.getLong("scheme"):recDyn.getLong("scheme_id"));
            dyObj.set("dimmembers", " ");
            dyObj.set("datafrom", " ");
            dyObj.set("error", errorMsg);
            dyObj.set("result", " ");
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collectorstate", CollectStatusEnum.FAIL.getValue());
            dyObj.set("collecttime", TimeServiceHelper.now());
            dyObj.set("executerec", recDyn.getLong("id"));
            // The step is always A here, which is the same value the entity-based overload writes
            // when neither the entry-integration flag nor one of the listed DI operations applies.
            dyObj.set("step", "A");
            logs.add(dyObj);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

	/**
	 * Overload for normal (non-entry) integration: it delegates with isEntryIntegrate set to
	 * false.
	 */
	public static boolean submitTask2(IntegrateEntity intEntity, boolean isSync,
			Consumer<IIntegrateContext> consumer) {
		return submitTask2(intEntity,isSync,false,consumer);
	}


	/**
	 * 实现集成任务的调度功能：
	 * 	^1 各集成作业的执行（抽取）
	 * 	^2 采集日志的生成
	 * @param intEntity
	 * @param isSync
	 * @param isEntryIntegrate
	 * @param consumer
	 * @return
	 */
	public static boolean submitTask2(IntegrateEntity intEntity, boolean isSync, boolean isEntryIntegrate,
			Consumer<IIntegrateContext> consumer) {
		//按组织-权限过滤
		handleOrgWritePermission(intEntity);
        //期间管理校验
		handlePeriodManager(intEntity);
		//智能合并组织-默认币种判断
        handleMergeECFlowstatusOfOrgs(intEntity);
		//组织版本化校验
		handleEntVersion(intEntity);
		// Each of the four filters above shrinks the pair list and logs a failed record for every
		// pair it removes. They run in this order: write permission, period status, merge flow,
		// org version. If no pair survives, nothing is run and the call still returns true.
		if(intEntity.getOrgSchemePairs().size() == 0) {
			return true;
		} else {
			Pair<Long, String> model = intEntity.getModel();
			Pair<Long, String> scene = intEntity.getScene();
			Pair<Long, String> year = intEntity.getYear();
			Pair<Long, String> period = intEntity.getPeriod();
			Pair<Long, String> currency = intEntity.getCurrency();
			Set<Long> orgSet = intEntity.getOrgs();
			Set<Long> schemeSet = intEntity.getSchemes();
			Boolean isFromSchedule = intEntity.getIsFromSchedule();

            Map<Long, String> orgNumMap = new HashMap<>(16);
            // Only schedule-triggered runs build the org id to org number map. It is put into a
            // context only when it is non-empty.
            if(isFromSchedule) {
                intEntity.getOrgSchemePairs().forEach(p -> {
                    orgNumMap.put(p.p1.p1, p.p1.p2);
                });
            }

			// Default currency for each org id. It is used for every org that is not in the rate
			// org list.
			Map<Long, Pair<Long, String>> currencys = DimensionServiceHelper.getCurrencyDynaByOrgIds(model.p1,
					orgSet.toArray(new Long[] {}));
			DynamicObject[] schemeArray = BusinessDataServiceHelper.load(schemeSet.toArray(),
					MetadataServiceHelper.getDataEntityType("bcm_isscheme"));
			Map<Long, DynamicObject> schemes = Stream.of(schemeArray)
					.collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
			//Map[集成方案,集成服务]
			Map<Long, List<Class<? extends AbstractIntegrateService>>> schemeServicesMapping = new HashMap<Long, List<Class<? extends AbstractIntegrateService>>>();
			// Service classes are resolved once per scheme through MappingContext and reused for
			// every org paired with that scheme. The list size is also the number of runners
			// started for each such pair.
			schemes.values().forEach(scheme -> {
				List<Class<? extends AbstractIntegrateService>> integrateService = getIntegrateService(scheme);
				schemeServicesMapping.put(scheme.getLong("id"), integrateService);
			});

			CountDownLatch downLatch = null;

			Map<String, DynamicObject> logSchemeMapping = new HashMap<>();
			// The lock name joins the model, scene, year and period numbers; for example, model
			// M1, scene S, year Y1 and period P03 give IntegrateDispatcher2.M1SY1P03.
			// submitTaskDistribute and submitTask use the same name, so they exclude each other
			// for the same slice. Only the record updates are done under the lock; the services
			// run after it is released.
			DLock lock = DLock.create("IntegrateDispatcher2."+model.p2+scene.p2+year.p2+period.p2);
			try {
				// If the lock cannot be taken within the wait, this exception is caught by the
				// catch below and rethrown with the same busy message.
				if (!lock.tryLock(1000)) {
					throw new KDBizException(
							ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16",
									"fi-bcm-business", new Object[0]));
				}
				// Existing records for these pairs are reset to READY/LINEUP and saved here,
				// because updateStatus is true. The map key is the org number followed by the
				// scheme number; org A01 with scheme S1 gives A01S1.
				DynamicObject[] existLogs = getExecuteLogs(intEntity, currency.p1, model, year, period, orgSet,
						schemeSet,true);
				Stream.of(existLogs).forEach(
						v -> logSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v));
				List<DynamicObject> saveObj = new ArrayList<>();
				for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
					Pair<Long, String> schemePair = pair.p2;
					Pair<Long, String> org = pair.p1;
					String schemeKey = org.p2 + schemePair.p2;
					DynamicObject logDyn = logSchemeMapping.get(schemeKey);
					// A pair without a record gets a new LINEUP record with a fresh global id. The
					// record is put into the map at once, so a repeated pair later in the list
					// reuses it instead of creating a second one.
					if (logDyn == null) { // create new record
						DynamicObject dynaObj = BusinessDataServiceHelper
								.newDynamicObject("bcm_isschemeexecuterec");
						dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
						dynaObj.set("model", model.p1); // model
						dynaObj.set("scheme", schemePair.p1); // scheme
						dynaObj.set("org", org.p1); // org
						dynaObj.set("scenario", scene.p1); // scene
						dynaObj.set("checkstatus", CheckStatusEnum.READY.getValue()); // check
						dynaObj.set("step",isEntryIntegrate ? ExecuteOperationEnum.ENTRY_INTEGRATION.getValue()
								: ExecuteOperationEnum.ACTION_COLLECT.getValue());  //集成任务管理增加步骤--集成初始为action_collect-行动收集，分录集成为entry_integration-分录集成
						if(intEntity.getCustomParam(BATCHNAME) != null) {
							dynaObj.set("batch",intEntity.getCustomParam(BATCHNAME));//集成任务管理增加批次--集成任务名称
						}

						dynaObj.set("collectstatus", CollectStatusEnum.LINEUP.getValue()); // collect
						dynaObj.set("modifier", RequestContext.get().getUserId()); // modifier
						dynaObj.set("optime", new Date());//更新时间为当前时间
						dynaObj.set("endtime", null);//结束时间为空
						dynaObj.set("fy", year.p1); // year
						dynaObj.set("period", period.p1); // period
						dynaObj.set("currency", currency.p1); // currency
						dynaObj.set("paramjson", " "); // param
						saveObj.add(dynaObj);
						logSchemeMapping.put(schemeKey, dynaObj);
					}
				}
				if (saveObj.size() > 0) {
					SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
				}
			} catch (Throwable e) {
				log.error("update executeLog fail:", e);
				throw new KDBizException(
						ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business"));
			} finally {
				if (lock != null)
					lock.unlock();
			}

			// These four maps are shared by every context of this call and keyed per org, scheme
			// and currency number. They are concurrent maps because the contexts run on pool
			// threads at the same time.
			Map<String, Integer> schemeServices = new ConcurrentHashMap<String, Integer>(3);
			Map<String, Integer> schemeServicesFail = new ConcurrentHashMap<String, Integer>(3);
			Map<String, String> schemeServicesFailMsg = new ConcurrentHashMap<String, String>(3);
			Map<String, Integer> insertCount = new ConcurrentHashMap<String, Integer>(3);

			/***********汇率前处理************/
			List<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdList(model.p1);
			List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
			// cnt indexes currency4Rate. In this first pass it advances for every pair whose
			// scheme source is the extension product and for every pair whose org is in the rate
			// list.
			int cnt = 0;

			List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
			List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);
			String errorInfo = ResManager.loadKDString("执行采集前清数失败。", "IntegrateDispatcher2_7", "fi-bcm-business");
			for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
				Pair<Long, String> schemePair = pair.p2;
				DynamicObject scheme = schemes.get(pair.p2.p1);
				// Pairs whose scheme source is the extension product skip the clearing step, but
				// they still use up one slot of the rate currency list.
				if (IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getString("issrc.number"))){
					cnt ++;
					continue;
				}
				Pair<Long, String> org = pair.p1;

				// The currency is picked per pair. Example: with rate org list {5} and pairs
				// (5,A), (7,B), (5,C), the first pair takes currency4Rate[0], the second takes
				// currencys[7], and the third takes currency4Rate[1].
				Pair<Long,String> cur = rateOrgIdList.contains(org.p1) ?
						currency4Rate.get(cnt++) : currencys.get(org.p1);
				try {
					// A failed clear does not stop the loop: the pair is marked as failed, and the
					// message of a KDBizException replaces the default error text. When several
					// pairs fail, all of them are logged with the message of the last
					// KDBizException.
					clearDataByImportMode(model, schemePair, cur, year, period, org);
				} catch (Exception e) {
					if(e instanceof KDBizException){
						errorInfo = e.getMessage();
					}
					orgSchemePairsNotNeed.add(pair);
					log.error(String.format("org:[%1$s],scheme:[%2$s] clearDataByImportMode fail.",  pair.p1.p2, pair.p2.p2),e);
				}
				// Failed pairs are added here as well. removeAll below takes the same pair objects
				// out again, because they were added to both lists.
				orgSchemePairsNeed.add(pair);
			}
			// The pair list is replaced only when at least one clear failed. Each failed pair gets
			// a failed record and a collect log carrying errorInfo.
			if (orgSchemePairsNotNeed.size() > 0) {
				orgSchemePairsNeed.removeAll(orgSchemePairsNotNeed);
				writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, errorInfo);
				intEntity.setOrgSchemePairs(orgSchemePairsNeed);
			}


			// Only synchronous calls build a latch. Asynchronous calls pass null to execute, so
			// nothing is counted down and nothing waits.
			if (isSync) {
			    // The latch counts the services of the scheme of every remaining pair, the threads
			    // started below.
			    downLatch = new CountDownLatch(intEntity.getOrgSchemePairs().stream()
			            .mapToInt(p -> schemeServicesMapping.get(p.p2.p1).size()).sum());
			}
			// cnt restarts at 0 to walk currency4Rate again for the run pass. Here it advances
			// only for pairs whose org is in the rate list.
			cnt = 0;
			for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
				DynamicObject scheme = schemes.get(pair.p2.p1);
				Pair<Long, String> schemePair = pair.p2;
				Pair<Long, String> org = pair.p1;
				DynamicObject isSchemeSys = scheme.getDynamicObject("isscheme");
				Pair<Long,String> cur = rateOrgIdList.contains(org.p1) ?
						currency4Rate.get(cnt++) : currencys.get(org.p1);
				List<Class<? extends AbstractIntegrateService>> services = schemeServicesMapping
						.get(scheme.getLong("id"));
				String schemeKey = org.p2 + schemePair.p2;
				DynamicObject logDyn = logSchemeMapping.get(schemeKey);
				// Key example: org A01, scheme S1 and currency CNY give A01S1CNY; the fail key is
				// A01S1CNYfail and the message key is A01S1CNYfailMsg.
				String serviceSchemeKey = schemeKey+cur.p2;
				Integer serviceNumb = schemeServices.get(serviceSchemeKey);
				// The service count, the fail count of 0 and the empty message are each seeded
				// only once per key, so a key that is already present keeps its first values. All
				// contexts receive the same map objects.
				if (serviceNumb == null) {
					schemeServices.put(serviceSchemeKey, services.size());
				}
				String serviceSchemeKeyFail = serviceSchemeKey+"fail";
				Integer serviceNumbFail = schemeServicesFail.get(serviceSchemeKeyFail);
				if (serviceNumbFail == null) {
					schemeServicesFail.put(serviceSchemeKeyFail, 0);
				}
				String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";
				String serviceNumbFailMsg = schemeServicesFailMsg.get(serviceSchemeKeyFailMsg);
				if (serviceNumbFailMsg == null) {
					schemeServicesFailMsg.put(serviceSchemeKeyFailMsg, "");
				}
				// One context is built per service class. An exception while building or
				// submitting a context ends the loop with a KDBizException, and runners already
				// submitted keep running.
				for (Class<? extends AbstractIntegrateService> as : services) {
					try {
						// Besides the pair's scheme, org and resolved currency, each context
						// carries the entity currency, the org-to-currency map, the execute record
						// under "log", the shared counter maps, and the scheme's service total.
						// The batch name and template are copied only when the entity has them.
						IntegrateContext context = new IntegrateContext(model, schemePair, cur, year, period, org, as);
						context.putCustomParam("SYSTEM_VERSION", isSchemeSys == null ? null : isSchemeSys.getString("version")); //系统版本号
						context.putCustomParam("SYSTEM_SSID", isSchemeSys == null ? null : isSchemeSys.getLong("id")); //系统编码id
						context.putCustomParam("BalType", 5);
						context.putCustomParam("issrc", scheme.getString("issrc.number")); //集成系统
						context.putCustomParam("currency", currency);
						context.putCustomParam("org2currency",currencys);
						context.putCustomParam("scene", scene);
						context.putCustomParam("log", logDyn);
						context.putCustomParam("ssid", isSchemeSys == null ? null : isSchemeSys.getLong("id")); // 系统schemeid
						context.putCustomParam("servicenum", schemeServices);
						context.putCustomParam("servicefailnum", schemeServicesFail);
						context.putCustomParam("servicefailMsg", schemeServicesFailMsg);
						context.putCustomParam("servicetotalnum", services.size());
						context.putCustomParam("insertCount", insertCount);
						context.putCustomParam("middlelib", scheme.get("middlelib")==null?null: ((DynamicObject)scheme.get("middlelib")).getString("number"));
						context.putCustomParam("consumer", consumer);
						context.putCustomParam("isFromSchedule", isFromSchedule);
						if (orgNumMap.size() > 0) {
							context.putCustomParam("orgNumMap", orgNumMap);
						}
						context.putCustomParam("isEntryIntergate", isEntryIntegrate);
						if(intEntity.getCustomParam(BATCHNAME) != null) {
							context.putCustomParam(BATCHNAME, intEntity.getCustomParam(BATCHNAME));
						}
						if(intEntity.getCustomParam(SELECT_TEMPLATE) != null) {
							context.putCustomParam(SELECT_TEMPLATE, intEntity.getCustomParam(SELECT_TEMPLATE));
						}
						execute(context, downLatch);
					} catch (Exception e) {
						// The message is built from the first cause of the exception, with 50
						// passed as the limit to ThrowableHelper.
						throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,50));
					}
				}
			}
			// Waits at most 60 seconds. It returns true when every runner counted down in time and
			// false on timeout, and unfinished runners keep going after a timeout. When no pairs
			// remain, or in asynchronous mode, it returns true at once.
			if (isSync && intEntity.getOrgSchemePairs().size() > 0) {
				try {
					return downLatch.await(60, TimeUnit.SECONDS);// 同步任务等待60秒
				} catch (InterruptedException e) {
					throw new KDBizException(ThrowableHelper.toString(e));
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * Synchronous calls go straight to submitTask2. Asynchronous calls run pairs whose scheme
	 * comes from the EAS repository product through submitTask2 in this process, and route every
	 * other pair through the message queue as one message per org.
	 */
	public static boolean submitTaskDistribute(IntegrateEntity intEntity, boolean isSync, boolean isEntryIntegrate,
											   Consumer<IIntegrateContext> consumer) {
		if(isSync){
			return submitTask2(intEntity,true,isEntryIntegrate,consumer);
		}
		// 异步任务，进入队列执行
		Pair<List<Pair<Pair<Long, String>, Pair<Long, String>>>, List<Pair<Pair<Long, String>, Pair<Long, String>>>> easOtherPair = getEasOtherPair(intEntity);
		// EAS pairs are submitted first, asynchronously. The entity's pair list is then replaced
		// with the remaining pairs, so the same entity is reused and changed for both parts.
		if (easOtherPair.p1.size() > 0){
			intEntity.setOrgSchemePairs(easOtherPair.p1);
			submitTask2(intEntity, isSync, isEntryIntegrate, consumer);
		}
		intEntity.setOrgSchemePairs(easOtherPair.p2);
		if (intEntity.getOrgSchemePairs().size() == 0){
			return true;
		}
		// The same four filters as in submitTask2 run on the queued pairs before publishing, so
		// rejected pairs are logged at submit time rather than on the consuming side.
		handleOrgWritePermission(intEntity);
		handlePeriodManager(intEntity);
        //智能合并组织-默认币种判断
        handleMergeECFlowstatusOfOrgs(intEntity);
		//组织版本化校验
		handleEntVersion(intEntity);
        if (intEntity.getOrgSchemePairs().size() == 0) {
            return true;
        }
		Map<String, DynamicObject> logSchemeMapping = new HashMap<>();
		DLock lock = DLock.create("IntegrateDispatcher2."+intEntity.getModel().p2+intEntity.getScene().p2+intEntity.getYear().p2+intEntity.getPeriod().p2);
		try {
			if (!lock.tryLock(1000)) {
                throw new KDBizException(
                        ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16",
                                "fi-bcm-business", new Object[0]));
            }
			// Records are reset and saved here with updateStatus true. submitTaskConsume later
			// reads them with updateStatus false and does not save them again.
			DynamicObject[] existLogs = getExecuteLogs(intEntity, intEntity.getCurrency().p1, intEntity.getModel(), intEntity.getYear(),
					intEntity.getPeriod(), intEntity.getOrgs(), intEntity.getSchemes(),true);
            Stream.of(existLogs).forEach(
					v -> logSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v));
			List<DynamicObject> saveObj = new ArrayList<>();
			for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
				Pair<Long, String> schemePair = pair.p2;
				Pair<Long, String> org = pair.p1;
				String schemeKey = org.p2 + schemePair.p2;
				DynamicObject logDyn = logSchemeMapping.get(schemeKey);
                if (logDyn == null) { // create new record
                    DynamicObject dynaObj = BusinessDataServiceHelper
                            .newDynamicObject("bcm_isschemeexecuterec");
                    dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
                    dynaObj.set("model", intEntity.getModel().p1); // model
                    dynaObj.set("scheme", schemePair.p1); // scheme
                    dynaObj.set("org", org.p1); // org
                    dynaObj.set("scenario", intEntity.getScene().p1); // scene
                    dynaObj.set("checkstatus", CheckStatusEnum.READY.getValue()); // check
                    dynaObj.set("step", isEntryIntegrate ? ExecuteOperationEnum.ENTRY_INTEGRATION.getValue()
                            : ExecuteOperationEnum.ACTION_COLLECT.getValue());  //集成任务管理增加步骤--集成初始为action_collect-行动收集，分录集成为entry_integration-分录集成
                    if (intEntity.getCustomParam(BATCHNAME) != null) {
                        dynaObj.set("batch", intEntity.getCustomParam(BATCHNAME));//集成任务管理增加批次--集成任务名称
                    }

                    dynaObj.set("collectstatus", CollectStatusEnum.LINEUP.getValue()); // collect
                    dynaObj.set("modifier", RequestContext.get().getUserId()); // modifier
                    dynaObj.set("optime", new Date());//更新时间为当前时间
                    dynaObj.set("endtime", null);//结束时间为空
                    dynaObj.set("fy", intEntity.getYear().p1); // year
                    dynaObj.set("period", intEntity.getPeriod().p1); // period
                    dynaObj.set("currency", intEntity.getCurrency().p1); // currency
                    dynaObj.set("paramjson", " "); // param
                    saveObj.add(dynaObj);
                    logSchemeMapping.put(schemeKey, dynaObj);
                }
			}
			if (saveObj.size() > 0) {
				SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
			}
		} catch (Throwable e) {
			log.error("update executeLog fail:", e);
            throw new KDBizException(
                    ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business"));
		} finally {
			if (lock != null) {
                lock.unlock();
            }
		}
		// The value must be a Long or null. A null or 0 id makes createScheduleStatusLog write
		// nothing.
		Long scheduleLogId = (Long) intEntity.getCustomParam(SCHEDULELOGID);
		// Status logs are written after the lock is released. They cover every record in the map,
		// both the reset ones and the new ones.
		createScheduleStatusLog(scheduleLogId, logSchemeMapping);
		// Pairs are grouped by org id. For example, (O1,S1), (O1,S2) and (O2,S1) give two groups:
		// O1 with two pairs and O2 with one.
		Map<Long,List<Pair<Pair<Long, String>, Pair<Long, String>>>> pairMap = intEntity.getOrgSchemePairs().stream()
				.collect(Collectors.groupingBy(l->l.p1.p1));
		// Each group is set on the same entity just before it is serialised, so each message
		// carries only its own group. After the loop the entity holds whichever group was
		// serialised last.
		pairMap.values().forEach(pairlist-> {
			intEntity.setOrgSchemePairs(pairlist);
			// The global isUseSpecialService flag is read for each message and passed along with
			// the entry-integration flag.
			MQCommonPublisher.publishDataIntegration(ObjectSerialUtil.toByteSerialized(intEntity), isEntryIntegrate, ConfigServiceHelper.getGlobalBoolParam("isUseSpecialService"));
		});
		return true;
	}

	/**
     * 组织版本化校验
     * @param intEntity
     */
    private static void handleEntVersion(IntegrateEntity intEntity) {
        // Splits the pairs using MergeControlHelper.isQuoteLocked for the entity's model, scene,
        // year and period and each pair's org. A true result sends the pair to the excluded list
        // with the not-versioned message, and false keeps it. The check runs once per pair, so an
        // org with several schemes is checked several times.
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>();
        orgSchemePairs.forEach(p -> {
            boolean isEnver = MergeControlHelper.isQuoteLocked(intEntity.getModel().p1,intEntity.getScene().p1,
                    intEntity.getYear().p1,intEntity.getPeriod().p1,p.p1.p1);
            if(isEnver){
                orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1,p.p1.p2),Pair.onePair(p.p2.p1,p.p2.p2)));
            }else{
                orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1,p.p1.p2),Pair.onePair(p.p2.p1,p.p2.p2)));
            }
        });
        // The kept pairs are new Pair objects in their original order, and they replace the
        // entity's list before the excluded pairs are logged.
        intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed,
                ResManager.loadKDString("当前组织未版本化，不能执行采集。", "IntegrateDispatcher2_6", "fi-bcm-business"));
    }


    /**
     * Writes one status log per execute record, linked to the schedule log and in LINEUP state. A
     * null or 0 schedule id writes nothing, and an empty map skips the save.
     */
    private static void createScheduleStatusLog(Long scheduleLogId, Map<String, DynamicObject> logSchemeMapping) {
		List<DynamicObject> logs = new ArrayList<>(logSchemeMapping.size());
		if (scheduleLogId != null && 0 != scheduleLogId) {
			logSchemeMapping.values().forEach(schemeLog -> {
				DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_schedule_statuslog");
				long schemeLogId = schemeLog.getLong("id");
				log.set("id",GlobalIdUtil.genGlobalLongId());
				log.set("integrateexeclog", schemeLogId);//集成执行记录
				log.set("schedulelog", scheduleLogId);   //调度日志
				log.set("status", CollectStatusEnum.LINEUP.getValue()); //执行状态：默认为排队中；
				logs.add(log);
			});
		}
		if (!logs.isEmpty()) {
			SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Maps execute-record id to status-log id for one schedule log. A null or 0 id gives an empty
	 * map, which leaves the scheduleLog parameter unset in submitTaskConsume. If two status logs
	 * point at the same record, the one loaded later wins.
	 */
	private static Map<Long, Long> queryScheduleStatusLog(Long scheduleLogId) {
		Map<Long, Long> scheduleLogMap = new HashMap<>(16);
		if (scheduleLogId != null && 0 != scheduleLogId) {
			QFBuilder builder = new QFBuilder("schedulelog", QCP.equals, scheduleLogId);
			DynamicObject[] logs = BusinessDataServiceHelper.load("bcm_schedule_statuslog",
					"id,integrateexeclog,status", builder.toArray());
				for (DynamicObject log : logs) {
				   scheduleLogMap.put(log.getLong("integrateexeclog.id"), log.getLong("id"));
			}
		}
		return scheduleLogMap;
	}

	/**
	 * 根据方案仓库将集成方案校验
	 * 将EAS仓库的放入EAS List，其余的为other List
	 * @param intEntity
	 * @return
	 */
	private static Pair<List<Pair<Pair<Long, String>, Pair<Long, String>>>,
				List<Pair<Pair<Long, String>, Pair<Long, String>>>>
				getEasOtherPair(IntegrateEntity intEntity) {
		// The set returned by getSchemes is cleared and refilled with only those ids whose scheme
		// source number is the EAS repository product. The query combines id IN the original set
		// with that source condition.
		Set<Long> schemes = intEntity.getSchemes();
		QFilter idQf = new QFilter("id",QCP.in, schemes);
		QFilter srcQf = new QFilter("issrc.number",QCP.equals, IntegrateProductEnum.EASREPProduct.getNumber());
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isscheme","id", new QFilter[]{idQf, srcQf});
		schemes.clear();
		for (DynamicObject dynamicObject : load) {
			schemes.add(dynamicObject.getLong("id"));
		}
		List<Pair<Pair<Long, String>, Pair<Long, String>>> easList = new ArrayList<>();
		List<Pair<Pair<Long, String>, Pair<Long, String>>> otherList = new ArrayList<>();
		// Splits in the original order. For example, with EAS scheme ids {10}, pairs (O1,10),
		// (O1,20) and (O2,10) give the EAS list (O1,10), (O2,10) and the other list (O1,20).
		for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
			if (schemes.contains(pair.p2.p1)) {
				easList.add(pair);
			} else {
				otherList.add(pair);
			}
		}
		return Pair.onePair(easList,otherList);
	}

	/**
     * 集成执行方法，仅消费机使用
     *
     * @param intEntity
     * @return
     */
    public static boolean submitTaskConsume(IntegrateEntity intEntity, boolean isEntryIntergate) {
        // Pair: 1 dynamicobject id, 2 number
        Pair<Long, String> model = intEntity.getModel();
        // Consumer-side run of one queued org group. It applies none of the permission, period,
        // merge or version filters, takes no lock, passes no latch and no consumer, and returns
        // true once every runner is submitted.
        Pair<Long, String> scene = intEntity.getScene();
        Pair<Long, String> year = intEntity.getYear();
        Pair<Long, String> period = intEntity.getPeriod();
        Pair<Long, String> currency = intEntity.getCurrency();
        Set<Long> orgSet = intEntity.getOrgs();
        Set<Long> schemeSet = intEntity.getSchemes();
        Boolean isFromSchedule = intEntity.getIsFromSchedule();

        Map<Long, String> orgNumMap = new HashMap<>(16);
        if(isFromSchedule) {
            intEntity.getOrgSchemePairs().forEach(p -> {
                orgNumMap.put(p.p1.p1, p.p1.p2);
            });
        }

        Map<Long, Pair<Long, String>> currencys = DimensionServiceHelper.getCurrencyDynaByOrgIds(model.p1,
                orgSet.toArray(new Long[] {}));
        DynamicObject[] schemeArray = BusinessDataServiceHelper.load(schemeSet.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_isscheme"));
        Map<Long, DynamicObject> schemes = Stream.of(schemeArray)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        //Map[集成方案,集成服务]
        Map<Long, List<Class<? extends AbstractIntegrateService>>> schemeServicesMapping = new HashMap<Long, List<Class<? extends AbstractIntegrateService>>>();
        schemes.values().forEach(scheme -> {
            List<Class<? extends AbstractIntegrateService>> integrateService = getIntegrateService(scheme);
            schemeServicesMapping.put(scheme.getLong("id"), integrateService);
        });

        // updateStatus is false, so the records are reset only in memory. The reset values travel
        // in each context's "log" object but are not saved by this method.
        DynamicObject[] existLogs = getExecuteLogs(intEntity, currency.p1, model, year, period, orgSet, schemeSet,false);
        Map<String, DynamicObject> logSchemeMapping = new HashMap<String, DynamicObject>();
        Stream.of(existLogs)
                .forEach(v -> logSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v));
        Long scheduleLogId = (Long) intEntity.getCustomParam(SCHEDULELOGID);
        Map<Long, Long> scheduleStatusLogMap = queryScheduleStatusLog(scheduleLogId);

        Map<String, Integer> schemeServices = new ConcurrentHashMap<String, Integer>(3);
        Map<String, Integer> schemeServicesFail = new ConcurrentHashMap<String, Integer>(3);
        Map<String, String> schemeServicesFailMsg = new ConcurrentHashMap<String, String>(3);
        Map<String, Integer> insertCount = new ConcurrentHashMap<String, Integer>(3);

        /***********汇率前处理************/
        List<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdList(model.p1);
        List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
        int cnt = 0;

        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);
        String errorInfo = ResManager.loadKDString("执行采集前清数失败。", "IntegrateDispatcher2_7", "fi-bcm-business");
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            Pair<Long, String> schemePair = pair.p2;
            DynamicObject scheme = schemes.get(pair.p2.p1);
            if (IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getString("issrc.number"))){
                cnt ++;
                continue;
            }
            Pair<Long, String> org = pair.p1;

            Pair<Long,String> cur = rateOrgIdList.contains(org.p1) ?
                    currency4Rate.get(cnt++) : currencys.get(org.p1);
            try {
                clearDataByImportMode(model, schemePair, cur, year, period, org);
            } catch (Exception e) {
                if(e instanceof KDBizException){
                    errorInfo = e.getMessage();
                }
                orgSchemePairsNotNeed.add(pair);
                log.error(String.format("org:[%1$s],scheme:[%2$s] clearDataByImportMode fail.",  pair.p1.p2, pair.p2.p2),e);
            }
            orgSchemePairsNeed.add(pair);
        }
        if (orgSchemePairsNotNeed.size() > 0) {
            orgSchemePairsNeed.removeAll(orgSchemePairsNotNeed);
            writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, errorInfo);
            intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        }

        cnt = 0;
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            DynamicObject scheme = schemes.get(pair.p2.p1);
            Pair<Long, String> schemePair = pair.p2;
            Pair<Long, String> org = pair.p1;
            DynamicObject isSchemeSys = scheme.getDynamicObject("isscheme");

            Pair<Long,String> cur = rateOrgIdList.contains(org.p1) ?
                    currency4Rate.get(cnt++) : currencys.get(org.p1);
            List<Class<? extends AbstractIntegrateService>> services = schemeServicesMapping.get(scheme.getLong("id"));

            String schemeKey = org.p2 + schemePair.p2;
            DynamicObject logDyn = logSchemeMapping.get(schemeKey);
            String serviceSchemeKey = schemeKey+cur.p2;
            Integer serviceNumb = schemeServices.get(serviceSchemeKey);
            if (serviceNumb == null) {
                schemeServices.put(serviceSchemeKey, services.size());
            }
            String serviceSchemeKeyFail = serviceSchemeKey+"fail";
            Integer serviceNumbFail = schemeServicesFail.get(serviceSchemeKeyFail);
            if (serviceNumbFail == null) {
                schemeServicesFail.put(serviceSchemeKeyFail, 0);
            }
            String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";
            String serviceNumbFailMsg = schemeServicesFailMsg.get(serviceSchemeKeyFailMsg);
            if (serviceNumbFailMsg == null) {
                schemeServicesFailMsg.put(serviceSchemeKeyFailMsg, "");
            }

            for (Class<? extends AbstractIntegrateService> as : services) {
                try {
                    IntegrateContext context = new IntegrateContext(model, schemePair, cur, year, period, org, as);
                    context.putCustomParam("SYSTEM_VERSION", isSchemeSys == null ? null : isSchemeSys.getString("version")); //系统版本号
                    context.putCustomParam("SYSTEM_SSID", isSchemeSys == null ? null : isSchemeSys.getLong("id")); //系统编码id
                    context.putCustomParam("BalType", 5);
                    context.putCustomParam("issrc", scheme.getString("issrc.number")); //集成系统
                    context.putCustomParam("currency", currency);
                    context.putCustomParam("org2currency",currencys);
                    context.putCustomParam("scene", scene);
                    context.putCustomParam("log", logDyn);
                    // The status-log id is added only when this schedule has a status log for the
                    // record. logDyn must be non-null at this point, because its id is read.
                    if (scheduleStatusLogMap.get(logDyn.getLong("id")) != null) {
                        context.putCustomParam("scheduleLog", scheduleStatusLogMap.get(logDyn.getLong("id")));
                    }
                    context.putCustomParam("ssid", isSchemeSys == null ? null : isSchemeSys.getLong("id")); // 系统schemeid
                    context.putCustomParam("servicenum", schemeServices);
                    context.putCustomParam("servicefailnum", schemeServicesFail);
                    context.putCustomParam("servicefailMsg", schemeServicesFailMsg);
                    context.putCustomParam("servicetotalnum", services.size());
                    context.putCustomParam("insertCount", insertCount);
                    context.putCustomParam("middlelib", scheme.get("middlelib")==null?null: ((DynamicObject)scheme.get("middlelib")).getString("number"));
                    // No consumer crosses the queue, so the context gets null. execute is also
                    // called without a latch below.
                    context.putCustomParam("consumer", null);
                    context.putCustomParam("isFromSchedule", isFromSchedule);
                    if (orgNumMap.size() > 0) {
                        context.putCustomParam("orgNumMap", orgNumMap);
                    }
                    context.putCustomParam("isEntryIntergate", isEntryIntergate);
                    if(intEntity.getCustomParam(BATCHNAME) != null) {
                        context.putCustomParam(BATCHNAME, intEntity.getCustomParam(BATCHNAME));
                    }
                    if(intEntity.getCustomParam(SELECT_TEMPLATE) != null) {
                        context.putCustomParam(SELECT_TEMPLATE, intEntity.getCustomParam(SELECT_TEMPLATE));
                    }
                    if(intEntity.getCustomParam(SCHEDULELOGID) != null) {
                        // The schedule log id is passed on so the service can reach the schedule
                        // it belongs to, alongside the per-record scheduleLog set above.
                        context.putCustomParam(SCHEDULELOGID, intEntity.getCustomParam(SCHEDULELOGID));
                    }
                    execute(context, null);
                } catch (Exception e) {
                    throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,50));
                }
            }
        }
        return true;
    }

    /**
     * 清除业务数据需要清除的维度数据
     * @param model
     * @param schemePair
     * @param cur
     * @param year
     * @param period
     * @param org
     */
    private static void clearDataByImportMode(Pair<Long, String> model, Pair<Long, String> schemePair,
                                               Pair<Long, String> cur, Pair<Long, String> year,
                                               Pair<Long, String> period, Pair<Long, String> org){
        // Clears OLAP data only for schemes with a replace import mode, because getDimMembers
        // returns null otherwise. The clear is skipped when any dimension resolves to no members,
        // so it is only called with every dimension limited to at least one member.
        Map<String, Set<String>> dimMembers = getDimMembers(model, schemePair, cur, year, period, org);
        if (!Objects.isNull(dimMembers)) {
            setMoreDimMembers(model, schemePair, dimMembers);
            boolean isHaveEmptyDim = checkHaveEmptyDim(dimMembers);
            if (!isHaveEmptyDim) {
                IntegrationUtil.clearOlapData(model.p2, dimMembers);
            }
        }
    }

    /**
     * Returns true when any dimension's member set is null or empty. For example, {entity: {A01},
     * year: {}} gives true.
     */
    private static boolean checkHaveEmptyDim(Map<String, Set<String>> dimMembers) {
        for (Map.Entry<String, Set<String>> map : dimMembers.entrySet()) {
            if (map.getValue() == null || map.getValue().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static void setMoreDimMembers(Pair<Long, String> model, Pair<Long, String> schemePair,
                                          Map<String, Set<String>> dimMembers) {
        // Extra members come from the scheme's clear-data config rows. With no rows, the map stays
        // as getDimMembers built it.
        QFilter qf = new QFilter("isscheme", QCP.equals, schemePair.p1);
        DynamicObject[] configs = BusinessDataServiceHelper.load("bcm_iscleardataconfig",
                "dimmemberid,dimtype,membernumber,scope", new QFilter[] { qf });
        if (configs == null || configs.length == 0) {
            return;
        }
        Map<String, DynamicObject> dimTypeMap = new HashMap<>();
        DynamicObject dimObj = null;
        Set<String> tempSet = null;
        for (DynamicObject dynamicObject : configs) {
            String dimtype = dynamicObject.getString("dimtype");
            long membId = dynamicObject.getLong("dimmemberid");
            int scope = dynamicObject.getInt("scope");
            String membernumber = dynamicObject.getString("membernumber");
            dimObj = dimTypeMap.get(dimtype);
            // Each dimension type is resolved once per call through getDimPair and cached in
            // dimTypeMap. An unresolved type throws just below.
            if (dimObj == null) {
                dimObj = IntegrationUtil.getDimPair(model.p1, dimtype);
                dimTypeMap.put(dimtype, dimObj);
            }
            List<Long> membIds = new ArrayList<>();
            membIds.add(membId);
            if (dimObj == null) {
                throw new KDBizException("dimObj is null,dimtype is " + dimtype);
            }
            Pair<Integer, Map<Object, DynamicObject>> member = getMember(dimObj, membIds);
            Set<String> queryMemberIdsByRange = new HashSet<>();
            // Kind 1 means the id was found in the dimension's own member form, so numbers come
            // from the range query with member permission. Kind 2 means it came from
            // bcm_definedpropertyvalue, and the defined-range query is used instead. scope and
            // membernumber are passed to both queries.
            if (member.p1 == 1) {
                queryMemberIdsByRange = QueryMemberDetailsHelper.queryMemberNumbersByRange(dimObj.getString("memberform"),
                        membId, membernumber, scope, model.p1.toString(), DetailTypeEnum.MEMBERPERM);
            } else if (member.p1 == 2) {
                queryMemberIdsByRange = QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(
                        dimObj.getString("memberform"), membId, membernumber, scope, model.p1.toString(), null);
            }
            // Numbers are merged into the dimension's set, which is created if absent. A config
            // row can therefore add a dimension that getDimMembers did not set, and several rows
            // for one type add up.
            tempSet = dimMembers.computeIfAbsent(dimtype, k -> new HashSet<>());
            tempSet.addAll(queryMemberIdsByRange);
        }
    }

    private static Map<String, Set<String>> getDimMembers(Pair<Long, String> model, Pair<Long, String> schemePair,
                                                          Pair<Long, String> cur, Pair<Long, String> year,
                                                          Pair<Long, String> period, Pair<Long, String> org) {
        // Clearing applies only when the scheme has a row with the replace import mode; that row
        // names the dimension whose default target members are cleared.
        Long schemaId = schemePair.p1;
        QFilter qf = new QFilter("scheme", QCP.equals, schemaId);
        qf.and("importmode", QCP.equals, ISImpModeEnum.REPLACEIMPORT.getCode());
        DynamicObject importModeObj = QueryServiceHelper.queryOne("bcm_isimportmode", "importmode, dimension.number",
                qf.toArray());
        if(Objects.isNull(importModeObj)){
            return null;
        }
        String dimensionNum = importModeObj.getString("dimension.number");
        QFilter qFilter = new QFilter("scheme", QCP.equals, schemaId);
        qFilter.and("mappedtype", QCP.equals, "2");
        DynamicObject[] tarLackDimMaps = BusinessDataServiceHelper.load("bcm_isdimmap",
                "isdimmaptargentry,isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimtype"
                + ",isdimmaptargdefval,isdimmaptargdefval.targetmemnum",
                qFilter.toArray());
        // The type-2 dimension-map rows supply the default target members. Without a default entry
        // for the import-mode dimension, nothing is cleared and null is returned.
        Optional<DynamicObject> tarLack = ISImportModeUtil.getTarLackDimDefEntry(tarLackDimMaps, dimensionNum);
        if(tarLack.isPresent()){
            Set<String> tarLackValues = tarLack.get().getDynamicObjectCollection("isdimmaptargdefval").stream()
                    .map(t -> t.getString("targetmemnum"))
                    .collect(Collectors.toSet());
            // Example: non-leaf org A01, currency CNY, year Y1, period P03, and import dimension X
            // with defaults {D1}. This gives entity {A01}, currency {CNY}, year {Y1}, period
            // {P03}, process {EIRpt, CSTE} and X {D1}, plus a scenario set when a scenario default
            // exists.
            Map<String, Set<String>> dimMembers = new HashMap<>(16);
            dimMembers.put(DimEntityNumEnum.ENTITY.getNumber(), Sets.newHashSet(org.p2));
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemaId, "bcm_isscheme");
            // 多币种方案且开启参数CM031时一并清除OC
            MappingService service = new MappingService(scheme);
            if(service.isMultiCurrency() &&
                    ConfigServiceHelper.getBoolParam(model.p1, "CM031")) {
                dimMembers.put(DimEntityNumEnum.CURRENCY.getNumber(), Sets.newHashSet(cur.p2, "OC"));
            } else {
                dimMembers.put(DimEntityNumEnum.CURRENCY.getNumber(), Sets.newHashSet(cur.p2));
            }
            dimMembers.put(DimEntityNumEnum.YEAR.getNumber(), Sets.newHashSet(year.p2));
            dimMembers.put(DimEntityNumEnum.PERIOD.getNumber(), Sets.newHashSet(period.p2));
            IDNumberTreeNode orgNode = MemberReader.findMemberById(model.p1, "bcm_entitymembertree", org.p1);
            // Leaf orgs clear only the process member EIRpt; orgs that have children also clear
            // CSTE.
            dimMembers.put(DimEntityNumEnum.PROCESS.getNumber(), orgNode.isLeaf() ? Sets.newHashSet("EIRpt") : Sets.newHashSet("EIRpt", "CSTE"));
            // If the import dimension is one of the dimensions set above, this put replaces that
            // set with the default targets.
            dimMembers.put(dimensionNum, tarLackValues);
            Optional<DynamicObject> scenarioTarLack = ISImportModeUtil.getTarLackDimDefEntry(tarLackDimMaps, DimEntityNumEnum.SCENARIO.getNumber());
            if(scenarioTarLack.isPresent()){
                Set<String> scenarioDefVal = scenarioTarLack.get().getDynamicObjectCollection("isdimmaptargdefval").stream()
                        .map(t -> t.getString("targetmemnum"))
                        .collect(Collectors.toSet());
                dimMembers.put(DimEntityNumEnum.SCENARIO.getNumber(), scenarioDefVal);
            }
            return dimMembers;
        }
        return null;
    }

    /**
     * 单集成组织写入权限处理：
     * <p>
     * ^1 基于组织成员的写入权限，过滤无写入权限的组织成员
     *
     * @param intEntity IntegrateEntity
     */
    private static void handleOrgWritePermission(IntegrateEntity intEntity) {
        // If the model is in the set returned for the user, the check is skipped and every pair is
        // kept. Otherwise write permission is matched on the entity dimension in a single call.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(intEntity.getModel().p1)) {
            return;
        }
        // Pair<Pair<Long, String>, Pair<Long, String>> : <<OrgId, OrgNumber>, <SchemeId, SchemeNumber>>
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);
        Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension",
                intEntity.getModel().p1, DimEntityNumEnum.ENTITY.getNumber());
        // Permission is checked once for the distinct org ids, so pairs that share an org share
        // the same result.
        Set<Long> orgIds = orgSchemePairs.stream().map(p -> p.p1.p1).collect(Collectors.toSet());
        Set<Long> writePermissionIds = PermissionServiceImpl.getInstance(intEntity.getModel().p1)
                .matchWritePermMembers(orgDimId, "bcm_entitymembertree", orgIds);
        orgSchemePairs.forEach(p -> {
            if (writePermissionIds.contains(p.p1.p1)) {
                orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            } else {
                orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            }
        });
        intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed,
                ResManager.loadKDString("当前用户无此组织数据写入权限，无法进行操作。", "IntegrateDispatcher2_0", "fi-bcm-business"));
    }

    /**
     * 单集成组织期间处理：
     * <p>
     * 根据模型中数据期间管理控制开关，判断单集成动作中包含的组织期间申报的开关状态，非“开”的成员即不纳入采集
     *
     * @param intEntity IntegrateEntity
     */
    private static void handlePeriodManager(IntegrateEntity intEntity) {
        // The filter applies only when model parameter CM012 is on; otherwise every pair is kept
        // and nothing is logged.
        boolean periodManage = ConfigServiceHelper.getBoolParam(intEntity.getModel().p1, "CM012");
        if (periodManage) {
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);
            // The check is skipped for entry integration. The flag is read from the entity's
            // isEntryIntegrate custom parameter, not from submitTask2's argument, and a null
            // parameter counts as false.
            if(null==intEntity.getCustomParam("isEntryIntegrate")|| !(boolean) intEntity.getCustomParam("isEntryIntegrate")){
                Set<String> orgnumberset = orgSchemePairs.stream().map(x -> x.p1.p2).collect(Collectors.toSet());
                // Returns the numbers of orgs whose datastatus period is open. Pairs are matched
                // by org number, not by id.
                Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(intEntity.getModel().p1, orgnumberset, intEntity.getScene().p1, intEntity.getYear().p1, intEntity.getPeriod().p1, "datastatus");
                orgSchemePairs.forEach(p -> {
                    if (periodOpenOrgSet.contains(p.p1.p2)) {
                        orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                    } else {
                        orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                    }
                });
                intEntity.setOrgSchemePairs(orgSchemePairsNeed);
                writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed,
                        ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "IntegrateDispatcher2_1", "fi-bcm-business"));
            }
        }
    }

    /**
     * 单集成组织智能合并默认币种判断：
     * <p>
     * 智能合并默认币流程已提交或已归档的组织不纳入采集
     *
     * @param intEntity IntegrateEntity
     */
    private static void handleMergeECFlowstatusOfOrgs(IntegrateEntity intEntity) {

        //1-根据集成传递的组织id信息，查询判断该组织的智能合并是否使用默认币种通过流程
        Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(intEntity.getModel().p1,
                intEntity.getScene().p1, intEntity.getYear().p1, intEntity.getPeriod().p1, intEntity.getOrgs().toArray(new Long[] {}));

        //2-根据采集对组织按分组进行处理，先获取固化pairlist
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        // The excluded orgs are looked up from getOrgs, not from the pair list. Any pair whose org
        // id is in that result is dropped and logged with the merge-flow message.
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>();

        //3-根据判断结果，将当前组织所在的集成数据是否纳入采集列表，需要纳入采集的组织、不需纳入采集的组织
        orgSchemePairs.forEach(p -> {
            if(orgSet.contains(p.p1.p1)){
                orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1,p.p1.p2),Pair.onePair(p.p2.p1,p.p2.p2)));
            }else{
                orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1,p.p1.p2),Pair.onePair(p.p2.p1,p.p2.p2)));
            }
        });
        //4-需要纳入采集的组织按组织-方案对得到采集集合
        intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        //5-不需纳入采集的组织写入到采集日志
        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed,
                ResManager.loadKDString("当前组织报表的智能合并默认币流程已提交或已归档，不能执行采集。", "IntegrateDispatcher2_2", "fi-bcm-business"));
    }

    private static void writeNotNeedExecuteData(IntegrateEntity intEntity,
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed,
            String errorMsg){
        // Does nothing for an empty list. Otherwise it loads the records of the entity's model,
        // year, period and currency for the excluded orgs and schemes, then marks or creates one
        // FAIL record per excluded pair and writes a failed collect log for each.
        if (orgSchemePairsNotNeed.size() > 0) {
        	Set<Long> orgs=orgSchemePairsNotNeed.stream().map(x->x.p1.p1).collect(Collectors.toSet());
        	Set<Long> schemes=orgSchemePairsNotNeed.stream().map(x->x.p2.p1).collect(Collectors.toSet());

        	QFBuilder filters = new QFBuilder();
            filters.add("model", QCP.equals, intEntity.getModel().p1);
            filters.add("fy", QCP.equals, intEntity.getYear().p1);
            filters.add("period", QCP.equals, intEntity.getPeriod().p1);
            filters.add("currency", QCP.equals, intEntity.getCurrency().p1);
            filters.add("scheme", QCP.in, schemes);
            filters.add("org", QCP.in, orgs);

            DynamicObject[] existRecs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
                    "id, org, scheme, collectstatus, modifydate, modifier, copyexe, paramjson, endtime", filters.toArray());
            // Records are keyed by org number followed by scheme number, the same key the submit
            // methods build from each pair.
            Map<String, DynamicObject> recSchemeMapping = new HashMap<>();
            Stream.of(existRecs)
                    .forEach(v -> recSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v));
            List<DynamicObject> newReclist = new ArrayList<>();
            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : orgSchemePairsNotNeed) {
                Pair<Long, String> schemePair = pair.p2;
                Pair<Long, String> org = pair.p1;
                String schemeKey = org.p2 + schemePair.p2;
                DynamicObject recDyn = recSchemeMapping.get(schemeKey);
                // New failed records get no checkstatus or step. The record, new or existing, is
                // passed to the log writer before any save, using its in-memory id.
                if (recDyn == null) {
                    DynamicObject dynaObj = BusinessDataServiceHelper
                            .newDynamicObject("bcm_isschemeexecuterec");
                    dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
                    dynaObj.set("model", intEntity.getModel().p1);
                    dynaObj.set("scheme", schemePair.p1);
                    dynaObj.set("org", org.p1);
                    dynaObj.set("scenario", intEntity.getScene().p1);
                    dynaObj.set("collectstatus", CollectStatusEnum.FAIL.getValue());
                    dynaObj.set("modifier", RequestContext.get().getUserId());
                    dynaObj.set("modifydate", getCurrentDate());//当前时间
                    dynaObj.set("endtime", getCurrentDate());//当前时间
                    dynaObj.set("fy", intEntity.getYear().p1);
                    dynaObj.set("period", intEntity.getPeriod().p1);
                    dynaObj.set("currency", intEntity.getCurrency().p1);
                    dynaObj.set("paramjson", " ");
                    recDyn = dynaObj;
                    newReclist.add(dynaObj);
                }else{
                    recDyn.set("collectstatus", CollectStatusEnum.FAIL.getValue());
                    recDyn.set("modifydate", getCurrentDate());
                    recDyn.set("endtime", getCurrentDate());
                    recDyn.set("modifier", RequestContext.get().getUserId());
                }
                // One collect log is saved per pair inside this loop, separately from the record
                // saves below.
                writeExecuteLogs(intEntity,recDyn,errorMsg);
            }
            // New records are saved first, then every loaded record. The org and scheme IN filters
            // match their cross product, so loaded records outside the excluded pairs are saved
            // unchanged.
            SaveServiceHelper.save(newReclist.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(recSchemeMapping.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * Saves one failed collect log for one record, taking the model, year, period and currency ids
     * from the entity. The step is B for entry integration; for a convert, export or execute-all
     * operation, IntegrationNewServiceHelper.setDIParam fills the log; otherwise the step is A.
     */
    private static void writeExecuteLogs(IntegrateEntity intEntity, DynamicObject recDyn, String errorMsg) {
    	 DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
         dyObj.set("id", GlobalIdUtil.genGlobalLongId());
         dyObj.set("model", intEntity.getModel().p1);
         dyObj.set("fy", intEntity.getYear().p1);
         dyObj.set("period", intEntity.getPeriod().p1);
         dyObj.set("currency", intEntity.getCurrency().p1);
         dyObj.set("org", recDyn.getLong("org_id")==0?recDyn.getLong("org"):recDyn.getLong("org_id"));
         dyObj.set("scheme", recDyn.getLong("scheme_id")==0?recDyn.getLong("scheme"):recDyn.getLong("scheme_id"));
         dyObj.set("dimmembers", " ");
         dyObj.set("datafrom", " ");
         dyObj.set("error", errorMsg);
         dyObj.set("result", " ");
         dyObj.set("collector", RequestContext.get().getUserId());
         dyObj.set("collectorstate", CollectStatusEnum.FAIL.getValue());
         dyObj.set("collecttime", TimeServiceHelper.now());
         dyObj.set("executerec", recDyn.getLong("id"));
         // A non-null isEntryIntegrate parameter must be a Boolean for this cast.
         if(intEntity.getCustomParam("isEntryIntegrate")!=null&&(boolean) intEntity.getCustomParam("isEntryIntegrate")) {
             dyObj.set("step", "B");
        }else if(intEntity.getCustomParam("operation")!=null && intEntity.getCustomParam("operation").toString()!= null &&
                (intEntity.getCustomParam("operation").toString().equals(DIOperationEnum.OpConvert.getNumber()) ||
                    intEntity.getCustomParam("operation").toString().equals(DIOperationEnum.OpExport.getNumber()) ||
                        intEntity.getCustomParam("operation").toString().equals(DIOperationEnum.OpExecuteAll.getNumber()))){

            IntegrationNewServiceHelper.setDIParam(dyObj,intEntity.getCustomParam("operation").toString());
        }else{
         	dyObj.set("step", "A");
         }
         SaveServiceHelper.save(new DynamicObject[] { dyObj });
	}

	/**
	 * Returns the current instant as a Date, converted through the system default zone. It is the
	 * same moment that new Date() gives.
	 */
	private static Date getCurrentDate(){
        return Date.from(LocalDateTime.now().atZone( ZoneId.systemDefault()).toInstant());
    }

    /**
     * Loads records of the model, year, period and currency whose org and scheme fall in the given
     * sets. Because the two IN filters match their cross product, only records whose org and
     * scheme ids equal one pair are reset to READY/LINEUP; for example, orgs {1,2}, schemes
     * {10,20} and pairs (1,10), (2,20) leave a record (1,20) out. The reset records are returned
     * and saved only when updateStatus is true.
     */
    private static DynamicObject[] getExecuteLogs(IntegrateEntity intEntity, Long curId, Pair<Long, String> model, Pair<Long, String> fy,
                                                  Pair<Long, String> period, Set<Long> orgs, Set<Long> schemesIds,
                                                  boolean updateStatus) {
        QFBuilder filters = new QFBuilder();
        filters.add("model", QCP.equals, model.p1);
        filters.add("fy", QCP.equals, fy.p1);
        filters.add("period", QCP.equals, period.p1);
        filters.add("currency", QCP.equals, curId);
        filters.add("scheme", QCP.in, schemesIds);
        filters.add("org", QCP.in, orgs);
        DynamicObject[] existLogs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
                "id, org, scheme, checkstatus, collectstatus, modifydate, modifier, copyexe, paramjson, endtime, optime,exeip", filters.toArray());
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<DynamicObject> needSave = new ArrayList<>(10);
        for (DynamicObject log : existLogs) {
            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : orgSchemePairs) {
                if (log.getLong("org.id") == pair.p1.p1 && log.getLong("scheme.id") == pair.p2.p1) {
                    log.set("checkstatus", CheckStatusEnum.READY.getValue());
                    log.set("collectstatus", CollectStatusEnum.LINEUP.getValue());
                    log.set("optime", new Date());//更新时间为当前时间
                    log.set("modifydate", null); // reset
                    log.set("endtime", null); // reset
                    log.set("modifier", RequestContext.get().getUserId());
                    needSave.add(log);
                }
            }
        }
        DynamicObject[] needSaveLog = needSave.toArray(new DynamicObject[0]);
        if(updateStatus) {
            SaveServiceHelper.save(needSaveLog);
        }
        return needSaveLog;
    }

    /**
     * Get execute logs
     */
    public static DynamicObject[] getExecuteLogs(Pair<Long, String> currencyObj, Pair<Long, String> model,
            Pair<Long, String> fy, Pair<Long, String> period, Long orgs, List<Long> schemes) {
        // Used by submitTask for a single org. Every matching record is reset to READY except
        // those in ISCPROCESS, which keep their state. All loaded records are saved and returned,
        // including the untouched ones.
        QFBuilder filters = new QFBuilder();
        filters.add("model", QCP.equals, model.p1);
        filters.add("fy", QCP.equals, fy.p1);
        filters.add("period", QCP.equals, period.p1);
        filters.add("currency", QCP.equals, currencyObj.p1);
        filters.add("scheme", QCP.in, schemes);
        filters.add("org", QCP.equals, orgs);
        DynamicObject[] existLogs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
                "id, org, scheme, checkstatus, collectstatus, modifydate, modifier, copyexe, paramjson, endtime, optime,exeip", filters.toArray());
        for (DynamicObject log : existLogs) {
            if (log.getInt("collectstatus") != CollectStatusEnum.ISCPROCESS.getValue()) { // reset exists
                log.set("checkstatus", CheckStatusEnum.READY.getValue());
                log.set("collectstatus", CollectStatusEnum.READY.getValue());
                log.set("modifydate", null);
                log.set("optime", new Date());//更新时间为当前时间
                log.set("endtime", null); // reset
                log.set("modifier", RequestContext.get().getUserId());
            }
        }
        SaveServiceHelper.save(existLogs);
        return existLogs;
    }

    /**
     * Single-org entry point. It returns false without running when isQuoteLocked is true for the
     * org. Otherwise it resets or creates records under the same lock as submitTask2, starts one
     * runner per service of each scheme in col, and waits up to 60 seconds when isSync is true.
     */
    public static boolean submitTask(boolean isSync, Long orgId, DynamicObjectCollection col,
            Pair<Long, String> currencyObj, Pair<Long, String> model, Pair<Long, String> scene,
            Pair<Long, String> currency, Pair<Long, String> fy, Pair<Long, String> period, Set<Long> templateIds,
            Consumer<IIntegrateContext> consumer) {
        boolean isInegrateAble = checkInegrateAble(model, scene, fy, period, orgId, currency, col);
        if(!isInegrateAble) {
            return false;
        }
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number",
                QFilter.of("id = ? ", new Object[] { orgId }).toArray());
        Pair<Long, String> org = Pair.onePair(orgDyn.getLong("id"), orgDyn.getString("number"));
        // For EC or DC, the currency actually run is the org's own currency member. The record
        // filter, new records and the currency parameter still use currencyObj.
        if ("EC".equals(currencyObj.p2) || "DC".equals(currencyObj.p2)) {
            // 处理EC/DC场景，先转化币种
            DynamicObject currencyDynaByOrgId = getCurrencyDynaByOrgId(orgDyn.getLong("id"), "id, number");
            currency = Pair.onePair(currencyDynaByOrgId.getLong("id"), currencyDynaByOrgId.getString("number"));
        }
        Pair<Long, String> finalCurrency = currency;
        // Map[集成方案,集成服务]
        Map<DynamicObject, List<Class<? extends AbstractIntegrateService>>> schemeServicesMapping = new HashMap<>();
        // A one-element array lets the lambda add to the total, which sets the latch size. For
        // example, two schemes with 2 and 3 services give 5.
        int[] countService = { 0 };
        List<Long> schemeIds = new ArrayList<>();
        col.forEach(scheme -> {
            schemeIds.add(scheme.getLong("id"));
            List<Class<? extends AbstractIntegrateService>> integrateService = getIntegrateService(scheme);
            schemeServicesMapping.put(scheme, integrateService);
            countService[0] += integrateService.size();
        });

        Map<String, DynamicObject> logSchemeMapping = new HashMap<>();
        DLock lock = DLock.create("IntegrateDispatcher2."+model.p2+scene.p2+fy.p2+period.p2);
        try {
            if (!lock.tryLock(1000)) {
                throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16",
                        "fi-bcm-business", new Object[0]));
            }
            DynamicObject[] existLogs = getExecuteLogs(currencyObj, model, fy, period, orgId, schemeIds);
            Stream.of(existLogs).forEach(v -> logSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v));

            List<DynamicObject> saveObj = new ArrayList<>();
            for (Map.Entry<DynamicObject, List<Class<? extends AbstractIntegrateService>>> entry : schemeServicesMapping.entrySet()) {
                DynamicObject scheme = entry.getKey();
                Pair<Long, String> schemePair = Pair.onePair(scheme.getLong("id"), scheme.getString("number"));
                String schemeKey = org.p2 + schemePair.p2;
                DynamicObject logDyn = logSchemeMapping.get(schemeKey);
                // New records here start as READY rather than LINEUP, carry a modifydate, and get
                // no explicit id.
                if (logDyn == null) { // create new record
                    DynamicObject dynaObj = BusinessDataServiceHelper
                            .newDynamicObject("bcm_isschemeexecuterec");
                    dynaObj.set("model", model.p1); // model
                    dynaObj.set("scheme", schemePair.p1); // scheme
                    dynaObj.set("org", org.p1); // org
                    dynaObj.set("scenario", scene.p1); // scene
                    dynaObj.set("checkstatus", CheckStatusEnum.READY.getValue()); // check
                    dynaObj.set("collectstatus", CollectStatusEnum.READY.getValue()); // collect
                    dynaObj.set("modifier", RequestContext.get().getUserId()); // modifier
                    dynaObj.set("modifydate", new Date());//调整时间
                    dynaObj.set("endtime", null);//结束时间
                    dynaObj.set("optime", new Date());//更新时间为当前时间
                    dynaObj.set("fy", fy.p1); // year
                    dynaObj.set("period", period.p1); // period
                    dynaObj.set("currency", currencyObj.p1); // currency
                    dynaObj.set("paramjson", " "); // param
                    saveObj.add(dynaObj);
                    logSchemeMapping.put(schemeKey, dynaObj);
                }
            }
            if (saveObj.size() > 0) {
                SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
            }
        } catch (Throwable e) {
            log.error("update executeLog fail:", e);
            throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business"));
        } finally {
            if (lock != null)
                lock.unlock();
        }
        Map<String, Integer> schemeServices = new ConcurrentHashMap<String, Integer>(3);
        Map<String, Integer> schemeServicesFail = new ConcurrentHashMap<String, Integer>(3);
        Map<String, String> schemeServicesFailMsg = new ConcurrentHashMap<String, String>(3);
        CountDownLatch downLatch = null;
        if (isSync) {
            downLatch = new CountDownLatch(countService[0]);
        }

        Map<String, Integer> insertCount = new ConcurrentHashMap<String, Integer>(3);
        for (Map.Entry<DynamicObject, List<Class<? extends AbstractIntegrateService>>> entry : schemeServicesMapping.entrySet()) {
            DynamicObject scheme = entry.getKey();
            Pair<Long, String> schemePair = Pair.onePair(scheme.getLong("id"), scheme.getString("number"));
            String schemeKey = org.p2 + schemePair.p2;
            DynamicObject logDyn = logSchemeMapping.get(schemeKey);
            // The key uses the resolved currency number. For example, org A01, scheme S1 and EC
            // resolved to CNY give A01S1CNY.
            String serviceSchemeKey = schemeKey+currency.p2;
            Integer serviceNumb = schemeServices.get(serviceSchemeKey);
            if (serviceNumb == null) {
                schemeServices.put(serviceSchemeKey, entry.getValue().size());
            }
            String serviceSchemeKeyFail = serviceSchemeKey+"fail";
            Integer serviceNumbFail = schemeServicesFail.get(serviceSchemeKeyFail);
            if (serviceNumbFail == null) {
                schemeServicesFail.put(serviceSchemeKeyFail, 0);
            }
            String serviceSchemeKeyFailMsg = serviceSchemeKeyFail+"Msg";
            String serviceNumbFailMsg = schemeServicesFailMsg.get(serviceSchemeKeyFailMsg);
            if (serviceNumbFailMsg == null) {
                schemeServicesFailMsg.put(serviceSchemeKeyFailMsg, "");
            }
            DynamicObject isSchemeSys = scheme.getDynamicObject("isscheme");
            for (Class<? extends AbstractIntegrateService> as : entry.getValue()) {
                try {
                    IntegrateContext context = new IntegrateContext(model, schemePair, finalCurrency, fy, period, org,
                            templateIds, as);
                    context.putCustomParam("SYSTEM_VERSION", isSchemeSys == null ? null : isSchemeSys.getString("version")); //系统版本号
                    context.putCustomParam("SYSTEM_SSID", isSchemeSys == null ? null : isSchemeSys.getLong("id")); //系统编码id
                    context.putCustomParam("issrc", scheme.getString("issrc.number")); //集成系统
                    context.putCustomParam("BalType", 5);
                    context.putCustomParam("currency", currencyObj);
                    context.putCustomParam("scene", scene);
                    context.putCustomParam("log", logDyn);
                    context.putCustomParam("servicenum", schemeServices);
                    context.putCustomParam("consumer", consumer);
                    context.putCustomParam("insertCount", insertCount);
                    context.putCustomParam("servicefailnum", schemeServicesFail);
                    context.putCustomParam("servicefailMsg", schemeServicesFailMsg);
                    context.putCustomParam("servicetotalnum", entry.getValue().size());
                    execute(context, downLatch);
                } catch (Exception e) {
                    throw new KDBizException(ThrowableHelper.toString(e));
                }
            }
        }
        if (isSync) {
            try {
                // Same wait as in submitTask2: true only if every runner counted down within 60
                // seconds.
                return downLatch.await(60, TimeUnit.SECONDS);// 同步任务等待60秒
            } catch (InterruptedException e) {
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        } else {
            return true;
        }
    }

    private static boolean checkInegrateAble(Pair<Long, String> model, Pair<Long, String> scene, Pair<Long, String> fy,
                                             Pair<Long, String> period, Long orgId, Pair<Long, String> currency, DynamicObjectCollection col) {
        // When isQuoteLocked is true for the org, a minimal entity is built only to log a failed
        // record and collect log for every scheme in col, and the run is refused.
        boolean versionedOrg = MergeControlHelper.isQuoteLocked(model.p1, scene.p1, fy.p1, period.p1, orgId);
        if (versionedOrg) {
            IntegrateEntity intEntity = new IntegrateEntity();
            intEntity.setModel(model);
            intEntity.setScene(scene);
            intEntity.setYear(fy);
            intEntity.setPeriod(period);
            intEntity.setCurrency(currency);
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>();
            IDNumberTreeNode member = MemberReader.findMemberById(model.p1, "bcm_entitymembertree", orgId);
            Pair<Long, String> orgPair = Pair.onePair(orgId, member.getNumber());
            for(DynamicObject obj : col) {
                orgSchemePairsNotNeed.add(Pair.onePair(orgPair,
                        Pair.onePair(obj.getLong("id"),obj.getString("number"))));
            }
            writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed,
                    ResManager.loadKDString("当前组织未版本化，不能执行采集。", "IntegrateDispatcher2_6", "fi-bcm-business"));
            return false;
        }
        return true;
    }

    /**
     * Get Integrate Service for IIS scheme
     */
    private static List<Class<? extends AbstractIntegrateService>> getIntegrateService(DynamicObject schemeObj) {
        // The service list is whatever MappingContext derives from the scheme row; its size
        // decides how many runners start per pair.
        MappingContext context = new MappingContext(schemeObj);
        return context.getIntegrateService();
    }

    /**
     * get currency dynaojb by org id
     *
     * @param orgId
     * @return Dynamicobject
     */
    private static DynamicObject getCurrencyDynaByOrgId(Long orgId, String selectFields) {
        // Reads the org's currency number and model, then finds the currency member with that
        // number in the same model. selectFields chooses which columns come back.
        QFilter qFilter = new QFilter("id", QCP.equals, orgId);
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "currency.number, model",
                new QFilter[] { qFilter });
        QFilter filter1 = new QFilter("number", QCP.equals, org.getString("currency.number"));
        QFilter filter2 = new QFilter("model", QCP.equals, org.getLong("model"));
        DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", selectFields,
                new QFilter[] { filter1, filter2 });
        return currency;
    }

    /**
     * Execute integration for the execute records referenced by the param
     */
    public static String submitTaskByExecute(Map<String, Object> param) {
        // Every record that loadParam hands over is rerun. Any exception, including the one
        // loadParam throws, is rethrown as a KDBizException carrying its message.
        try {
            loadParam(param, logDyn -> {
                DynamicObject orgDyn = logDyn.getDynamicObject("org");
                DynamicObject currencyDyn = logDyn.getDynamicObject("currency");
                DynamicObject periodDyn = logDyn.getDynamicObject("period");
                DynamicObject yearDyn = logDyn.getDynamicObject("fy");
                DynamicObject modelDyn = logDyn.getDynamicObject("model");
                DynamicObject sceneObj = logDyn.getDynamicObject("scenario");
                DynamicObject schemeDyn = logDyn.getDynamicObject("scheme");
                Pair<Long, String> org = Pair.onePair(orgDyn.getLong("id"), orgDyn.getString("number")),
                        orginCurrencyPair = Pair.onePair(currencyDyn.getLong("id"), currencyDyn.getString("number")),
                        currency = orginCurrencyPair,
                        period = Pair.onePair(periodDyn.getLong("id"), periodDyn.getString("number")),
                        year = Pair.onePair(yearDyn.getLong("id"), yearDyn.getString("number")),
                        model = Pair.onePair(modelDyn.getLong("id"), modelDyn.getString("number")),
                        scene = Pair.onePair(sceneObj.getLong("id"), sceneObj.getString("number"));
                Long schemeId = schemeDyn.getLong("id");
                Set<Long> templates = new HashSet<Long>();
                DynamicObject[] schemes = BusinessDataServiceHelper.load(new Object[] {schemeId}, MetadataServiceHelper.getDataEntityType("bcm_isscheme"));
                DynamicObjectCollection schemeCollection = new DynamicObjectCollection();
                for(DynamicObject scheme:schemes) {
                    schemeCollection.add(scheme);
                }
                // Records in ISCPROCESS are rerun synchronously through submitTask with an empty
                // template set and no consumer, each waiting up to 60 seconds. The boolean result
                // of submitTask is not used.
                if (logDyn.getInt("collectstatus") == CollectStatusEnum.ISCPROCESS.getValue()) {
                    submitTask(true, org.p1, schemeCollection, orginCurrencyPair, model, scene, currency, year, period,
                            templates, null);
                } else if (logDyn.getInt("collectstatus") != CollectStatusEnum.SUCCESS.getValue()) {
                    logDyn.set("collectstatus", CollectStatusEnum.ISCFAIL);
                    SaveServiceHelper.save(new DynamicObject[] { logDyn });
                }
            });
            return "success";
        } catch (Exception e) {
            throw new KDBizException(String.format("convert Objct [%s] to json error!", e.getMessage()));
        }
    }

    private static void loadParam(Map<String, Object> param, Consumer<DynamicObject> exeConsumer) {
        // param must hold a DynamicObject under "data", and its number selects records by
        // copyexe.number. Each matching record in ISCPROCESS goes to the consumer in load order,
        // and other states are skipped. If no record matches, the method throws.
        String exeNumber = ((DynamicObject) param.get("data")).getString("number");
        if (StringUtils.isEmpty(exeNumber)) {
            throw new KDBizException(String.format(ResManager.loadKDString("微服务调用集成接口，参数[%s]中未定义",
                    "IntegrateDispatcher2_3", "fi-bcm-business"), "exeNumber"));
        }
        QFBuilder builder = new QFBuilder();
        builder.add("copyexe.number", QCP.equals, exeNumber);
        DynamicObject[] dynaObjs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
                "collectstatus, model, fy, period, currency, scheme, org, scenario", builder.toArray());
        if (dynaObjs != null && dynaObjs.length > 0) {
            Stream.of(dynaObjs).forEach(dynaObj -> {
                CollectStatusEnum status = CollectStatusEnum.getEnum(dynaObj.getInt("collectstatus"));
                switch (status) {
                case ISCPROCESS:
                    exeConsumer.accept(dynaObj);
                    break;
                default:
                    break;
                }
            });
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s:无采集状态为[%2$s]的集成方案数据采集执行记录%3$s",
                    "IntegrateDispatcher2_4", "fi-bcm-business"), IntegrationServiceHelper.class.getName(),
                    CollectStatusEnum.READY.getName(), exeNumber));
        }
    }

    /**
     * Looks the ids up in the dimension's member form, adding a dimension filter only for
     * user-defined members. When nothing is found, it retries bcm_definedpropertyvalue and returns
     * kind 2 even if that also finds nothing; otherwise it returns kind 1. Both lookups go through
     * the cache loader.
     */
    public static Pair<Integer, Map<Object, DynamicObject>> getMember(DynamicObject dimObj, List<Long> membIds) {
        QFilter qf = new QFilter("id", QCP.in, membIds);
        String memberform = dimObj.getString("memberform");
        Long dimId = dimObj.getLong("id");
        boolean isUserDefine = "bcm_userdefinedmembertree".equalsIgnoreCase(memberform);
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(memberform, "number,name",
                isUserDefine ? new QFilter[] { qf, new QFilter("dimension", QCP.equals, dimId) } : qf.toArray());
        if (result.isEmpty()) { // try to retrieve from defined member
            result = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue",
                    "number,name,parentid", new QFilter[] { qf, new QFilter("dimension", QCP.equals, dimId) });
            return Pair.onePair(2, result);
        }
        return Pair.onePair(1, result);
    }
}
