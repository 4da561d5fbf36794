/*
 * Maintains compilation records for reports: cycle-table reports in bcm_cycletablereport and
 * template reports in bcm_reportentity. The cycle-table methods create records or move them
 * between weaving, complete, commit and back states, and copy linked report rows into report_entry
 * through creatReportEntry. batchSaveNewReportRecords builds template records with their spread
 * content and saves them under a distributed lock, so an existing record for the same template and
 * dimensions is reused instead of duplicated. executeReportStatusToEPM drives a batch status
 * change from a parameter map: it finds existing records, runs checks and verifications, creates
 * missing records, updates statuses in one transaction and writes an operation log for each
 * existing report.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.report.CheckResultEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 编制记录util类
 **/
public class ReportRecordUtil {

    /**
     * Keys that executeReportStatusToEPM reads from its parameter map. STATUS holds the target
     * status text and the others hold ids that the method casts straight to long, so each must be
     * present and boxed as a Long.
     */
    public static final String STATUS = "Status";
    public static final String MODEL_ID = "ModelId";
    public static final String ENTITY_ID = "EntityId";
    public static final String SCENARIO_ID = "ScenarioId";
    public static final String YEAR_ID = "YearId";
    public static final String PERIOD_ID = "PeriodId";
    public static final String CURRENCY_ID = "CurrencyId";
    public static final String SCHEME_ID = "SchemeId";

    /**
     * 周期表状态更新通过周期报表
     */
    public static void updateCtReportStatus(ReportStatusEnum status, Object[] pks, String result, Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList) {
        // Loads the listed cycle-table reports with every field this method writes, including
        // report_entry and its report and template columns, so the single save at the end writes
        // back the new state together with the rebuilt or cleared entry rows.
        String selectFields = "id,model,cycletabstatus,cycletable, completer,completetime, commitor,committime,firstcommittime,committimes, sendbacker,sendbacktime,sendbacktimes," +
                "fyear,period,scene,currency,currency.number,entity,report_entry,report_entry.report,report_entry.template";
        QFilter filter = new QFilter("id", "in", pks);
        DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_cycletablereport", selectFields, new QFilter[]{filter});
        // The acting user recorded as completer, committer or sender-back comes from the current
        // request.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        for (DynamicObject reportObject : reports) {
            // flag marks the cases whose report_entry is rebuilt from orgCtReportList; when it
            // stays false the entry rows are cleared further down. It is set on a successful
            // complete and on every commit, whatever the result.
            boolean flag = false;
            if (ReportStatusEnum.COMPLETE == status) {
                // Complete: success stamps completer, time and status; result OTHER drops the
                // report back to weaving; any other result leaves these fields as loaded but still
                // clears report_entry below, because flag stays false.
                if (CheckResultEnum.SUCCESS.index.equals(result)) {
                    reportObject.set("completer", userId);
                    reportObject.set("completetime", new Date());
                    reportObject.set("cycletabstatus", ReportStatusEnum.COMPLETE.status());
                    flag = true;
                } else if (CheckResultEnum.OTHER.index.equals(result)) {
                    reportObject.set("cycletabstatus", ReportStatusEnum.WEAVING.status());
                }
            } else if (ReportStatusEnum.WEAVING == status) {
                // Weaving goes ahead only for a success or OTHER result, and it clears the
                // completion stamp so the record no longer reads as completed.
                if (!CheckResultEnum.SUCCESS.index.equals(result) && !CheckResultEnum.OTHER.index.equals(result)) {
                    return;
                }
                reportObject.set("completer", null);
                reportObject.set("completetime", null);
                reportObject.set("cycletabstatus", ReportStatusEnum.WEAVING.status());
            } else if (ReportStatusEnum.COMMIT == status) {
                // Commit keeps report_entry by rebuilding it, but only a success writes the
                // committer, the times and the status. firstcommittime is set once and kept on
                // later commits, while committimes grows by one each time, e.g. 2 becomes 3.
                flag = true;
                if (CheckResultEnum.SUCCESS.index.equals(result)) {
                    reportObject.set("commitor", userId);
                    reportObject.set("committime", new Date());
                    if (reportObject.get("firstcommittime") == null) {
                        reportObject.set("firstcommittime", new Date());
                    }
                    reportObject.set("committimes", reportObject.getInt("committimes") + 1);
                    reportObject.set("cycletabstatus", status.status());
                }
            } else if (ReportStatusEnum.BACK == status) {
                // Back on success records who sent it back, raises sendbacktimes by one and clears
                // the completion stamp; OTHER reverts to weaving and clears the stamp instead.
                if (CheckResultEnum.SUCCESS.index.equals(result)) {
                    reportObject.set("sendbacker", userId);
                    reportObject.set("sendbacktime", new Date());
                    reportObject.set("sendbacktimes", reportObject.getInt("sendbacktimes") + 1);
                    reportObject.set("cycletabstatus", ReportStatusEnum.BACK.status());

                    reportObject.set("completer", null);
                    reportObject.set("completetime", null);
                } else if (CheckResultEnum.OTHER.index.equals(result)) {
                    reportObject.set("completer", null);
                    reportObject.set("completetime", null);
                    reportObject.set("cycletabstatus", ReportStatusEnum.WEAVING.status());
                } else {
                    return;
                }
            } else {
                // Any status without a branch here is rejected with a localized message naming
                // that status.
                throw new KDBizException(String.format(ResManager.loadKDString("更新报表状态为 【%s】 未支持!", "ReportRecordUtil_1", "fi-bcm-formplugin"), status.status()));
            }
            // The key pairs the entity id with the cycle table id, which is the key shape of
            // orgCtReportList, so the list of reports linked to this record can be found.
            Pair<Long, Long> pair = Pair.onePair(reportObject.getLong("entity.id"), reportObject.getLong("cycletable.id"));
            if (flag) {
                // Entry rows are replaced only when a list exists for this entity and table;
                // otherwise the rows stay as loaded.
                if (!orgCtReportList.isEmpty() && orgCtReportList.containsKey(pair)) {
                    creatReportEntry(reportObject, orgCtReportList.get(pair));
                }
            } else {
                // Every case that leaves flag false drops all entry rows of the record.
                if (reportObject.getDynamicObjectCollection("report_entry") != null) {
                    reportObject.getDynamicObjectCollection("report_entry").clear();
                }
            }
        }
        // One save call covers the whole batch, using the type of the first loaded record; when
        // nothing was loaded the save is skipped.
        if (reports.length > 0) {
            BusinessDataServiceHelper.save(reports[0].getDynamicObjectType(), reports);
        }
    }

    /**
     * batchSaveNewCtReportRecords
     * @param orgCtDyoMap key (entity, cycletable)  value dyo
     */
    public static List<Long> batchSaveNewCtReportRecords(Map<Pair<Long, Long>, DynamicObject> orgCtDyoMap) {
        // Creates one new weaving cycle-table record per map entry: entity and cycle table come
        // from the key, while model, scene, year, period and currency come from the value. All
        // records share one timestamp and one user, and the new ids are returned in map iteration
        // order.
        List<Long> reportIds = new ArrayList<>(16);
        List<DynamicObject> records = new ArrayList<>(orgCtDyoMap.size());
        final Date now = TimeServiceHelper.now();
        final Long userId = Long.valueOf(RequestContext.get().getUserId());
        orgCtDyoMap.entrySet().forEach(entry -> {
            Pair<Long, Long> pair = entry.getKey();
            DynamicObject dyo = entry.getValue();
            // Each record gets a fresh global id up front, so its id can be collected before the
            // save.
            DynamicObject reportObject = ORM.create().newDynamicObject("bcm_cycletablereport");
            reportObject.set("id", GlobalIdUtil.genGlobalLongId());
            reportObject.set("modifier", userId);
            reportObject.set("modifytime", now);
            reportObject.set("cycletable", pair.p2);
            reportObject.set("model", dyo.getLong("model"));
            reportObject.set("creator", userId);
            reportObject.set("createtime", now);
            reportObject.set("scene", dyo.getLong("scene"));
            reportObject.set("fyear", dyo.getLong("fyear"));
            reportObject.set("period", dyo.getLong("period"));
            reportObject.set("currency", dyo.getLong("currency"));
            reportObject.set("entity", pair.p1);
            reportObject.set("completer", null);
            reportObject.set("completetime", null);
            reportObject.set("cycletabstatus", ReportStatusEnum.WEAVING.status());
            records.add(reportObject);
            reportIds.add(reportObject.getLong("id"));
        });
        // The entity type comes from the first record, so an empty map makes get(0) throw; callers
        // must pass at least one entry.
        SaveServiceHelper.save(records.get(0).getDataEntityType(), records.toArray());
        return reportIds;
    }

    /**
     * batchSaveNewCtReportRecords
     *
     * @param ctReportDyos
     * @param status
     * @param orgCtReportList
     * @return
     */
    public static List<Long> batchSaveNewCtReportRecords(List<DynamicObject> ctReportDyos, ReportStatusEnum status, Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList) {
        // Creates cycle-table records already in the given status from existing rows, reading the
        // reference fields by their .id values; ids come back in list order.
        List<Long> reportIds = new ArrayList<>(16);
        List<DynamicObject> records = new ArrayList<>(ctReportDyos.size());
        final Date now = TimeServiceHelper.now();
        final Long userId = Long.valueOf(RequestContext.get().getUserId());
        ctReportDyos.forEach(dyo -> {
            DynamicObject reportObject = ORM.create().newDynamicObject("bcm_cycletablereport");
            reportObject.set("id", GlobalIdUtil.genGlobalLongId());
            reportObject.set("modifier", userId);
            reportObject.set("modifytime", now);
            reportObject.set("cycletable", dyo.getLong("cycletable"));
            reportObject.set("model", dyo.getLong("model.id"));
            reportObject.set("creator", userId);
            reportObject.set("createtime", now);
            reportObject.set("scene", dyo.getLong("scene.id"));
            reportObject.set("fyear", dyo.getLong("fyear.id"));
            reportObject.set("period", dyo.getLong("period.id"));
            reportObject.set("currency", dyo.getLong("currency.id"));
            // The stored entity is the id that getBaseMemberId returns for the row's entity in
            // bcm_entitymembertree, and that same id keys the orgCtReportList lookup.
            Long entityId = QueryMemberDetailsHelper.getBaseMemberId(dyo.getLong("entity.id"), "bcm_entitymembertree");
            reportObject.set("entity", entityId);
            // Only the COMPLETE case fills report_entry, from the list keyed by that entity and
            // the row's cycle table id.
            if (ReportStatusEnum.COMPLETE == status) {
                reportObject.set("completer", userId);
                reportObject.set("completetime", new Date());
                Pair<Object, Object> pair = Pair.onePair(entityId, dyo.get("cycletable.id"));
                if (orgCtReportList.containsKey(pair)) {
                    creatReportEntry(reportObject, orgCtReportList.get(pair));
                }
            } else if (ReportStatusEnum.WEAVING == status) {
                reportObject.set("completer", null);
                reportObject.set("completetime", null);
            } else if (ReportStatusEnum.COMMIT == status) {
                reportObject.set("commitor", userId);
                reportObject.set("committime", new Date());
                // The record is new, so firstcommittime is null here and gets set, and committimes
                // rises by one from the new object's value.
                if (reportObject.get("firstcommittime") == null) {
                    reportObject.set("firstcommittime", new Date());
                }
                reportObject.set("committimes", reportObject.getInt("committimes") + 1);
            } else if (ReportStatusEnum.BACK == status) {
                reportObject.set("sendbacker", userId);
                reportObject.set("sendbacktime", new Date());
                // A new record has been sent back once, so the count is fixed at 1.
                reportObject.set("sendbacktimes", 1);
            }
            // Every status, including ones without a branch above, is written as given.
            reportObject.set("cycletabstatus", status.status());
            records.add(reportObject);
            reportIds.add(reportObject.getLong("id"));
        });
        // As in the other overload, an empty input list makes get(0) throw.
        SaveServiceHelper.save(records.get(0).getDataEntityType(), records.toArray());
        return reportIds;
    }

    public static void creatReportEntry(DynamicObject reportObject, List<DynamicObject> dynamicObjectList) {
        // An empty list returns early and leaves the existing entry rows untouched; a non-empty
        // one replaces them all, one row per report holding its id and template id.
        if (dynamicObjectList.isEmpty()) {
            return;
        }
        DynamicObjectCollection reportEntry = reportObject.getDynamicObjectCollection("report_entry");
        reportEntry.clear();
        dynamicObjectList.forEach(dynamicObject -> {
            DynamicObject dyo = reportEntry.addNew();
            dyo.set("report", dynamicObject.getLong("id"));
            dyo.set("template", dynamicObject.getLong("template.id"));
        });
    }

    /**
     * 批量保存编制记录新纪录
     *
     * @param templateIds
     * @param userId
     * @return
     */
    public static List<Long> batchSaveNewReportRecords(List<Long> templateIds, Object modelId, Object currencyId, Object entityId,
                                                       Object sceneId, Object yearId, Object periodId, ReportStatusEnum status, boolean isCsl, Object userId) {

        // Each template gets a candidate record built outside the lock; the locked section then
        // drops candidates whose template already has a record and saves the rest.
        List<Long> reportIds = new ArrayList<>();
        final Date now = TimeServiceHelper.now();
        // The save below is given updateModifyDate set to false; each record's modify time is the
        // shared now value set in the loop.
        OperateOption op = OperateOption.create();
        op.setVariableValue("updateModifyDate", "false");
        // Candidates keyed by template id, consumed and cleared inside the lock callback.
        Map<Long, DynamicObject> preRecords = new HashMap<>(templateIds.size());
        templateIds.forEach(tmpId -> {
            DynamicObject record = ORM.create().newDynamicObject("bcm_reportentity");
            record.set("id", GlobalIdUtil.genGlobalLongId());
            record.set("modifier", userId);
            record.set("modifytime", now);
            record.set("template", tmpId);
            record.set("model", modelId);
            record.set("creator", userId);
            record.set("createtime", now);
            record.set("scene", sceneId);
            record.set("fyear", yearId);
            record.set("period", periodId);
            record.set("currency", currencyId);
            record.set("entity", entityId);
            // Every record made here is of the normal report type.
            record.set("reporttype", ReportType.NORMAL.index);
            // COMPLETE stamps completer and time, WEAVING clears them, and any other status leaves
            // them unset; reportstatus always takes the given status text.
            if (ReportStatusEnum.COMPLETE == status) {
                record.set("completer", userId);
                record.set("completetime", new Date());
            } else if (ReportStatusEnum.WEAVING == status) {
                record.set("completer", null);
                record.set("completetime", null);
            }
            record.set("reportstatus", status.status());
            // Spread content defaults to the template's own json and data; an organization
            // template owned by this entity overrides it below.
            TemplateModel templateModel = ModelDataProvider.getTemplateModel(tmpId);
            String spreadJson = templateModel.getRptSpreadJson();
            String spreadSerial = templateModel.getRptData();
            DynamicObject orgTmp = MyTemplateUtil.getOwnOrgTemplate(templateModel, Long.parseLong(entityId.toString()));
            SpreadManager sm = null;
            if (orgTmp != null) {
                // Without the model option isSupportNewMytemplate, the org template's stored json
                // and data are used and must both be non-empty. With it, the template data is
                // parsed, the org's formulas and locks are loaded into the sheet, and the result
                // is merged into the json for the first sheet.
                if (!ConfigServiceHelper.getBoolParam(LongUtil.toLong(modelId), "isSupportNewMytemplate")) {
                    spreadJson = orgTmp.getString("spreadjson");
                    spreadSerial = orgTmp.getString("data");
                    if (StringUtils.isEmpty(spreadJson) || StringUtils.isEmpty(spreadSerial)) {
                        throw new KDBizException(ResManager.loadKDString("后台模型数据为空。", "ReportRecordUtil_2", "fi-bcm-formplugin"));
                    }
                    sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
                } else {
                    sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
                    List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, LongUtil.toLong(modelId),
                            tmpId, Long.parseLong(entityId.toString()), true);
                    spreadJson = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), spreadJson);
                }
                // In both branches the json goes through removeAccFormula and the data is
                // re-serialized from the same manager, so json and data are derived from one sheet
                // model.
                spreadJson = TempFormulaUtil.removeAccFormula(sm, spreadJson);
                spreadSerial = JsonSerializerUtil.toJson(sm);
            }
            // With no org template, the template's own json and data are stored unchanged.
            record.set("spreadjson", spreadJson);
            record.set("data", spreadSerial);
            // Templates flagged by isNotFinTemplate get a fresh nofin id, and their non-financial
            // rows are saved straight away under that id.
            if (TemplateServiceHelper.isNotFinTemplate(tmpId)) {
                long id = GlobalIdUtil.genGlobalLongId();
                record.set("nofin", id);
                ReportServiceHelper.saveNewNofinancialRecords(id, modelId, currencyId, entityId, yearId, periodId, tmpId);
            }
            reportIds.add(record.getLong("id"));
            preRecords.put(tmpId, record);
        });
        // Under the report-entity lock for this model and dimension set, existing records passing
        // ReportType's filter are queried, so a record created by a concurrent caller is reused.
        BcmDLockUtil.lockReportEntity(modelId, sceneId, yearId, periodId, currencyId, entityId, lock -> {
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportentity", "id,template", new QFilter[]{QFilter.of("model = ? and scene = ? and fyear = ? and period = ? " +
                            "and currency = ? and entity = ?", new Object[]{modelId, sceneId, yearId, periodId, currencyId, entityId}),
                    ReportType.getFilter()});
            if (!doc.isEmpty()) {
                for (DynamicObject obj : doc) {
                    long tid = obj.getLong("template");
                    // When a template already has a record, its candidate is dropped and its id in
                    // reportIds is swapped for the existing one, appended at the end; e.g. [a, b]
                    // where b's template exists as x becomes [a, x].
                    DynamicObject remove = preRecords.remove(tid);
                    if (remove != null) {
                        reportIds.remove(remove.getLong("id"));
                        reportIds.add(obj.getLong("id"));
                    }
                }
            }
            // 保存
            if (!preRecords.isEmpty()) {
                // The remaining candidates are saved in one call and then cleared; clearing marks
                // the save as done for the check after the lock.
                SaveServiceHelper.save(preRecords.values().iterator().next().getDataEntityType(), preRecords.values().toArray(), op);
                preRecords.clear();
            }
        });
        // Candidates are cleared only inside the lock callback, so any left here were not saved
        // and the user is asked to retry.
        if (!preRecords.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("有用户在同时操作编制记录，请稍后重试。", "ReportRecordUtil_3", "fi-bcm-formplugin"));
        }
        return reportIds;
    }

    public static List<Long> batchSaveNewReportRecords(List<Long> templateIds, Object modelId, Object currencyId, Object entityId,
                                                       Object sceneId, Object yearId, Object periodId, ReportStatusEnum status, boolean isCsl) {
        // Same as the full overload, with the current request's user as creator and modifier.
        return batchSaveNewReportRecords(templateIds, modelId, currencyId, entityId,
                sceneId, yearId, periodId, status, isCsl, RequestContext.get().getUserId());
    }

    /**
     * 批量更新编制记录状态
     *
     * @param param
     * @return
     */
    public static Map<String, Object> executeReportStatusToEPM(Map<String, Object> param) {
        // Reads the target status and dimension ids; TemplateReports is keyed by template id as
        // text, and those keys are turned into longs with LongUtil wherever they are used.
        String srcItemKey = param.get(STATUS).toString();
        long modelId = (long) param.get(MODEL_ID);
        long entityId = (long) param.get(ENTITY_ID);
        long scenarioId = (long) param.get(SCENARIO_ID);
        long yearId = (long) param.get(YEAR_ID);
        long periodId = (long) param.get(PERIOD_ID);
        long currencyId = (long) param.get(CURRENCY_ID);
        long schemeId = (long) param.get(SCHEME_ID);
        Map<String, Long> templateReports = (Map<String, Long>) param.get("TemplateReports");//key 模板ID

        List<String> failCtNumberList = new ArrayList<>(16);
        // Model number and the scene, year, period and currency members are loaded once and reused
        // by the check context, the verifications and the log text.
        String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);
        DynamicObject scenarioDy = BusinessDataServiceHelper.loadSingle(scenarioId, "bcm_scenemembertree");
        DynamicObject yearDy = BusinessDataServiceHelper.loadSingle(yearId, "bcm_fymembertree");
        DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(periodId, "bcm_periodmembertree");
        DynamicObject currencyDy = BusinessDataServiceHelper.loadSingle(currencyId, "bcm_currencymembertree");
        // True when the requested currency member's number is EC or DC; passed on to the check
        // status lookup.
        boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyDy.getString("number"))
                || CurrencyEnum.DC.number.equals(currencyDy.getString("number"));

        // The entity's actual currency for this year and period replaces the requested currency
        // when looking up and creating records and when reading check status.
        DynamicObject trueCurrency = OrgCurrencyServiceHelper.getCurrencyDynById(entityId, yearDy.getLong("id"),
                periodDy.getLong("id"));
        QFilter qFilter1 = new QFilter("model", "=", modelId);
        qFilter1.and("id", "=", entityId);
        DynamicObject currentEntity = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,name,parent.id,parent.number,level,storagetype,copyfrom", qFilter1.toArray());
        // 复制组织取原始组织
        long entity = currentEntity.getLong("copyfrom");
        // A copyfrom of zero means the entity is not a copy and its own id is used; e.g. copyfrom
        // 0 with entityId 77 gives orgId 77, while copyfrom 55 gives 55.
        long orgId = entity == 0 ? entityId : entity;
        // 返回结果
        Map<String, Object> result = new HashMap<>(3);
        // successId and failId are returned; failId holds record ids for existing records and
        // template ids for templates without one.
        List<String> messages = new ArrayList<>(templateReports.size());
        List<Long> successId = new ArrayList<>(templateReports.size());
        List<Long> failId = new ArrayList<>(templateReports.size());
        // reportStatus ends as the last status chosen in the loops and is the status written to
        // every id in successId.
        ReportStatusEnum reportStatus = null;
        Map<String, Pair<Integer, Integer>> statusMap = new HashMap<>();

        // reportList and templateList grow together, so index i of each refers to the same
        // existing record.
        List<Long> reportList = new ArrayList<>(templateReports.size());
        List<Long> templateList = new ArrayList<>(templateReports.size());
        List<Long> notSaveTemplateList = new ArrayList<>(templateReports.size());
        List<Long> templateIdList = templateReports.keySet().stream().map(x -> LongUtil.toLong(x)).collect(Collectors.toList());
        // key 模板ID  value 报表ID
        Map<Long, Long> existReport = QueryReportRecordByDim(modelId, scenarioId, yearId, periodId,
                trueCurrency.getLong("id"), orgId, templateIdList);

        // Splits the requested templates into those with an existing record and those without one.
        for (Map.Entry<String, Long> temp : templateReports.entrySet()) {
            if (!existReport.containsKey(LongUtil.toLong(temp.getKey()))) {
                notSaveTemplateList.add(LongUtil.toLong(temp.getKey()));
            } else {
                reportList.add(existReport.get(LongUtil.toLong(temp.getKey())));
                templateList.add(LongUtil.toLong(temp.getKey()));
            }
        }
        // When the data period is closed or not yet open, every template fails with one shared
        // message and no check, update or log runs.
        if (!PeriodSettingHelper.checkPeriodStatus(modelId, currentEntity.getString("number"), scenarioId, yearId, periodId, "datastatus")) {
            messages.add(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ReportRecordUtil_4", "fi-bcm-formplugin"));
            failId.addAll(notSaveTemplateList);
            failId.addAll(templateList);
        } else {
            QFilter filter1 = new QFilter("id", "in", reportList);
            // Loads only the existing records, with the fields getSelector lists.
            DynamicObjectCollection templates = QueryServiceHelper.query("bcm_reportentity", getSelector(), new QFilter[]{filter1});

            //报表编制完成，获取校验表状态
            if (ReportStatusEnum.getStatusEnumBy(srcItemKey) == ReportStatusEnum.COMPLETE) {
                // For a completion, the requested templates' numbers are fetched and a check
                // context is built from the dimension numbers; the original entity id is passed
                // separately as originalOrgId.
                QFilter filter2 = new QFilter("model", "=", modelId);
                filter2.and(new QFilter("id", "in", templateIdList));
                DynamicObjectCollection temps = QueryServiceHelper.query("bcm_templateentity", "id,number", new QFilter[]{filter2});
                ICalContext ctx = new CalContext(modelNumber, currentEntity.getString("number"), yearDy.getString("number"), periodDy.getString("number"),
                        scenarioDy.getString("number"), currencyDy.getString("number"));
                ctx.setProperty("originalOrgId", entityId);
                ctx.setProperty("reporttype", CHKReportType.NORMALREPORT.getSign());
                // This counts the existing report rows, not the template rows. A single existing
                // report triggers a single-template check on that report's template. Otherwise one
                // batch check runs over all the template numbers.
                if (templates.size() == 1) {
                    String tempNumber = templates.get(0).getString("template.number");
                    ctx.setProperty("temp", tempNumber);
                    ChkCheckServiceHelper.check(ctx);
                } else {
                    String templateNumbers = temps.stream().map(r -> r.getString("number")).collect(Collectors.joining(","));
                    ctx.setProperty("batchChkTmp", templateNumbers);
                    ctx.setProperty("selecttemplatelist", templates);
                    ctx.setProperty("clickCheck", false);
                    ChkCheckServiceHelper.check(ctx, true);
                }
                // Check statuses are then read for the single org and its actual currency within
                // the scheme, as the map the per-template lookups below consult.
                Set<Long> orgIds = new HashSet<>(10);
                orgIds.add(orgId);
                Map<Long, Long> orgCurr = new HashMap<>();
                orgCurr.put(orgId, trueCurrency.getLong("id"));
                statusMap = ChkCheckStatusHelper.getChkStatusMap(modelId, orgIds, yearId, scenarioId, periodId, orgCurr, schemeId);
            }

            // Each existing record is verified against its current status; a non-empty message
            // fails it and records its template number, which turns its log entry below into a
            // failure entry.
            for (DynamicObject template : templates) {
                String status = template.getString("reportstatus");
                String message = null;
                Map<String, Object> temp = ReportServiceHelper.getMap(template);
                Long reportId = template.getLong("id");
                switch (ReportStatusEnum.getStatusEnumBy(srcItemKey)) {
                    case COMPLETE: {
                        // A failed check result blocks completion with its own message; otherwise
                        // the completion verification decides.
                        Pair<Integer, Integer> checkresult = ChkCheckStatusHelper.getStatus(String.valueOf(schemeId),
                                String.valueOf(orgId), template.getLong("template.id"), String.valueOf(trueCurrency.getLong("id")), statusMap, isEcCurrency);
                        if (checkresult.p1 == CheckResultenum.FAIL.getIndex()) {
                            message = String.format(ResManager.loadKDString(" %s:校验检查不通过，不能执行编制完成操作。",
                                    "ReportRecordUtil_5", "fi-bcm-formplugin"), template.getString("template.name"));
                        } else {
                            message = ReportServiceHelper.verifyCompeteStatus(temp, status, modelId, modelNumber, scenarioDy, yearDy, periodDy, true, null);
                        }
                        reportStatus = ReportStatusEnum.COMPLETE;
                        break;
                    }
                    // WEAVING and UNWEAVE both cancel completion, and both set the target status
                    // to WEAVING.
                    case WEAVING:
                    case UNWEAVE:
                        message = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, modelNumber, scenarioDy, yearDy, periodDy, currencyDy, true, null);
                        reportStatus = ReportStatusEnum.WEAVING;
                        break;
                    case COMMIT:
                        message = ReportServiceHelper.verifySubmitStatus(temp, status, modelId, modelNumber, scenarioDy, yearDy, periodDy, currencyDy, null, true, null);
                        reportStatus = ReportStatusEnum.COMMIT;
                        break;
                    case BACK:
                        message = ReportServiceHelper.verifyBackStatus(temp, status, modelId, modelNumber, scenarioDy, yearDy, periodDy, currencyDy, true, null);
                        reportStatus = ReportStatusEnum.BACK;
                        break;
                    default:
                        break;
                }
                // An empty message means the verification passed.
                if (!StringUtil.isEmptyString(message)) {
                    messages.add(message);
                    failId.add(reportId);
                    failCtNumberList.add(template.getString("template.number"));
                } else {
                    successId.add(reportId);
                }
            }
            // 编制记录不存在的，如果是编制完成操作，创建一条已编制记录
            try (TXHandle tx = TX.required()) {
                // Creation of missing records and the status update run in one required
                // transaction; any failure marks it for rollback and is rethrown as a business
                // exception carrying only its message.
                try {
                    for (Long templateId : notSaveTemplateList) {
                        List<Long> templateIds = new ArrayList<>();
                        templateIds.add(templateId);
                        QFilter qFilter = new QFilter("model", "=", modelId);
                        qFilter.and("id", "=", templateId);
                        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "id,number,name", qFilter.toArray());
                        // For a completion, a template whose check failed is reported by its
                        // template id; otherwise a record is created in WEAVING and its id joins
                        // successId, so the shared update below moves it to COMPLETE along with
                        // the rest.
                        if (ReportStatusEnum.getStatusEnumBy(srcItemKey) == ReportStatusEnum.COMPLETE) {
                            Pair<Integer, Integer> checkresult = ChkCheckStatusHelper.getStatus(String.valueOf(schemeId),
                                    String.valueOf(orgId), templateId, String.valueOf(trueCurrency.getLong("id")), statusMap, isEcCurrency);
                            if (checkresult.p1 == CheckResultenum.FAIL.getIndex()) {
                                messages.add(String.format(ResManager.loadKDString(" %s:校验检查不通过，不能执行编制完成操作。",
                                        "ReportRecordUtil_5", "fi-bcm-formplugin"), template.getString("name")));
                                failId.add(templateId);
                                continue;
                            }
                            List<Long> savereports = batchSaveNewReportRecords(templateIds, modelId, trueCurrency.get("id"), orgId, scenarioDy.get("id"),
                                    yearId, periodId, ReportStatusEnum.WEAVING, false);
                            successId.add(savereports.get(0));
                            reportStatus = ReportStatusEnum.COMPLETE;
                            messages.add(String.format(ResManager.loadKDString("%s:报表未编制，已自动生成报表并执行对应操作。",
                                    "ReportRecordUtil_6", "fi-bcm-formplugin"), template.get("name")));
                            continue;
                        }
                        // For other operations no record is created: verification runs as if the
                        // report were unweaved, a failure is reported by template id, and a pass
                        // adds nothing to successId.
                        String message = null;
                        String status = ReportStatusEnum.UNWEAVE.status();
                        Map<String, Object> temp = new HashMap<>(1);
                        temp.put("template.name", template.getString("name"));
                        switch (ReportStatusEnum.getStatusEnumBy(srcItemKey)) {
                            case WEAVING:
                            case UNWEAVE:
                                message = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, modelNumber, scenarioDy, yearDy, periodDy, currencyDy, true, null);
                                reportStatus = ReportStatusEnum.WEAVING;
                                break;
                            case COMMIT:
                                message = ReportServiceHelper.verifySubmitStatus(temp, status, modelId, modelNumber, scenarioDy, yearDy, periodDy, currencyDy, null, true, null);
                                reportStatus = ReportStatusEnum.COMMIT;
                                break;
                            case BACK:
                                message = ReportServiceHelper.verifyBackStatus(temp, status, modelId, modelNumber, scenarioDy, yearDy, periodDy, currencyDy, true, null);
                                reportStatus = ReportStatusEnum.BACK;
                                break;
                            default:
                                break;
                        }
                        if (!StringUtil.isEmptyString(message)) {
                            messages.add(message);
                            failId.add(templateId);
                            failCtNumberList.add(template.getString("number"));
                        }
                    }
                    // All success ids get the new status in one call; then bare records holding
                    // only each id are passed to synchronizeTaskStatus.
                    if (!successId.isEmpty()) {
                        ReportServiceHelper.updateReportStatus(reportStatus, successId.toArray());
                        DynamicObject[] successRec = new DynamicObject[successId.size()];
                        for (int i = 0; i < successId.size(); i++) {
                            DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
                            report.set("id", successId.get(i));
                            successRec[i] = report;
                        }
                        MyTaskStatusHelper.synchronizeTaskStatus(successRec, false);
                    }
                } catch (Throwable e) {
                    // Any error, including one from record creation or the update, rolls back the
                    // whole transaction.
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
            // Logs use bcm_report_list as the entity number and are written only for existing
            // records; each is a success or failure entry depending on whether its template number
            // is in failCtNumberList.
            String entityNumber = "bcm_report_list";
            String yearNum = yearDy.getString("number");
            String periodNum = periodDy.getString("number");
            for (DynamicObject template : templates) {
                Object org = template.getString("entity.name");
                Object number = template.getString("template.number");
                Object name = template.getString("template.name");
                switch (ReportStatusEnum.getStatusEnumBy(srcItemKey)) {
                    case COMPLETE:
                        if (!failCtNumberList.contains(number)) {
                            writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,编制完成成功", "ReportListPlugin_55",
                                    "fi-bcm-formplugin"), yearNum, periodNum, org, number, name), modelId, entityNumber);
                        } else {
                            writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin"), String.format(ResManager.loadKDString(
                                    "%1$s %2$s %3$s %4$s %5$s,编制完成失败", "ReportListPlugin_56", "fi-bcm-formplugin"), yearNum, periodNum, org, number, name), modelId, entityNumber);
                        }
                        break;
                    case WEAVING:
                    case UNWEAVE:
                        if (!failCtNumberList.contains(number)) {
                            writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin"), String.format(ResManager.loadKDString(
                                    "%1$s %2$s %3$s %4$s %5$s,取消编制完成成功", "ReportListPlugin_53", "fi-bcm-formplugin"), yearNum, periodNum, org, number, name), modelId, entityNumber);
                        } else {
                            writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,取消编制完成失败", "ReportListPlugin_54", "fi-bcm-formplugin"),
                                    yearNum, periodNum, org, number, name), modelId, entityNumber);
                        }
                        break;
                    case COMMIT:
                        if (!failCtNumberList.contains(number)) {
                            writeLog(ResManager.loadKDString("上报", "ReportRecordUtil_7", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,上报成功", "ReportRecordUtil_11", "fi-bcm-formplugin"),
                                    yearNum, periodNum, org, number, name), modelId, entityNumber);
                        } else {
                            writeLog(ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,上报失败", "ReportRecordUtil_8", "fi-bcm-formplugin"),
                                    yearNum, periodNum, org, number, name), modelId, entityNumber);
                        }
                        break;
                    case BACK:
                        if (!failCtNumberList.contains(number)) {
                            // The back messages have three placeholders, so only year, period and
                            // organization appear; String.format ignores the extra arguments.
                            writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,打回成功", "ReportListPlugin_45", "fi-bcm-formplugin"),
                                    yearNum, periodNum, org, number, name), modelId, entityNumber);
                        } else {
                            writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,打回失败", "ReportListPlugin_46", "fi-bcm-formplugin"),
                                    yearNum, periodNum, org, number, name), modelId, entityNumber);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // The result holds both id lists, the messages and a summary whose total is the number of
        // requested templates.
        result.put("success", successId);
        result.put("fail", failId);
        result.put("message", messages);
        result.put("totalMessage", String.format(ResManager.loadKDString("共%1$s条数据，其中成功%2$s条，失败%3$s条", "ReportRecordUtil_9", "fi-bcm-formplugin"),
                templateReports.size(), successId.size(), failId.size()));
        return result;
    }

    /**
     * Maps template id to record id for the given dimensions and templates; when one template has
     * several records, the first one read is kept.
     */
    private static Map<Long, Long> QueryReportRecordByDim(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                                          Long currencyId, Long entityId, List<Long> tempIds) {
        QFBuilder qfByDim = new QFBuilder();
        qfByDim.add("model_id", "=", modelId);
        qfByDim.add("scene_id", "=", scenarioId);
        qfByDim.add("fyear_id", "=", yearId);
        qfByDim.add("period_id", "=", periodId);
        qfByDim.add("currency_id", "=", currencyId);
        qfByDim.add("entity_id", "=", entityId);
        qfByDim.add("template_id", "in", tempIds);
        DynamicObjectCollection result = QueryServiceHelper.query("bcm_reportentity", "id,template_id",
                qfByDim.toArray());
        // The merge function keeps v1, so duplicate template ids do not throw.
        return result.stream().collect(Collectors.toMap(x -> x.getLong("template_id"), x -> x.getLong("id"), (v1, v2) -> v1));
    }

    /**
     * Fields loaded for existing records, read by the check step, ReportServiceHelper.getMap, the
     * verifications and the log messages.
     */
    private static String getSelector() {
        return "id,template.id,template.number,template.name,model.number,model.id,reportstatus,entity.id,entity.name,entity.number,entity.isleaf,entity.copyfrom,entity,template";
    }

    /**
     * Builds the log entry through OperationLogUtil, tags it with the web client type and a
     * localized client name, and adds it through the log service.
     */
    public static void writeLog(String opName, String opDescription, Long modelId, String entityNumber) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, modelId, entityNumber);
        logInfo.setClientType("web");
        logInfo.setClientName(ResManager.loadKDString("EPM客户端", "ReportRecordUtil_10", "fi-bcm-formplugin"));
        logService.addLog(logInfo);
    }

    /**
     * Reads a flat view of the given cycle-table reports, without entry rows, with status and
     * dimension fields only.
     */
    public static DynamicObjectCollection queryCycleTableReport(List<Object> successIds) {
        String selectFields = "id,model,cycletabstatus,fyear,period,scene,currency,currency.number,entity,cycletable.id";
        QFilter filter = new QFilter("id", "in", successIds);
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_cycletablereport", selectFields, new QFilter[]{filter});
        return reports;
    }


    public static Set<Long> getCommitCycleTableByReport(DynamicObject reportDyn, Set<Long> cycleIds) {
        // Reference fields are read as ids and the currency by number, as the overload below
        // expects.
        long modelId = reportDyn.getLong("model");
        long year = reportDyn.getLong("fyear");
        long period = reportDyn.getLong("period");
        long scene = reportDyn.getLong("scene");
        long entity = reportDyn.getLong("entity");
        String currencyNumber = reportDyn.getString("currency.number");
        return getCommitCycleTableByReport(modelId, scene, year, period, entity, currencyNumber, cycleIds);

    }

    /**
     * Returns which of the given cycle tables already have a committed record for this model,
     * scene, year, period and entity; tables without one are left out of the set.
     */
    public static Set<Long> getCommitCycleTableByReport(long modelId, long scene, long year, long period, long entity, String currencyNumber, Set<Long> cycleIds) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("fyear", "=", year);
        qFilter.and("period", "=", period);
        qFilter.and("scene", "=", scene);
        // Currency is matched by member number rather than id.
        qFilter.and("currency.number", "=", currencyNumber);
        qFilter.and("entity", "=", entity);
        qFilter.and("cycletabstatus", "=", ReportStatusEnum.COMMIT.status());
        qFilter.and("cycletable", "in", cycleIds);
        DynamicObjectCollection allReport = QueryServiceHelper.query("bcm_cycletablereport", "id,entity.id,cycletable.id", qFilter.toArray());
        return allReport.stream().map(dy -> dy.getLong("cycletable.id")).collect(Collectors.toSet());
    }
}
