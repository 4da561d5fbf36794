/*
 * Selects business rules and runs their scripts against the multidimensional store, keeping one
 * execution-info record per rule. The template-based entry points find the rules allocated to the
 * template's first version, filter them by trigger flag and execute type, and save records in the
 * executing state. They then run all scripts in one call and fill each record's status, reason and
 * times from the returned error map and from ThreadCache entries keyed by rule id, then save
 * again. The id-list entry points load the rules directly, create records the same way and hand
 * execution to BizRuleExecutor, either on the calling thread or in a cached thread pool.
 */
package kd.fi.bcm.business.computing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

import org.apache.commons.collections.CollectionUtils;

public class BizRuleExecStarter {
	/**
	 * Shared cached pool that runs BizRuleExecutor tasks when the id-list execBizRule is called
	 * with isSync false.
	 */
	private static final ThreadPool threadPool = ThreadPools.newCachedThreadPool("bcm_BizRuleExecuteThreadPool");
	/**
	 * Name of a boolean trigger flag on the allocation row, which the private execBizRule adds as
	 * an equals-true filter.
	 */
	private static final String SAVE_EXECUTE = "execwhensave";
	/**
	 * Unlike the other two markers, this one is never added as a filter field; it instead limits
	 * the rules to the XSYN_ONLY execute type.
	 */
	private static final String EXTDATA2OLAP = "extdata2olap";
	private static final String EXECUTE_WHEN_OPEN = "execwhenopen";

	/**
	 * 获取模板下发规则，并启动其下所有开启保存自动触发的规则
	 */
	public static boolean execBizRuleWhenSave(Object templateId, BizRuleExecParam param, ApplicationTypeEnum app) {
		return execBizRule(templateId, param,SAVE_EXECUTE,app, null);
	}
	
	/**
	 * 外部数据写入多维库时触发的规则
	 */
	public static boolean execBizRuleWhenExtData2Olap(Object templateId, BizRuleExecParam param, ApplicationTypeEnum app) {
		return execBizRule(templateId, param, EXTDATA2OLAP, app, null);
	}
	
	/**
	 * 报表打开时触发的规则
	 */
	public static boolean execBizRuleWhenOpen(Object templateId, BizRuleExecParam param, ApplicationTypeEnum app) {
		return execBizRule(templateId, param, EXECUTE_WHEN_OPEN, app, null);
	}

	/**
	 * @param type      BizRuleExecuteTypeEnum
	 */
	public static boolean execBizRule(Object templateId, BizRuleExecParam param, ApplicationTypeEnum app, BizRuleExecuteTypeEnum type) {
		// A null property skips the trigger-flag filter, and any non-null type then keeps only
		// rules whose execute type is ALL.
		return execBizRule(templateId,param,null,app,type);
	}

	/**
	 * 获取执行的规则：根据选择的报表和触发标志过滤
	 * @param property 触发标志字段名
	 */
	private static boolean execBizRule(Object templateId, BizRuleExecParam param, String property, ApplicationTypeEnum app,
			BizRuleExecuteTypeEnum type) {
		// A false result means nothing ran; every later step that leaves no rules returns false in
		// the same way.
		if (param == null) {
			return false;
		}
		Collection<DynamicObject> allocateRecords;
		// templateId must be a Long because it is cast; null, zero or a negative value falls
		// through to all rules of the model and process.
		if (templateId != null && (Long) templateId > 0) {
			// Allocations are looked up against the template's first version, so the id is
			// switched to that version before the query.
			templateId = TemplateUtils.getTemplateFirstVersionId((Long) templateId);
			QFilter filter = new QFilter("template", "=", templateId);

			if(StringUtils.isNotEmpty(property) && !EXTDATA2OLAP.equals(property)) {
				filter.and(property, "=", true);
			}
			allocateRecords = QueryServiceHelper.query("bcm_brallocateentity", "bizrule.id", new QFilter[] { filter });
			if (allocateRecords.isEmpty()) {
				return false;
			}
			// The set drops duplicate rule ids when the same rule is allocated more than once.
			Set<Long> dispenseRuleIds = new HashSet<>(allocateRecords.size());
			allocateRecords.forEach(e -> dispenseRuleIds.add(e.getLong("bizrule.id")));
			// The allocation rows are replaced by full rule rows from BizRuleServiceHelper,
			// limited to these ids and to the parameter's process number.
			allocateRecords =BizRuleServiceHelper.getBizRule(param.getModelNum(),f ->f.add("bizrule.id", "in", dispenseRuleIds),param.getProcessNumber());
			if(allocateRecords.isEmpty()) {
				return false;
			}
		}else {
			//未指定模板时取流程下全部规则
			allocateRecords=BizRuleServiceHelper.getBizRule(param.getModelNum(),null,param.getProcessNumber());
		}

		// External-data writes keep XSYN_ONLY rules, the public type overload keeps ALL rules, and
		// every other trigger keeps ALL or RPT_ONLY rules.
		if (EXTDATA2OLAP.equals(property)) {
			allocateRecords = allocateRecords.stream().filter(rule -> BizRuleExecuteTypeEnum
					.XSYN_ONLY.getCode().equals(rule.getString("bizrule.executetype")))
					.collect(Collectors.toList());
		} else if(type != null) {
			allocateRecords = allocateRecords.stream().filter(rule -> BizRuleExecuteTypeEnum
					.ALL.getCode().equals(rule.getString("bizrule.executetype")))
					.collect(Collectors.toList());
		} else {
			allocateRecords = allocateRecords.stream().filter(rule -> BizRuleExecuteTypeEnum
					.ALL.getCode().equals(rule.getString("bizrule.executetype")) || BizRuleExecuteTypeEnum
					.RPT_ONLY.getCode().equals(rule.getString("bizrule.executetype")))
					.collect(Collectors.toList());
		}
		if (allocateRecords.isEmpty()) {
			return false;
		}

		// Only rules with non-empty content go to the script engine, but records are created for
		// every rule that passed the type filter. A rule left out here has no entry in the result
		// map and is therefore marked successful.
		List<Pair<Long,String>> bizRuleList = new ArrayList<>();
		allocateRecords.forEach(e->{
			String content=e.getString("bizrule.content");
			if(StringUtils.isNotEmpty(content)) {
				bizRuleList.add(Pair.onePair(e.getLong("bizrule.id"), content));
			}
		});
		if(bizRuleList.isEmpty()) {
			return false;
		}
		// Records are saved with EXECUTING status and a start time before the scripts run; the
		// saved objects returned here are the ones updated and saved again at the end.
		DynamicObject[] records = createExecRecord(allocateRecords.toArray(new DynamicObject[0]), param,
				param.getModelId());

		param.setBizRuleList(bizRuleList);
		List<BizRuleExecParam> excuteParams = new ArrayList<>();
		excuteParams.add(param);
		// The map holds an error message per failed rule id; a rule that is absent or mapped to an
		// empty string counts as successful.
		Map<Long, String> result = OlapServiceHelper.excuteScript4ReportParams(param.getModelNum(), excuteParams, app);
		for (DynamicObject record : records) {
			long bizRuleId = record.getLong("bizrule");
			// Debug log entries are read from ThreadCache under the rule id as a string; only
			// LOG-level entries are kept, joined with commas.
			List<BizRuleDebugLogInfo> infolist = (List<BizRuleDebugLogInfo>) ThreadCache
					.get(String.valueOf(bizRuleId));
			String executeInfoMsg = "";
			if (CollectionUtils.isNotEmpty(infolist)) {
				executeInfoMsg = infolist.stream().filter(
						log -> log.getLevel() == BizRuleDebugLogInfoEnum.LOG)
						.map(BizRuleDebugLogInfo::getInfo)
						.collect(Collectors.joining(","));
			}

			String reason = result.get(bizRuleId);
			// Example: rule 42 with error "x" and log text "a,b" gets FAILED with reason "x", a
			// line separator, then "a,b". Without an error it gets SUCCESS with reason "a,b".
			if (StringUtils.isNotEmpty(reason)) {
				record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
				record.set("reason", reason + System.lineSeparator() + executeInfoMsg);
			} else {
				record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
				record.set("reason", executeInfoMsg);
			}

			// Times cached under id+"startTime" and id+"endTime" override the defaults. With no
			// cached end time the current time is used; with no cached start time the
			// creation-time value stays.
			if (ThreadCache.get(bizRuleId + "startTime") != null)
				record.set("starttime", ThreadCache.get(bizRuleId + "startTime"));
			if (ThreadCache.get(bizRuleId + "endTime") != null) {
				record.set("endtime", ThreadCache.get(bizRuleId + "endTime"));
			} else {
				record.set("endtime", System.currentTimeMillis());
			}
		}
		SaveServiceHelper.save(records);
		return true;
	}

	/**
	 * 根据模板查询分配的已启用且未删除的规则id，按执行顺序排序
	 */
	public static List<Long> getRuleByTmp(List<Long> templateIds) {
        boolean isFalse = false;
        List<Long> bizRuleIdList = new ArrayList<>();
		// Templates are loaded for their numbers. The model id comes from the first row only, so
		// allocations are matched by template number within that single model.
		DynamicObjectCollection tmp = QueryServiceHelper.query("bcm_templateentity",
				"number, model.id", new QFBuilder("id", "in", templateIds).toArray());
		if (tmp==null || tmp.isEmpty()){
			// An empty result is a new empty list, never null.
			return new ArrayList<>(1);
		}
		long modelId = tmp.get(0).getLong("model.id");

		Set<String> numbers = tmp.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
		QFilter filter = new QFilter("model.id", "=", modelId);
		filter.and("template.number" , "in", numbers);

		List<Object> bizRuleIdListTemp = new ArrayList<>();
		QueryServiceHelper.query("bcm_brallocateentity", "bizrule.id", new QFilter[]{filter})
				.forEach(e -> bizRuleIdListTemp.add(e.getLong("bizrule.id")));

		// Only allocated rules that are enabled (status "1") and not deleted are kept, in
		// executeseq order; with no allocations the list stays empty.
		if(!bizRuleIdListTemp.isEmpty()){
			QFilter filter11 = new QFilter("id", "in",bizRuleIdListTemp.toArray());
			filter11.and(new QFilter("deletestatus", "=", isFalse));
			filter11.and(new QFilter("status", "=", "1"));
			QueryServiceHelper.query("bcm_bizruleentity", "id", new QFilter[]{filter11}, "executeseq")
					.forEach(e -> bizRuleIdList.add(e.getLong("id")));
		}
		return bizRuleIdList;
	}


	public static void execBizRule(List<Long> ids, BizRuleExecParam param, boolean isSync, boolean isDebug) {
		// Debug runs load the debug script field instead of content, and BizRuleExecutor reads
		// whichever field matches isDebug.
		String properties = isDebug ?
				"id, name, number, debug, model.id, processcatalog" :
				"id, name, number, content, model.id, processcatalog";
		DynamicObject[] rules = QueryServiceHelper.query("bcm_bizruleentity", properties,
				new QFilter[] { new QFilter("id", "in", ids.toArray()) }).toArray(new DynamicObject[0]);
		// Ids that match no rule create no records and start no task.
		if (rules.length == 0) {
			return;
		}

		// The model id comes from the first rule. Records are saved before execution, so they show
		// EXECUTING while an asynchronous run is pending.
		DynamicObject[] records = createExecRecord(rules, param, rules[0].getLong("model.id"));
		// 启动线程
		if (!isSync) {
			// An asynchronous call returns at once, and the executor later updates the records
			// from a pool thread.
			threadPool.execute(new BizRuleExecutor(rules, records, param, isDebug));
		} else {
			new BizRuleExecutor(rules, records, param, isDebug).run();
		}
	}

	public static void execBizRule(List<Long> bizRuleIds, BizRuleExecParam param, boolean isDebug) {
		// This overload always runs asynchronously.
		execBizRule(bizRuleIds, param, false, isDebug);
	}

	/**
	 * Sets only rule, model, start time, status and executor, with no dimension members, and
	 * returns the saved records.
	 */
	public static DynamicObject[] createExecRecord(Object[] bizRuleIds, Object modelId) {
		DynamicObject[] execInfos = new DynamicObject[bizRuleIds.length];
		for (int i = 0; i < bizRuleIds.length; i++) {
			execInfos[i] = BusinessDataServiceHelper.newDynamicObject("bcm_brexecuteinfoentity");
			setExecRecord(execInfos[i], modelId, bizRuleIds[i]);
		}
		return SaveServiceHelper.save(execInfos);
	}

	/**
	 * 批量创建执行记录
	 */
	public static DynamicObject[] createExecRecord(DynamicObject[] bizRules, BizRuleExecParam param, Object modelId) {
		DynamicObject[] execInfos = new DynamicObject[bizRules.length];

		long entityId = param.getEntityId();
		long fyId = param.getFyId();
		long periodId = param.getPeriodId();
		long currencyId = param.getCurrencyId();
		long scenarioId = param.getScenarioId();
		long processid = param.getProcessId();
		// bizRules must be non-empty because the first row decides the property. Rows whose type
		// has bizrule_id read the rule id from it and others read id; both callers return early on
		// empty input.
		String rulePropertyName = bizRules[0].getDataEntityType().getProperties().containsKey("bizrule_id")
				? "bizrule_id" : "id";
		for (int i = 0; i < bizRules.length; i++) {
			execInfos[i] = BusinessDataServiceHelper.newDynamicObject("bcm_brexecuteinfoentity");
			setExecRecord(execInfos[i], modelId, bizRules[i].getLong(rulePropertyName), entityId, scenarioId, fyId,
					periodId, currencyId, processid);
		}
		return SaveServiceHelper.save(execInfos);
	}

	private static void setExecRecord(DynamicObject execInfo, Object modelId, Object bizRuleId) {
		execInfo.set("bizrule", bizRuleId); // 规则id
		execInfo.set("model", modelId); // 模型id
		execInfo.set("starttime", System.currentTimeMillis());
		execInfo.set("execstatus", BRExecStatusEnum.EXECUTING.getIndex());
		// The executor is the user of the current request context.
		execInfo.set("executor", RequestContext.get().getUserId());
	}

	private static void setExecRecord(DynamicObject execInfo, Object modelId, Object bizRuleId, Long entity,
			Long scenario, Long year, Long period, Long currency, Long processid) {
		// Dimension member ids are taken from the parameter, so every record in one batch shares
		// the same entity, scenario, year, period, currency and process.
		setExecRecord(execInfo, modelId, bizRuleId);
		execInfo.set("entity", entity);
		execInfo.set("scenario", scenario);
		execInfo.set("year", year);
		execInfo.set("period", period);
		execInfo.set("currency", currency);
		execInfo.set("process", processid);
	}
}
