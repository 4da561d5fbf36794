/*
 * Turns check-formula results into bcm_status rows that record, for each template and process,
 * whether checks passed, and replaces earlier rows for the same model, org, scenario, year and
 * period. There are two paths. In the first, the collecting constructor is followed by one
 * collectStatus call per formula result, which fills an in-memory table, and getStatusObj then
 * turns that table into new status objects while deleting the rows they supersede. In the second,
 * save routes to syncStatus, which takes a distributed lock, rebuilds every template status from
 * the stored bcm_chkreport rows and rewrites them in one transaction. A global parameter chooses
 * the path, and a model parameter decides whether the rebuild is awaited.
 */
package kd.fi.bcm.business.chkcheck.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.CommonSqlMsgUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusGenEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds the state of one run. The two constructors prepare different fields: an instance built for
 * syncing has no status table, and one built for collecting queries unpassed reports up front.
 */
public class ChkStatusBuilder {

	/**
	 * Source of model, org, scenario, year, period, currency and process lists, and of loose
	 * properties such as tmpIds, processIds and report_process. The sync constructor leaves it
	 * null when syncStatus is false.
	 */
	private ICalContext ctx;

	// templateId,process,at
	private Map<Long, Table<String, String, Boolean>> status;

	/**
	 * True only when built by the collecting constructor; otherwise collectStatus returns without
	 * doing anything.
	 */
	private boolean needCollect;

	/**
	 * Currency that getStatus uses for processes in erptIds when the context has no currency; pcId
	 * is used for every other process.
	 */
	private long ecId;

	private long pcId;

	/**
	 * Ids of the ERptProcess members. The collecting constructor keeps only numbers found in the
	 * context's number-to-id map, while the sync constructor resolves each number through
	 * MemberReader.
	 */
	private Set<Long> erptIds = new HashSet<>(3);

	/**
	 * Unpassed check reports already stored for this org, period, year, model and scenario, loaded
	 * once. collectStatus uses them to keep a template failing while an older formula that is not
	 * re-run still fails.
	 */
	private List<DynamicObject> oldChkReports;

	private static final Log LOG = LogFactory.getLog(ChkStatusBuilder.class);

	/**
	 * Prepares the lock-and-rebuild path. It only resolves currency and process ids and leaves
	 * status and oldChkReports unset, so collectStatus returns at once. With syncStatus false
	 * nothing is set, not even ctx.
	 */
	public ChkStatusBuilder(ICalContext ctx, boolean syncStatus) {
		if (syncStatus) {
			this.ctx = ctx;
			String modelNum = MemberReader.findModelNumberById(ctx.getModelId());
			ecId = MemberReader.findCurrencyMemberByNum(modelNum, (String) ctx.getProperty("ecCurrency")).getId();
			pcId = MemberReader.findCurrencyMemberByNum(modelNum, (String) ctx.getProperty("pcCurrency")).getId();
			ParamConstant.ERptProcess.forEach(
					process -> erptIds.add(MemberReader.findProcessMemberByNum(modelNum, process).getId()));
		}
	}

	public ChkStatusBuilder(ICalContext ctx) {
		this.ctx = ctx;
		this.status = new HashMap<>();
		this.needCollect = true;
		this.ecId = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(ctx.getModelId()),
				(String) ctx.getProperty("ecCurrency")).getId();
		this.pcId = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(ctx.getModelId()),
				(String) ctx.getProperty("pcCurrency")).getId();

		// Process numbers missing from the context map are skipped instead of being resolved
		// through MemberReader.
		Map<String, Long> bpNumber2Id = ctx.getBpNumber2Id();
		ParamConstant.ERptProcess.forEach(d -> {
			if (bpNumber2Id.containsKey(d))
				this.erptIds.add(bpNumber2Id.get(d));
		});
		// Fetches only the columns collectStatus compares: template, formula id, formula status
		// and process number.
		this.oldChkReports = QueryServiceHelper.query("bcm_chkreport",
				"chkformula.id,chkformula.multitemplate.fbasedataid.id,chkformula.status,process.number",
				new QFilter[] { new QFilter("org", "=", ctx.getOrgId()),
						new QFilter("period", "=", ctx.getPeriodId()),
						new QFilter("year", "=", ctx.getYearId()),
						new QFilter("model", "=", ctx.getModelId()),
						new QFilter("scenario", "=", ctx.getScenarioId()),
						new QFilter("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex())) });
	}

	public boolean isNeedCollect() {
		return needCollect;
	}

	/**
	 * Records one formula's result for each template the formula covers, on process bp in the
	 * single column ATTotal. Once a cell is false it stays false for the run. A true result is
	 * also demoted when a stored unpassed report of an enabled formula absent from report_process
	 * exists on the same template and process. Example: formula 7 passes on template 10 for bp,
	 * but formula 9 has such a report there and is not re-run, so cell (10, bp) ends false.
	 */
	public void collectStatus(long chkFormulaId, String bp, boolean pass) {
		if (!isNeedCollect()) {
			return;
		}
		// 不是非合并重分类合并报表的流程，不比对
		if (!ParamConstant.ERptProcess.contains(bp) && !ParamConstant.RptProcess.contains(bp)) {
			return;
		}
		// Every cell uses this one column, so only one result is kept per template and process.
		String at = "ATTotal";

		// If the formula is not found, nothing is recorded.
		DynamicObject chkFormulaDy = BusinessDataServiceHelper.loadSingleFromCache(chkFormulaId,
				"bcm_chkformulasetting");
		if (chkFormulaDy != null)
			for (DynamicObject multitemplate : chkFormulaDy
					.getDynamicObjectCollection("multitemplate")) {
				long tmpId = multitemplate.getLong("fbasedataid.id");
				if (!status.containsKey(tmpId)) {
					Table<String, String, Boolean> table = HashBasedTable.create();
					status.put(tmpId, table);
				}

				// 只要有一个公式未通过就记为未通过
				if (status.get(tmpId).get(bp, at) != null && status.get(tmpId).get(bp, at) == false) {
					continue;
				}

				// Any exception is logged with the formula number and affects only this template;
				// the pass value already put may remain in the table.
				try {
					// Written before the scan so that the result itself stands when no stale
					// failing report matches.
					status.get(tmpId).put(bp, at, pass);

					// 重新校验 从bcm_chkreport表中查看数据是否都已通过
					Map<Long, List<String>> formulaId2Process = (Map<Long, List<String>>) ctx
							.getProperty("report_process");
					for (DynamicObject report : oldChkReports) {
						if (report.getLong("chkformula.multitemplate.fbasedataid.id") == tmpId && !formulaId2Process
								.containsKey(report.getLong("chkformula.id")) && // 公式未重新执行
								bp.equals(report.getString("process.number"))
								&& CHKFormulaStatusEnum.enable.getIndex()
										.equals(report.getString("chkformula.status"))) { // 公式启用
							// 找到还没通过的.设置状态 状态直接设置为未通过吧
							status.get(tmpId).put(bp, at, false);
							break;
						}
					}
				} catch (Exception e) {
					LOG.error(String.format("collectStatus error!formula:[%s]", chkFormulaDy.get("number")), e);
				}
			}
	}

	/**
	 * Returns unsaved status objects. The old rows they replace are already deleted when this
	 * returns, so the caller must save the list, as save does.
	 */
	public List<DynamicObject> getStatusObj() {
		return getCollectStatusAndDeleteOld();
	}

	/**
	 * 拼装模板在各流程上的校验状态，并删除对应的旧状态
	 *
	 */
	private List<DynamicObject> getCollectStatusAndDeleteOld() {

		// Only decides whether an audit-trail filter is added to the member cache below.
		boolean existAuditTrail = MemberReader.isExistAuditTrailDimension(ctx.getCubeNumber());

		// Limits which old rows can be replaced; process and consolidation-scheme conditions are
		// appended below.
		QFilter qf = QFilter.of("model=? and org=? and scenario=? and year=? and period=?",
				new Object[] { ctx.getProperty("modelId"), ctx.getProperty("orgId"), ctx.getProperty("scenarioId"),
						ctx.getProperty("yearId"), ctx.getProperty("periodId") });

		// 收集需要处理的流程ID
		Set<Long> processIds = new HashSet<>(10);

		Map<Long, List<String>> formulaId2Process = (Map<Long, List<String>>) ctx.getProperty("report_process");
		Map<String, Long> bp_Number2Id = ctx.getBpNumber2Id();
		// In batch mode the candidate processes are the context's processIds. Otherwise they are
		// the ids of the processes listed per re-run formula in report_process, skipping numbers
		// that have no id.
		if (isNeedBatchDealProcess()) {
			processIds.addAll((Collection<Long>) ctx.getProperty("processIds"));
		} else {
			formulaId2Process.forEach((key, value) -> value.forEach((v) -> {
				if (bp_Number2Id.containsKey(v))
					processIds.add(bp_Number2Id.get(v));
			}));
		}

		// 没有收集到流程时，取上下文中的流程
		if (processIds.isEmpty()) {
			// The fallback merges both the processIds property and the resolved process list.
			processIds.addAll((Collection<Long>) ctx.getProperty("processIds"));
			ctx.getProcessList().forEach(p -> {
				if (bp_Number2Id.containsKey(p))
					processIds.add(bp_Number2Id.get(p));
			});

		}
		qf.and(new QFilter("process", "in", processIds));
		// Old rows stored with scheme 0 match as well as rows for the context's scheme.
		qf.and(new QFilter("cslscheme", "in",
				Arrays.asList((Long) ctx.getProperty("cslSchemeId"), 0L)));// 根据公式配置的合并方案维度

		DynamicObjectCollection old = QueryServiceHelper.query(
				"bcm_status",
				"id,tmp.id,process.id,audittrail.id,checkedstatus,modifier,modifytime,process.storagetype",
				new QFilter[] { qf });
		HashMultimap<String, Long> oldMap = HashMultimap.create();
		for (DynamicObject obj : old) {
			// The key is the plain string concatenation of the template, process and audit-trail
			// ids. generateKey must build the same form from a new object for a delete to match,
			// and one key may hold several row ids.
			String key = obj.getString("tmp.id") + obj.getString("process.id") + obj.getString("audittrail.id");
			oldMap.put(key, obj.getLong("id"));
		}
		List<DynamicObject> list = new ArrayList<>();
		MemberMsgCache members = new MemberMsgCache((Long) ctx.getProperty("modelId"));
		members.setCustomKey("number");
		members.setSelectfiled(DimTypesEnum.PROCESS.getNumber(), "id,number");
		members.setSelectfiled(DimTypesEnum.AUDITTRIAL.getNumber(), "id,number");

		Set<String> bps = new HashSet<>();
		Set<String> ats = new HashSet<>();
		// Gathers every process number and non-empty audit-trail number in the table, so the
		// member cache loads only those.
		for (Table<String, String, Boolean> ta : status.values()) {
			bps.addAll(ta.rowKeySet());
			ats.addAll(ta.columnKeySet().stream().filter(StringUtils::isNotEmpty).collect(Collectors.toSet()));
		}
		// Shared processes are excluded from the number-to-id lookup.
		members.addCustomFilter(DimTypesEnum.PROCESS.getNumber(),
				new QFilter("number", "in", bps).and("storagetype", "!=", StorageTypeEnum.SHARE.index));

		if (existAuditTrail)
			members.addCustomFilter(DimTypesEnum.AUDITTRIAL.getNumber(), new QFilter("number", "in", ats));

		Set<Long> deleteSet = new HashSet<>();
		for (Map.Entry<Long, Table<String, String, Boolean>> ts : status.entrySet()) {
			for (String bp : ts.getValue().rowKeySet()) {
				for (String at : ts.getValue().row(bp).keySet()) {
					// The audit-trail column only drives this loop; getStatus always writes audit
					// trail 0.
					long bpid = (Long) members.getMsg(DimTypesEnum.PROCESS.getNumber(), bp, "id");
					DynamicObject obj = getStatus(ts.getKey(), bpid, ts.getValue().get(bp, at));
					list.add(obj);
					// In batch mode, a status on a selected process deletes the template's old
					// rows on every selected process. Example: with processIds {1,2}, a status on
					// 1 removes the keys tmp+1+0 and tmp+2+0. Otherwise only the row for its own
					// process is removed.
					if (isNeedBatchDealProcess() && processIds.contains(bpid)) {
						processIds.forEach(id -> {
							String key = generateKey(obj, id);
							if (oldMap.get(key) != null) {
								deleteSet.addAll(oldMap.get(key));
							}
						});
					} else {
						String key = generateKey(obj, obj.getLong("process"));
						if (oldMap.get(key) != null) {
							deleteSet.addAll(oldMap.get(key));
						}
					}
				}
			}
		}

		// 没有公式配置 也得存状态、略过
		if (status.isEmpty()) {
			// With nothing collected, templates in tmpIds are written as passing only on processes
			// where an audit-trail-0 row already exists, and that old row is deleted.
			Set<Long> tmpIds = (Set<Long>) ctx.getProperty("tmpIds");
			if (tmpIds != null) {
				tmpIds.forEach(tmpId -> processIds.forEach(p -> {
					String key = String.valueOf(tmpId) + p + 0;
					if (oldMap.get(key) != null) {
						DynamicObject obj = getStatus(tmpId, p, true);
						list.add(obj);
						deleteSet.addAll(oldMap.get(key));
					}
				}));
			}
		}

		DeleteServiceHelper.delete("bcm_status", new QFilter[] { new QFilter("id", "in", deleteSet) });
		return list;
	}

	/**
	 * Builds the same key as the queried rows: template id, the given process id and audit-trail
	 * id, concatenated as strings.
	 */
	private String generateKey(DynamicObject status, long bpId) {
		return status.getString("tmp") + bpId + status.getString("audittrail");
	}

	/**
	 * Batch mode means the context carries a non-empty process list. Several steps then use the
	 * context's processIds instead of the per-formula processes.
	 */
	private boolean isNeedBatchDealProcess() {
		return !CollectionUtils.isEmpty(ctx.getProcessList());
	}

	/**
	 * Builds an unsaved bcm_status object for the context's model, org, scenario, year, period and
	 * scheme. Without a context currency, processes in erptIds take ecId and all others take pcId.
	 * A noFormula property equal to true overrides chkresult with NOFORMULA, while checkedstatus
	 * still follows pass. Audit trail is always 0.
	 */
	private DynamicObject getStatus(long tmpId, long bpid, boolean pass) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_status");
		obj.set("model", ctx.getProperty("modelId"));
		obj.set("tmp", tmpId);
		obj.set("org", ctx.getProperty("orgId"));
		obj.set("scenario", ctx.getProperty("scenarioId"));
		obj.set("year", ctx.getProperty("yearId"));
		obj.set("period", ctx.getProperty("periodId"));

		long ccyId;

		if (ctx.getCurrencyId() == null) {
			ccyId = erptIds.contains(bpid) ? ecId : pcId;
		} else {
			ccyId = ctx.getCurrencyId();
		}
		obj.set("currency", ccyId);
		obj.set("process", bpid);
		obj.set("isnewgenerate", ChkStatusGenEnum.NEW.getGenerateType());
		obj.set("cslscheme", ctx.getProperty("cslSchemeId"));
		if (pass) {
			obj.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
			obj.set("chkresult", ChkStatusEnum.PASS.getStatus());
		} else {
			obj.set("checkedstatus", ChkStatusEnum.UNPASS.getStatus());
			obj.set("chkresult", ChkStatusEnum.UNPASS.getStatus());
		}
		if (ctx.getProperty("noFormula") != null && (boolean) ctx.getProperty("noFormula")) {
			obj.set("chkresult", ChkStatusEnum.NOFORMULA.getStatus());
		}
		obj.set("audittrail", 0);
		CommonSqlMsgUtil.modifi(obj);
		return obj;
	}

	/**
	 * A true global isTPChkStausIgnoreScheme saves the collected table directly. Otherwise the
	 * stored reports are re-synced, and isSync decides whether the caller waits.
	 */
	public void save(boolean isSync) {
		boolean isIgnoreScheme = ConfigServiceHelper.getGlobalBoolParam("isTPChkStausIgnoreScheme");
		if (isIgnoreScheme) {
			SaveServiceHelper.save(getStatusObj().toArray(new DynamicObject[0]));
		} else {
			syncStatus(isSync);
		}
	}

	/**
	 * The model-level isChkStatusSyncUpdate flag chooses between waiting and background sync.
	 */
	public void save() {
		save(ConfigServiceHelper.getBoolParam(ctx.getModelId(), "isChkStatusSyncUpdate"));
	}

	/**
	 * 同步校验状态
	 * 
	 */
	public Map<String, Pair<Integer, Integer>> syncStatus(boolean isSync) {

		// Waiting returns the per-template result map from run. The background branch returns an
		// empty map at once, so its callers get no results.
		if (isSync) {
			return this.run();

		} else {
			// 放到另一个线程执行，不等待结果
			ThreadPoolService.runInSyncThread(this::run);
			return new HashMap<>();
		}

	}

	/**
	 * 以公式是否配置为依据，未配置公式  置为通过
	 * 
	 */
	private Map<String, Pair<Integer, Integer>> sync() {
		// The property is compared by identity with the enum constant.
		boolean isMerge = (ctx.getProperty("chksourcetype") == ChkSourceEnum.MERGE);
		// A merge-sourced run whose process list differs from MergeEcProcess uses that list; every
		// other run covers all of MergeProcess.
		List<String> mergeProcess = isMerge
				&& !CollectionUtils.isEqualCollection(ctx.getProcessList(), ParamConstant.MergeEcProcess)
						? ctx.getProcessList()
						: ParamConstant.MergeProcess;
		Map<String, Long> bpNumber2Id = new HashMap<>(mergeProcess.size());
		List<Long> erptAndRptProcessIds = new ArrayList<>(
				ParamConstant.ERptProcess.size() + ParamConstant.RptProcess.size());
		List<Long> mergeStatusProcessIds = new ArrayList<>(ParamConstant.MERGE_STATUS_PROCESS.size());
		String modelNum = ctx.getCubeNumber();
		// Sorts process ids into two sets. The ERpt/Rpt set is the one whose template statuses are
		// rebuilt. The merge-status set receives org-level rows.
		mergeProcess.forEach(p -> {
			Long id = MemberReader.findProcessMemberByNum(modelNum, p).getId();
			bpNumber2Id.put(p, id);
			if (ParamConstant.ERptProcess.contains(p) || ParamConstant.RptProcess.contains(p)) {
				erptAndRptProcessIds.add(id);
			}

			if (ParamConstant.MERGE_STATUS_PROCESS.contains(p)) {
				mergeStatusProcessIds.add(id);
			}
		});

		// Covers both the context org and the org from getRealOrgId, one currency if the context
		// has one, and only the resolved processes. The same filter later scopes the delete of old
		// statuses.
		QFilter commonFilter = new QFilter("scenario", "=", ctx.getScenarioId()).and("year", "=", ctx.getYearId())
				.and("period", "=", ctx.getPeriodId())
				.and("org", "in", Arrays.asList(ctx.getOrgId(), ChkCheckServiceHelper.getRealOrgId(ctx)));
		if (ctx.getCurrencyId() != null)
			commonFilter.and("currency", "=", ctx.getCurrencyId());
		commonFilter.and("process", "in", bpNumber2Id.values());
		// Template 0 marks org-level rows, which are left out when finding templates that already
		// have a status.
		QFilter templateFilter = new QFilter("tmp", "!=", 0L);

		// 查询已有的模板状态
		DynamicObjectCollection chkStatus = QueryServiceHelper.query("bcm_status", "id,process",
				new QFilter[] { commonFilter, templateFilter });
		// Only statuses on ERpt/Rpt processes count; they are loaded in full so that tmp.id can be
		// read.
		List<Long> pkIds = chkStatus.stream()
				.filter(status -> erptAndRptProcessIds.contains(status.getLong("process")))
				.map(status -> status.getLong("id")).collect(Collectors.toList());
		DynamicObject[] templateOldChkStatus = BusinessDataServiceHelper.load(pkIds.toArray(),
				BusinessDataServiceHelper.newDynamicObject("bcm_status").getDynamicObjectType());
		Set<Long> checkedTemplateId = new HashSet<>(templateOldChkStatus.length);
		for (DynamicObject dy : templateOldChkStatus) {
			checkedTemplateId.add(dy.getLong("tmp.id"));
		}

		DynamicObjectCollection chkReports = QueryServiceHelper.query("bcm_chkreport",
				"chkformula.id,process.id,currency.id,chkresulttype", new QFilter[] { commonFilter });
		List<DynamicObject> erptAndRptChkReports = chkReports.stream()
				.filter(report -> erptAndRptProcessIds.contains(report.getLong("process.id")))
				.collect(Collectors.toList());
		// Maps each formula id to the ERpt/Rpt processes it has reports on; collectTemplate2Status
		// turns these into total processes.
		Map<Long, Set<Long>> allChkSettingIds = new HashMap<>();
		erptAndRptChkReports.forEach(
				dy -> allChkSettingIds.computeIfAbsent(dy.getLong("chkformula.id"), k -> new HashSet<>()).add(dy.getLong("process.id")));
		Set<Long> templateIds = (Set<Long>) ctx.getProperty("tmpIds");
		// 组织及其共享节点上的合并方案
		Set<Long> orgCslSchemeIds = new HashSet<>();
		// Holds the scheme of the org's entity member plus each share node's scheme. A formula
		// without its own scheme, and every template without formulas, is spread over all of
		// these.
		IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), ctx.getOrg());
		orgCslSchemeIds.add((Long) entityNode.getProperty("cslscheme.id"));
		entityNode.getShareNodes().forEach(node -> orgCslSchemeIds.add((Long) node.getProperty("cslscheme.id")));

		Map<Long, TemplateStatusVO> noFormulaTemplate2Status = new HashMap<>();
		List<DynamicObject> unPassedTemplate = new ArrayList<>();
		List<DynamicObject> passedTemplate = new ArrayList<>();
		List<DynamicObject> noFormulaTemplateNew = new ArrayList<>();
		// 处理ERPT的模板状态 流程转总
		if (CollectionUtils.isNotEmpty(erptAndRptChkReports)) {

			// A formula counts as unpassed if any of its in-scope reports is unpassed, even when
			// others passed.
			List<DynamicObject> unPassedChkReports = erptAndRptChkReports.stream().filter(
					dy -> String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()).equals(dy.getString("chkresulttype")))
					.collect(Collectors.toList());
			Set<Long> unPassedChkSettingIds = unPassedChkReports.stream().map(dy -> dy.getLong("chkformula.id"))
					.collect(Collectors.toSet());
			// Keeps only enabled formulas that have a template; each row is read as one template
			// id and one scheme id.
			DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting",
					"id,multitemplate.fbasedataid.id,mulcslscheme.fbasedataid.id",
					new QFBuilder("id", "in", allChkSettingIds.keySet())
							.and("status", "=", CHKFormulaStatusEnum.enable.getIndex())
							.and("multitemplate.fbasedataid.id", "!=", null).toArray());

			Map<Long, TemplateStatusVO> unPassedTemplate2Status = new HashMap<>();
			Map<Long, TemplateStatusVO> passedTemplate2Status = new HashMap<>();
			chkSetting.forEach(dy -> {
				if (unPassedChkSettingIds.contains(dy.getLong("id"))) {
					// 未通过的公式 换取模板未通过的状态
					collectTemplate2Status(ctx.getCubeNumber(), unPassedTemplate2Status, dy, allChkSettingIds,
							orgCslSchemeIds, false);
				} else {
					// 通过的公式换去模板通过的状态
					collectTemplate2Status(ctx.getCubeNumber(), passedTemplate2Status, dy, allChkSettingIds,
							orgCslSchemeIds, true);
				}
			});
			// 模板在同一合并方案上既有通过又有未通过时，以未通过为准
			passedTemplate2Status.forEach((tempId, templateStatusVO) -> {
				// Example: template 5 passes on schemes {A,B} and fails on {B}. Its passed set
				// shrinks to {A}, so scheme B gets only failing rows. A passed template left with
				// no scheme yields no rows.
				if (unPassedTemplate2Status.containsKey(tempId)) {
					// 移除 已经是未通过 该方案的结果
					templateStatusVO.getCslSchemeIds()
							.removeIf((cslSchemeId) -> unPassedTemplate2Status.get(tempId).getCslSchemeIds()
									.contains(cslSchemeId));
				}
			});
			// 已有状态但没有对应公式的模板
			checkedTemplateId.forEach(id -> {
				if (!unPassedTemplate2Status.containsKey(id) && !passedTemplate2Status.containsKey(id)) {
					collectNoFormulaTemplateStatus(id, orgCslSchemeIds, noFormulaTemplate2Status, bpNumber2Id);
				}
			});

			// Requested templates with neither formula results nor an existing status also get
			// no-formula rows.
			if (templateIds != null && !templateIds.isEmpty()) {
				templateIds.forEach(templateId -> {
					if (!unPassedTemplate2Status.containsKey(templateId)
							&& !passedTemplate2Status.containsKey(templateId)
							&& !checkedTemplateId.contains(templateId)) {
						collectNoFormulaTemplateStatus(templateId, orgCslSchemeIds, noFormulaTemplate2Status,
								bpNumber2Id);
					}
				});
			}
			createTemplateStatus(unPassedTemplate2Status, unPassedTemplate);
			createTemplateStatus(passedTemplate2Status, passedTemplate);
		} else {
			// 初始化模板状态，或者为执行公式
			checkedTemplateId.forEach(id -> {
				collectNoFormulaTemplateStatus(id, orgCslSchemeIds, noFormulaTemplate2Status, bpNumber2Id);
			});
			if (templateIds != null && !templateIds.isEmpty()) {
				templateIds.forEach(templateId -> {
					if (!checkedTemplateId.contains(templateId)) {
						collectNoFormulaTemplateStatus(templateId, orgCslSchemeIds, noFormulaTemplate2Status,
								bpNumber2Id);
					}
				});
			}

		}
		// Runs on both branches. No-formula entries receive their final PASS and NOFORMULA values
		// in saveTemplateStatus.
		createTemplateStatus(noFormulaTemplate2Status, noFormulaTemplateNew);

		// 收集总部组织的过程流程状态
		IDNumberTreeNode realEntityNode = MemberReader.findEntityMemberById(modelNum,
				ChkCheckServiceHelper.getRealOrgId(ctx));
		Map<Long, Boolean> process2ChkResult = new HashMap<>();
		// Merge-status processes start as passed; the loop below can only turn an entry false.
		mergeStatusProcessIds.forEach(processId -> process2ChkResult.put(processId, true));
		//总部组织流程转全量
		chkReports.forEach(report -> {
			long totalProcess = ChkCheckServiceHelper.findTotalProcess(ctx.getCubeNumber(),
					report.getLong("process.id"));
			// Each report's process is lifted to its total process. An unpassed report sets false,
			// and a passed one keeps the current value. So a total process outside
			// mergeStatusProcessIds gets an entry only when it has an unpassed report, because
			// compute with a null result adds nothing.
			process2ChkResult.compute(totalProcess, (processId, chkresult) -> {
				if (ChkResultTypeEnum.UNPASS.getIndex() == report.getInt("chkresulttype")) {
					return false;
				}
				return chkresult;
			});
		});

		List<DynamicObject> orgStatus = new ArrayList<>();
		process2ChkResult.forEach((k, v) -> {
			DynamicObject status = getStatus(0L, k, v);
			// Rows for non-ERpt/Rpt processes are stored on the org from getRealOrgId, the others
			// on the context org. All use template 0 and scheme 0.
			if (!erptAndRptProcessIds.contains(k)) {
				status.set("org", realEntityNode.getId());
			}
			status.set("cslscheme", 0L);
			orgStatus.add(status);
		});
		return saveTemplateStatus(unPassedTemplate, passedTemplate, noFormulaTemplateNew, orgStatus, commonFilter);

	}

	/**
	 * Registers a template that has no formula results on all org schemes and on the parents of
	 * child processes. Children come from the context's processIds, else from the
	 * report_process_list numbers, else from every resolved process. A child whose parent was not
	 * resolved adds nothing. Template 0 is ignored. The object keeps pass false and shares the
	 * orgCslSchemeIds set with other such objects instead of copying it.
	 */
	private void collectNoFormulaTemplateStatus(long templateId, Set<Long> orgCslSchemeIds,
			Map<Long, TemplateStatusVO> noFormulaTemplate2Status, Map<String, Long> bpNumber2Id) {
		if (templateId == 0L) {
			return;
		}
		TemplateStatusVO templateStatusVO = new TemplateStatusVO(templateId);
		templateStatusVO.setCslSchemeIds(orgCslSchemeIds);
		List<Long> processIds = (List<Long>) ctx.getProperty("processIds");
		if (CollectionUtils.isNotEmpty(processIds)) {
			bpNumber2Id.forEach((number, id) -> {
				if (processIds.contains(id) && ParamConstant.CHILD_PROCESS_2_PARENT.containsKey(number)
						&& bpNumber2Id.containsKey(ParamConstant.CHILD_PROCESS_2_PARENT.get(number))) {
					templateStatusVO.addProcess(bpNumber2Id.get(ParamConstant.CHILD_PROCESS_2_PARENT.get(number)));
				}
			});
		} else if (ctx.getProperty("report_process_list") != null) {
			Set<String> process = (Set<String>) ctx.getProperty("report_process_list");
			bpNumber2Id.forEach((number, id) -> {
				if (process.contains(number) && ParamConstant.CHILD_PROCESS_2_PARENT.containsKey(number)
						&& bpNumber2Id.containsKey(ParamConstant.CHILD_PROCESS_2_PARENT.get(number))) {
					templateStatusVO.addProcess(bpNumber2Id.get(ParamConstant.CHILD_PROCESS_2_PARENT.get(number)));
				}
			});
		} else {
			// 初始化模板状态
			bpNumber2Id.forEach((number, id) -> {
				if (ParamConstant.CHILD_PROCESS_2_PARENT.containsKey(number)
						&& bpNumber2Id.containsKey(ParamConstant.CHILD_PROCESS_2_PARENT.get(number))) {
					templateStatusVO.addProcess(bpNumber2Id.get(ParamConstant.CHILD_PROCESS_2_PARENT.get(number)));
				}
			});
		}

		noFormulaTemplate2Status.put(templateId, templateStatusVO);
	}

	/**
	 * Appends one status per scheme-process pair of each object to the given list. Example:
	 * schemes {A,B} and processes {P} give two rows; an empty scheme or process set gives none.
	 */
	private void createTemplateStatus(Map<Long, TemplateStatusVO> template2Status,
			List<DynamicObject> noFormulaTemplateNew) {
		template2Status.forEach((tempId, templateStatusVO) -> {
			Set<List<Long>> clsSchemeProcess = Sets.cartesianProduct(templateStatusVO.getCslSchemeIds(),
					templateStatusVO.getProcessIds());
			clsSchemeProcess.forEach(cp -> {
				// cp.get(0) is the scheme and cp.get(1) the process, following the argument order
				// of cartesianProduct.
				DynamicObject templateChkStatus = getStatus(templateStatusVO.getTemplateId(), cp.get(1),
						templateStatusVO.isPass());
				templateChkStatus.set("cslscheme", cp.get(0));
				noFormulaTemplateNew.add(templateChkStatus);
			});
		});
	}

	/**
	 * The result maps template id strings to (checked, result) pairs, but only for rows whose
	 * template is in tmpIds and whose process is in processIds. Lists are scanned in the order
	 * no-formula, passed, unpassed, so an unpassed entry overwrites earlier ones for the same
	 * template.
	 */
	private Map<String, Pair<Integer, Integer>> saveTemplateStatus(List<DynamicObject> unPassedTemplate,
			List<DynamicObject> passedTemplate, List<DynamicObject> noFormulaTemplateNew,
			List<DynamicObject> orgStatus, QFilter commonFilter) {
		Map<String, Pair<Integer, Integer>> checkTempStatus = new HashMap<>();
		// Inside one transaction, deletes every status in commonFilter, including org-level
		// template-0 rows, then saves all four lists. If an exception occurs, the transaction is
		// marked for rollback and the map built so far is still returned.
		try (TXHandle tx = TX.required()) {
			try {
				// 删除旧的校验状态
				DeleteServiceHelper.delete("bcm_status", new QFilter[] { commonFilter });

				Set<Long> templateIds = ctx.getProperty("tmpIds") == null ? new HashSet<>(1)
						: (Set<Long>) ctx.getProperty("tmpIds");
				List<Long> processIds = new ArrayList<>();
				if (ctx.getProperty("processIds") != null)
					processIds.addAll((Collection<Long>) ctx.getProperty("processIds"));

				// 未配置公式的模板
				noFormulaTemplateNew.forEach(dy -> {
					// Forces PASS and NOFORMULA regardless of the object's pass flag, which is
					// false for no-formula templates.
					dy.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
					dy.set("chkresult", ChkStatusEnum.NOFORMULA.getStatus());
					if (isCheckTemplate(templateIds, processIds, dy)) {
						checkTempStatus.put(templateKey(dy.getLong("tmp")),
								Pair.onePair(ChkStatusEnum.PASS.getStatus(), ChkStatusEnum.NOFORMULA.getStatus()));
					}
				});
				passedTemplate.forEach(dy -> {
					dy.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
					dy.set("chkresult", ChkStatusEnum.PASS.getStatus());
					if (isCheckTemplate(templateIds, processIds, dy)) {
						checkTempStatus.put(templateKey(dy.getLong("tmp")),
								Pair.onePair(ChkStatusEnum.PASS.getStatus(), ChkStatusEnum.PASS.getStatus()));
					}
				});
				unPassedTemplate.forEach(dy -> {
					dy.set("checkedstatus", ChkStatusEnum.UNPASS.getStatus());
					dy.set("chkresult", ChkStatusEnum.UNPASS.getStatus());
					if (isCheckTemplate(templateIds, processIds, dy)) {
						checkTempStatus.put(templateKey(dy.getLong("tmp")),
								Pair.onePair(ChkStatusEnum.UNPASS.getStatus(), ChkStatusEnum.UNPASS.getStatus()));
					}
				});
				SaveServiceHelper.save(noFormulaTemplateNew.toArray(new DynamicObject[0]));
				SaveServiceHelper.save(passedTemplate.toArray(new DynamicObject[0]));
				SaveServiceHelper.save(unPassedTemplate.toArray(new DynamicObject[0]));

				// 总部
				SaveServiceHelper.save(orgStatus.toArray(new DynamicObject[0]));
			} catch (Exception e) {
				tx.markRollback();
				LOG.error("save status error!", e);
			}
		}
		return checkTempStatus;

	}

	private static String templateKey(Long templateId) {
		return templateId + "";
	}

	/**
	 * Both conditions must hold, so with no tmpIds or processIds in the context nothing is
	 * reported.
	 */
	private static boolean isCheckTemplate(Set<Long> templateIds, List<Long> processIds, DynamicObject dy) {
		return templateIds.contains(dy.getLong("tmp")) && processIds.contains(dy.getLong("process"));
	}

	/**
	 * Adds one formula-setting row to its template's object. Scheme 0 sets a copy of all org
	 * schemes, which replaces schemes added by earlier rows and keeps later pruning off the shared
	 * set. Any other scheme is added. Processes are the total processes of the formula's reported
	 * processes, skipping those findTotalProcess cannot resolve. pass is overwritten on each call,
	 * but every call for one map uses the same value.
	 */
	private void collectTemplate2Status(String modelNum, Map<Long, TemplateStatusVO> template2Status, DynamicObject dy,
			Map<Long, Set<Long>> allChkSettingIds, Set<Long> orgCslSchemeIds, boolean pass) {
		long templateId = dy.getLong("multitemplate.fbasedataid.id");
		long cslSchemeId = dy.getLong("mulcslscheme.fbasedataid.id");
		template2Status.putIfAbsent(templateId, new TemplateStatusVO(templateId));
		TemplateStatusVO templateStatusVO = template2Status.get(templateId);
		if (cslSchemeId == 0L) {
			templateStatusVO.setCslSchemeIds(new HashSet<>(orgCslSchemeIds));
		} else {
			templateStatusVO.addCslScheme(cslSchemeId);
		}
		templateStatusVO.setPass(pass);
		// The key is always present, because the setting query was limited to the keys of
		// allChkSettingIds.
		allChkSettingIds.get(dy.getLong("id")).forEach(processId -> {
			long totalProcessId = ChkCheckServiceHelper.findTotalProcess(modelNum, processId);
			if (totalProcessId != IDNumberTreeNode.NotFoundTreeNode.getId()) {
				templateStatusVO.addProcess(totalProcessId);
			}
		});
	}

	/**
	 * 运行出口，加锁执行状态同步
	 * 
	 */
	private Map<String, Pair<Integer, Integer>> run() {
		// One lock per cube, org, scenario, year and period serializes rebuilds of the same slice.
		// A caller that cannot get the lock within 3000 ms logs and returns an empty map without
		// syncing. Failures inside sync are logged and also yield an empty map.
		String lockKey = String.format("%s|%s|%s|%s|%s", ctx.getCubeNumber(), ctx.getOrg(), ctx.getScenario(),
				ctx.getYear(), ctx.getPeriod());
		try (DLock lock = DLock.create(lockKey).fastMode()) {
			if (lock.tryLock(3000L)) {
				try {
					return sync();
				} catch (Exception e) {
					LOG.error("sync chkCheckStatus failed...", e);
				} finally {
					lock.unlock();
				}
			} else {
				LOG.error("get lock failed!lockKey=" + lockKey);
			}
			return new HashMap<>();
		}
	}

	/**
	 * Accumulates, per template, the schemes and processes whose cross product becomes status
	 * rows, plus the pass flag. setCslSchemeIds stores the given set itself, so later additions
	 * change the caller's set too.
	 */
	static class TemplateStatusVO {

		private long templateId;

		private Set<Long> processIds = new HashSet<>(10);

		private Set<Long> cslSchemeIds = new HashSet<>(10);

		private long currencyId;

		private boolean pass;

		private long orgId;

		public TemplateStatusVO(long templateId) {
			this.templateId = templateId;
		}

		public TemplateStatusVO(long templateId, long orgId) {
			this.templateId = templateId;
			this.orgId = orgId;
		}

		public long getTemplateId() {
			return templateId;
		}

		public void setTemplateId(long templateId) {
			this.templateId = templateId;
		}

		public Set<Long> getProcessIds() {
			return processIds;
		}

		public void setProcessIds(Set<Long> processIds) {
			this.processIds = processIds;
		}

		public Set<Long> getCslSchemeIds() {
			return cslSchemeIds;
		}

		public void setCslSchemeIds(Set<Long> cslSchemeIds) {
			this.cslSchemeIds = cslSchemeIds;
		}

		public long getCurrencyId() {
			return currencyId;
		}

		public void setCurrencyId(long currencyId) {
			this.currencyId = currencyId;
		}

		public boolean isPass() {
			return pass;
		}

		public void setPass(boolean pass) {
			this.pass = pass;
		}

		public void addCslScheme(long cslSchemeId) {
			this.cslSchemeIds.add(cslSchemeId);
		}

		public void addProcess(long processId) {
			this.processIds.add(processId);
		}

		public long getOrgId() {
			return orgId;
		}

		public void setOrgId(long orgId) {
			this.orgId = orgId;
		}
	}

}
