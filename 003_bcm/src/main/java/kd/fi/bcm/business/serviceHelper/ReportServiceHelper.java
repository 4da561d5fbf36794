/*
 * Keeps the single-report records (bcm_reportentity) of a consolidation model in step with the
 * report workflow: it creates and updates their status, records descriptions, and runs the checks
 * that come before each step. A caller usually calls a verify method first, which returns null
 * when the step is allowed and a localized message when it is not, and then calls
 * saveReportRecords or updateReportStatus to write the new status. When a commit is written and
 * the model's CM024 parameter is on, synEcCommitStatus goes through the committed orgs one at a
 * time. For each org whose required template groups are all committed, it runs a merge-control
 * commit. Several checks read per-thread values from ThreadCache that a caller may have filled in
 * advance ("ReportServiceHelper.verifySubmitStatusAboutLedger", "ReportListPlugin.checkIsExcute").
 * When no value is there, they query the database themselves.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.task.TaskUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.config.ProcessSelectionEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * 单报表 提交 暂存 查询相关帮助类
 **/
public class ReportServiceHelper {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportServiceHelper.class);
    /**
     * Field key used by filterVersionTemplateTree to group template rows by template number.
     */
    private static final String NUMBER = "number";

    /**
     * Keys of the dimension map passed to checkUpChkForCt; the model, year, period, scenario and
     * currency values under these keys build its calculation contexts.
     */
    public static final String model = "model";
    public static final String year = "year";
    public static final String period = "period";
    public static final String scenario = "scenario";
    public static final String entity = "entity";
    public static final String currency = "currency";
    public static final String version = "version";
    public static final String cslScheme = "cslscheme";

    /**
     * 更新状态
     *
     * @param status
     * @param pks
     * @return
     */
    public static List<String> updateReportStatus(ReportStatusEnum status, Object[] pks) {
        // Loads every field that one of the status branches below writes, plus the dimension
        // fields that synEcCommitStatus later reads through their "_id" forms (model_id, fyear_id,
        // period_id, scene_id, entity_id).
        String selectFields = "id,template,model,reportstatus, completer,completetime, commitor,committime,firstcommittime,committimes, sendbacker,sendbacktime,sendbacktimes,reporttype,fyear,period,scene,currency,currency.number,entity";

        QFilter filter = new QFilter("id", "in", pks);
        // Loaded as editable objects so they can be saved back below; pks that match no record
        // just leave no object in the array.
        DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_reportentity", selectFields, new QFilter[] { filter });
        // One user id is used for every record; each branch takes its own new Date() for the time
        // stamp.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        for (DynamicObject reportObject : reports) {
            // COMPLETE sets the completer; WEAVING clears the completer so a reopened report no
            // longer shows completion; COMMIT sets the commitor and adds to the commit count; BACK
            // sets the sendbacker, adds to the sendback count and clears completion. Any other
            // status only changes reportstatus.
            if (ReportStatusEnum.COMPLETE == status) {
                reportObject.set("completer", userId);
                reportObject.set("completetime", new Date());
            } else if (ReportStatusEnum.WEAVING == status) {
                reportObject.set("completer", null);
                reportObject.set("completetime", null);
            } else if (ReportStatusEnum.COMMIT == status) {
                reportObject.set("commitor", userId);
                reportObject.set("committime", new Date());
                // 首次提交时记录首次提交时间
                if (reportObject.get("firstcommittime") == null) {
                    reportObject.set("firstcommittime", new Date());
                }
                //提交一次，提交次数＋1
                reportObject.set("committimes", reportObject.getInt("committimes") + 1);
            } else if (ReportStatusEnum.BACK == status) {
                reportObject.set("sendbacker", userId);
                reportObject.set("sendbacktime", new Date());
                reportObject.set("sendbacktimes", reportObject.getInt("sendbacktimes") + 1);
                //设置完成人未空
                reportObject.set("completer", null);
                //设置完成时间未空
                reportObject.set("completetime", null);
            }
            // The status code is written for every record, whatever branch ran above.
            reportObject.set("reportstatus", status.status());
        }

        // 如果reports 为空数组则直接返回
        if (reports.length == 0) {
            return Lists.newArrayList();
        }
        // All loaded records are saved in one batch, using the type of the first record.
        BusinessDataServiceHelper.save(reports[0].getDynamicObjectType(), reports); //$NON-NLS-1$

        // The linked commit runs only for COMMIT and only if CM024 is on for the model of the
        // first record. Its error messages become the return value; every other path returns an
        // empty list.
        if (ReportStatusEnum.COMMIT == status && ConfigServiceHelper.getBoolParam(reports[0].getLong("model_id"), "CM024")) {
            return synEcCommitStatus(reports);
        }
        return Lists.newArrayList();
    }

    /**
     * the report query
     *
     * @param successIds
     * @return
     */
    public static DynamicObjectCollection queryReport(List<Object> successIds) {
        // Read-only rows that also carry template.group and template.number;
        // getCommitTemplateByReport(DynamicObject) can read these rows because they use the plain
        // field names.
        String selectFields = "id,template,model,reportstatus,fyear,period,scene,currency,currency.number,entity,template.group,template.number";

        QFilter filter = new QFilter("id", "in", successIds);
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", selectFields, new QFilter[] { filter });
        return reports;
    }

    /**
     * Takes the dimension ids and currency number from one report row and delegates to the
     * overload below.
     */
    public static Set<Long> getCommitTemplateByReport(DynamicObject reportDyn) {
        long modelId = reportDyn.getLong("model");
        long year = reportDyn.getLong("fyear");
        long period = reportDyn.getLong("period");
        long scene = reportDyn.getLong("scene");
        long entity = reportDyn.getLong("entity");
        String currencyNumber = reportDyn.getString("currency.number");
        return getCommitTemplateByReport(modelId, scene, year, period, entity, currencyNumber);
    }

    /**
     * Returns the template group ids, not the template ids, of the reports in COMMIT status for
     * one model/scene/year/period/org slice. Currency is matched by number, not by id.
     */
    public static Set<Long> getCommitTemplateByReport(long modelId, long scene, long year, long period, long entity, String currencyNumber) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("fyear", "=", year);
        qFilter.and("period", "=", period);
        qFilter.and("scene", "=", scene);
        qFilter.and("currency.number", "=", currencyNumber);
        qFilter.and("entity", "=", entity);
        qFilter.and("reportstatus", "=", ReportStatusEnum.COMMIT.status());
        DynamicObjectCollection allReport = QueryServiceHelper.query("bcm_reportentity", "template,template.group", qFilter.toArray());
        // Collecting into a set collapses duplicates, so two committed templates of the same group
        // count as one group. synEcCommitStatus compares this set against the group set from
        // getOrgAllTemp.
        return allReport.stream().map(dy -> dy.getLong("template.group")).collect(Collectors.toSet());
    }

    /**
     * 联动控制汇报表提交
     *
     * @param reports
     */
    private static List<String> synEcCommitStatus(DynamicObject[] reports) {
        // Each org that cannot be committed adds one or more localized messages;
        // updateReportStatus passes the list back to its caller.
        List<String> errorList = new ArrayList<>(10);
        //按组织分类
        Map<Long, List<DynamicObject>> orgToReportMap = Arrays.stream(reports).collect(Collectors.groupingBy(dy -> dy.getLong("entity_id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : orgToReportMap.entrySet()) {
            Long orgId = entry.getKey();
            // The org is loaded for its number and its own currency. The committed-template query
            // below uses the org's currency number, not the currency on the report.
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bcm_entitymembertree", "id,number,currency,model");
            List<DynamicObject> orgReportList = entry.getValue();
            if (orgReportList.size() > 0) {
                //验证所有的单报表是否全部提交
                long modelId = orgReportList.get(0).getLong("model_id");
                long year = orgReportList.get(0).getLong("fyear_id");
                long period = orgReportList.get(0).getLong("period_id");
                long scene = orgReportList.get(0).getLong("scene_id");
                long entity = orgReportList.get(0).getLong("entity_id");
                //币种编码
                String currencyNumber = org.getString("currency.number");
                // Committed groups (in the org's currency) are compared with all groups the org
                // must compile. If required is {10, 11} and committed is {10, 11, 12}, containsAll
                // is true and the commit goes ahead. If committed is only {10}, the org gets the
                // ReportServiceHelper_4 message. An empty required set also passes.
                Set<Long> commitAllTemp = getCommitTemplateByReport(modelId, scene, year, period, entity, currencyNumber);

                Set<Long> allTemplates = getOrgAllTemp(modelId, entity, year, period);
                if (commitAllTemp.containsAll(allTemplates)) {
                    //全部提交后，执行联动汇报表提交
                    String modelNumber = MemberReader.findModelNumberById(modelId);
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, orgId);
                    String orgNumber = orgNode.getNumber();
                    String sceneNumber = MemberReader.findScenaMemberById(modelNumber, scene).getNumber();
                    String yearNumber = MemberReader.findFyMemberById(modelNumber, year).getNumber();
                    String periodNumber = MemberReader.findPeriodMemberById(modelNumber, period).getNumber();
                    FixedItem fixedItem = FixedItem
                            .newOne(SimpleItem.newOne(modelId, modelNumber), SimpleItem.newOne(scene, sceneNumber), SimpleItem.newOne(year, yearNumber),
                                    SimpleItem.newOne(period, periodNumber));
                    // A single-element org list limits the stage operation to this org.
                    List<SimpleItem> orgList = Collections.singletonList(SimpleItem.newOne(orgId, orgNumber));
                    fixedItem.setOrgList(orgList);
                    MergeControlService mergeControlService = MergeControlService.getInstance();
                    // If the org's calculation status is not successful, a non-leaf (merge) node
                    // gets an error and is skipped. A leaf node runs the default calculation first
                    // and then goes on to the commit.
                    McStatus mcStatus = McStatus.getMcStatus(modelId, entity, scene, year, period);
                    if (!mcStatus.getCalculate().isSuccess()) {
                        if (!orgNode.isLeaf()) {
                            errorList.add(String.format(ResManager.loadKDString("合并节点 %s 智能合并后才可以流程提交。",
                                            "ReportServiceHelper_2", "fi-bcm-business",
                                            new Object[0]),
                                    orgNode.getNumber()));
                            continue;
                        }
                        MergeCondition mergeCondition = mergeControlService.getDefaultCalculateCondition();
                        // The calculation runs synchronously, so it has finished before stageOp is
                        // called below.
                        mergeControlService.syncExecuteCalculate(fixedItem, mergeCondition);
                    }
                    // The stage operation conditions: commit operation type, a fixed localized
                    // opinion, "includeson" set to "1", the "isEc" flag set to "EC", and org
                    // effect ignored.
                    Map<String, Object> stageConditionMap = new HashMap<>(16);
                    stageConditionMap.put("stepid", null);
                    stageConditionMap.put("opinion", ResManager.loadKDString("报表上报联动提交", "ReportServiceHelper_3", "fi-bcm-business", new Object[0]));
                    stageConditionMap.put("includeson", "1");
                    stageConditionMap.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
                    stageConditionMap.put("isEc", "EC");
                    stageConditionMap.put("isIgnoreOrgEffect", true);
                    // A failed stage operation appends all its messages; a success adds nothing.
                    // The continue skips the "not all templates committed" message below.
                    ResultBox resultBox = mergeControlService.stageOp(fixedItem, stageConditionMap);
                    if (!resultBox.isSuccess()) {
                        List<MessageInfo> messageList = resultBox.getMessageList();
                        List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
                        errorList.addAll(msgs);
                    }
                    continue;
                }
                errorList.add(String.format(ResManager.loadKDString("组织 %s 存在已分配编制类模板未上报，无法自动提交流程。", "ReportServiceHelper_4",
                        "fi-bcm-business", new Object[0]), org.getString("number")));
            }
        }

        return errorList;
    }

    /**
     * 当前组织下的所有需要编制的模版
     *
     * @param modelid
     * @param orgid
     * @param yearId
     * @param periodId
     * @return
     */
    public static Set<Long> getOrgAllTemp(Long modelid, Long orgid, Long yearId, Long periodId) {
        // Candidate templates: this model, status "1", usage "1", and a template type in the list
        // from TemplateTypeEnum.getCommonTemplateType().
        QFilter filter = new QFilter("model", "=", modelid);
        filter.and("status", "=", "1");
        filter.and("usage", "=", "1");
        //编制类模板
        filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        QFilter qf = new QFilter("model", "=", modelid);
        qf.and("number", "=", "CM024");
        // If the model's CM024 setting row has ignoredimensionlesreport on, only templates with
        // issavebydim = "1" are required, so the org does not have to submit the others.
        DynamicObject config = QueryServiceHelper.queryOne("bcm_configsetting_cm024", "ignoredimensionlesreport", qf.toArray());
        if (config.getBoolean("ignoredimensionlesreport")) {
            filter.and("issavebydim", "=", "1");
        }
        // Map from template id to cached template row; it is used later to turn a template id into
        // its group id.
        Map<Object, DynamicObject> templates = BusinessDataServiceHelper
                .loadFromCache("bcm_templateentity", "id, number, group,versionnumber", filter.toArray());
        Collection<DynamicObject> values = templates.values();
        Set<Long> ids = new HashSet<>(16);
        values.forEach(t -> ids.add(t.getLong("id")));
        // 执行过滤版本
        Map<Long, Long> right2Vers = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(modelid, yearId, periodId, ids);

        Set<Long> dotemplate = new HashSet<>(10);
        // The distribution lookup is restricted to this one org. A template is counted only if it
        // is distributed to the org and has a valid version; the result holds group ids, the same
        // kind getCommitTemplateByReport returns.
        Map<Long, Set<Long>> result = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelid, ids, Collections.singleton(orgid));
        for (Map.Entry<Long, Set<Long>> tempallorgs : result.entrySet()) {
            if (tempallorgs.getValue().contains(orgid) && right2Vers.get(tempallorgs.getKey()) != null) {
                dotemplate.add(templates.get(tempallorgs.getKey()).getLong("group"));
            }
        }
        return dotemplate;
    }

    /**
     * filter the template by version of max
     *
     * @param templateColls
     */
    public static void filterVersionTemplateTree(Collection<DynamicObject> templateColls) {

        // Ids of the templates to keep, one per template number.
        Set<Long> passes = new HashSet<>();
        //分组
        Map<String, List<DynamicObject>> templateGroups = templateColls.stream().collect(Collectors.groupingBy(e -> e.getString(NUMBER)));
        templateGroups.forEach((number, tmpList) -> {

            // A number with only one row is kept without sorting.
            if (tmpList.size() == 1) {
                passes.add(tmpList.get(0).getLong("id"));
                return;
            }

            //版本排序
            tmpList.sort((o1, o2) -> -1 * o1.getBigDecimal("versionnumber").compareTo(o2.getBigDecimal("versionnumber")));
            passes.add(tmpList.get(0).getLong("id"));
        });


        //过滤大的版本数据
        templateColls.removeIf(t -> !passes.contains(t.getLong("id")));
    }

    /**
     * If baseCurrPk is found in bd_currency, the model's currency member is matched by that
     * currency's number. If it is not found, baseCurrPk is used directly as the currency member
     * id. Both cases are limited to the given model.
     */
    public static DynamicObject loadCurrencyMemberByDBCurrency(Object baseCurrPk, Object modelPK) {
        DynamicObject currency = queryDynamic("bd_currency", baseCurrPk);
        QFilter currentFilter = null;
        if (currency == null) {
            currentFilter = new QFilter("id", "=", LongUtil.toLong(baseCurrPk));
        } else {
            currentFilter = new QFilter("number", "=", (currency.getString("number")));

        }
        return QueryServiceHelper
                .queryOne("bcm_currencymembertree", "id,name,number",
                        new QFilter[] { currentFilter, new QFilter("model.id", "=", LongUtil.toLong(modelPK)) });
    }

    /**
     * Same lookup as the overload above, but returns the fields the caller names.
     */
    public static DynamicObject loadCurrencyMemberByDBCurrency(Object baseCurrPk, Object modelPK, String selectFields) {
        DynamicObject currency = queryDynamic("bd_currency", baseCurrPk);
        QFilter currentFilter = null;
        if (currency == null) {
            currentFilter = new QFilter("id", "=", LongUtil.toLong(baseCurrPk));
        } else {
            currentFilter = new QFilter("number", "=", (currency.getString("number")));
        }
        return QueryServiceHelper.queryOne("bcm_currencymembertree", selectFields,
                new QFilter[] { currentFilter, new QFilter("model.id", "=", LongUtil.toLong(modelPK)) });
    }

    /**
     * Single-row lookup by id with id, name and number; the callers above treat a null result as
     * "not a bd_currency record".
     */
    private static DynamicObject queryDynamic(String entityNum, Object pk) {
        return QueryServiceHelper.queryOne(entityNum, "id,name,number",
                new QFilter[] { new QFilter("id", "=", LongUtil.toLong(pk)) });
    }

    /**
     * 按组织，币种，场景，年，期间，模板生成报表记录
     *
     * @param sceneId
     * @param yearId
     * @param periodId
     * @param status
     */
    public static void saveReportRecords(List<Object> templateIds, Object modelId, Object currencyId, Object entityId, Object sceneId, Object yearId,
            Object periodId, ReportStatusEnum status, boolean isCsl) {
        // 按组织币种检查，已经存在的更新状态，不存在的新增
        QFilter filter = new QFilter("model", "=", modelId);
        // Matches existing records for the exact slice: model, currency, org, scene, year, period,
        // and any of the given templates.
        filter.and("currency", "=", currencyId);
        filter.and("entity", "=", entityId);
        filter.and("scene", "=", sceneId);
        filter.and("fyear", "=", yearId);
        filter.and("period", "=", periodId);
        filter.and("template", "in", templateIds);
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id,reportstatus,template.id",
                new QFilter[] { filter });
        // existIds collects the template ids that already have a record, and rptexistIds the ids
        // of those records. The nested loop compares every requested template with every returned
        // row.
        List<Object> existIds = new ArrayList<>();
        List<Object> rptexistIds = new ArrayList<>();
        templateIds.forEach(e -> reports.forEach(r -> {
            if (e.equals(r.get("template.id"))) {

                rptexistIds.add(r.get("id"));
                existIds.add(r.get("template.id"));
            }
        }));
        // The caller's templateIds list is changed here and afterwards holds only templates with
        // no record yet. For example, with [A, B, C] and records for A and C, the records of A and
        // C get the new status and only B is created.
        templateIds.removeAll(existIds);

        // Existing records go through updateReportStatus, so a COMMIT here can start the linked
        // commit; its returned messages are not passed on.
        if (!existIds.isEmpty())
            updateReportStatus(status, rptexistIds.toArray());
        // New records are created only for the templates that are left.
        if (!templateIds.isEmpty()) {
            saveNewReportRecords(templateIds, modelId, currencyId, entityId, sceneId, yearId, periodId, status, isCsl);
        }

    }

    /**
     * Finds the templates that still lack a record, without a scene filter and without changing
     * the input list. As a side effect, it adds to makingReports the template id of every matching
     * record in WEAVING status.
     */
    public static List<Object> TestReportIsSave(List<Object> templateIds, Object modelId, Object currencyId, Object entityId, //
            Object yearId, Object periodId, List<Long> makingReports) {
        // 按组织币种检查，返回尚不存在报表记录的模板
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("currency", "=", currencyId);
        filter.and("entity", "=", entityId);
        filter.and("fyear", "=", yearId);
        filter.and("period", "=", periodId);
        filter.and("template", "in", templateIds);
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id,reportstatus,template.id",
                new QFilter[] { filter });
        List<Object> existIds = new ArrayList<>();
        // A template with several matching records, for example one per scene, counts as existing
        // if any record matches, and can be added to makingReports more than once.
        templateIds.forEach(e -> reports.forEach(r -> {
            if (e.equals(r.get("template.id"))) {
                existIds.add(r.get("template.id"));
            }

            if (e.equals(r.get("template.id")) && r.getString("reportstatus").equals(ReportStatusEnum.WEAVING.status())) {
                makingReports.add(r.getLong("template.id"));
            }
        }));
        // Works on a copy, so the caller's templateIds keeps every template it passed in.
        List<Object> templateIdsCopy = new ArrayList<>(templateIds);
        templateIdsCopy.removeAll(existIds);
        return templateIdsCopy;
    }

    /**
     * 保存单报表记录
     *
     * @param templateIds
     * @param modelId
     * @param currencyId
     * @param entityId
     * @param yearId
     * @param periodId
     * @param status
     * @return
     */
    public static List<Long> saveNewReportRecords(List<Object> templateIds, Object modelId, Object currencyId, Object entityId, //
            Object sceneId, Object yearId, Object periodId, ReportStatusEnum status, boolean isCsl) {
        // The returned record ids are in the same order as templateIds.
        List<Long> reportids = new ArrayList<>();
        List<DynamicObject> records = new ArrayList<>(templateIds.size());
        templateIds.forEach(e -> {
            // Each record gets a new global id before saving, so the ids can be collected and
            // returned without reading them back.
            DynamicObject record = ORM.create().newDynamicObject("bcm_reportentity"); //$NON-NLS-1$
            record.set("id", GlobalIdUtil.genGlobalLongId());
            record.set("modifier", RequestContext.get().getUserId());
            record.set("modifytime", TimeServiceHelper.getCurrentSystemTime());
            record.set("template", e);
            record.set("model", modelId);
            record.set("creator", RequestContext.get().getUserId());
            record.set("createtime", TimeServiceHelper.getCurrentSystemTime());
            record.set("scene", sceneId);
            record.set("fyear", yearId);
            record.set("period", periodId);
            record.set("currency", currencyId);
            record.set("entity", entityId);
            // Consolidation callers mark the record with the CSTE report type; otherwise
            // reporttype keeps its default.
            if (isCsl) {
                record.set("reporttype", ReportType.CSTE.index);
            }
            // COMPLETE and WEAVING set or clear the completer as updateReportStatus does. COMMIT
            // and BACK set no commit or sendback fields on a new record.
            if (ReportStatusEnum.COMPLETE == status) {
                record.set("completer", RequestContext.get().getUserId());
                record.set("completetime", new Date());
            } else if (ReportStatusEnum.WEAVING == status) {
                record.set("completer", null);
                record.set("completetime", null);
            }
            record.set("reportstatus", status.status());
            // For a non-financial template, a bcm_nofinancialentity record is created with a new
            // id that is also stored in the report's "nofin" field. It is written on its own,
            // before the report batch below is saved.
            if (TemplateServiceHelper.isNotFinTemplate(e)) {
                long id = GlobalIdUtil.genGlobalLongId();
                record.set("nofin", id);
                saveNewNofinancialRecords(id, modelId, currencyId, entityId, yearId, periodId, e);
            }
            records.add(record);
            reportids.add(record.getLong("id"));
        });

        // All new report records are saved in one batch, using the entity type of the first
        // record.
        BusinessDataServiceHelper.save(records.get(0).getDataEntityType(), records.toArray()); //$NON-NLS-1$
        return reportids;
    }

    /**
     * 创建非财务表
     * @param nofi
     * @param modelId
     * @param currencyId
     * @param entityId
     * @param yearId
     * @param periodId
     * @param tempId
     */
    public static void saveNewNofinancialRecords(Object nofi, Object modelId, Object currencyId, Object entityId, Object yearId, //
            Object periodId, Object tempId) {
        // Writes one non-financial record with BusinessDataWriter. Its id is supplied by the
        // caller so that it matches the report's nofin field; no scene is set on it.
        List<DynamicObject> records = new ArrayList<>();
        DynamicObject record = ORM.create().newDynamicObject("bcm_nofinancialentity"); //$NON-NLS-1$
        record.set("id", nofi);
        record.set("model", modelId);
        record.set("year", yearId);
        record.set("period", periodId);
        record.set("currency", currencyId);
        record.set("entity", entityId);
        record.set("template", tempId);
        records.add(record);
        BusinessDataWriter.save(records.get(0).getDataEntityType(), records.toArray()); //$NON-NLS-1$
    }

    /**
     * A null map does nothing. Otherwise the same "description" value from the map is written to
     * every report pk that loads.
     */
    public static void updateDescription(Object[] pks, Map<String, String> data) {
        if (data == null) {
            return;
        }
        String selectFields = "id,template,description";

        QFilter filter = new QFilter("id", "in", pks);
        DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_reportentity", selectFields, new QFilter[] { filter });

        for (DynamicObject reportObject : reports) {
            reportObject.set("description", data.get("description"));
        }

        // The save is skipped when no pk matched, because the entity type comes from reports[0].
        if (reports.length > 0) {
            BusinessDataServiceHelper.save(reports[0].getDynamicObjectType(), reports); //$NON-NLS-1$
        }
    }


    /**
     * Builds the dimension map for saveDescriptionData from a bcm_reportlistentity row; each value
     * is the field's value read as a string.
     */
    public static Map<String, String> getDataMap(Long reportRecordId) {

        QFilter qFilter = new QFilter("id", "=", reportRecordId);
        String selectFields = "id, model, template, entity, scene, fyear, period, currency, reportstatus, template.number, entity.number";
        DynamicObject rptRecord = QueryServiceHelper.queryOne("bcm_reportlistentity", selectFields, new QFilter[] { qFilter });

        Map<String, String> data = new HashMap<String, String>(8);
        data.put("model", rptRecord.getString("model"));
        data.put("template", rptRecord.getString("template"));
        data.put("entity", rptRecord.getString("entity"));
        data.put("scene", rptRecord.getString("scene"));
        data.put("fyear", rptRecord.getString("fyear"));
        data.put("period", rptRecord.getString("period"));
        data.put("reportstatus", rptRecord.getString("reportstatus"));

        return data;
    }


    /**
     * Submit and commit item keys map to action "1", return and back keys map to action "2", and
     * any other key leaves the action null. One description record is made for each pk; all of
     * them share the dimension values from data.
     */
    public static void saveDescriptionData(Object modelId, Object[] pks, Map<String, String> data, String itemkey) {
        ArrayList<DynamicObject> newDyns = new ArrayList<DynamicObject>(8);
        String excuteaction = null;
        switch (itemkey) {
            case "baritemap_submit":
            case "btn_commit":
                excuteaction = "1";
                break;
            case "baritemap_return":
            case "btn_back":
                excuteaction = "2";
                break;
        }

        // Each record gets the current user as creator and the current time from
        // TimeServiceHelper.now().
        for (Object pk : pks) {
            DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("bcm_rptdescriptionentity");
            newDyn.set("report", pk);
            newDyn.set("model", modelId);
            newDyn.set("excuteaction", excuteaction);
            newDyn.set("creator", RequestContext.get().getUserId());
            newDyn.set("createtime", TimeServiceHelper.now());
            newDyn.set("description", data.get("description"));
            newDyn.set("template", data.get("template"));
            newDyn.set("entity", data.get("entity"));
            newDyn.set("scene", data.get("scene"));
            newDyn.set("fyear", data.get("fyear"));
            newDyn.set("period", data.get("period"));
            newDyn.set("currency", data.get("currency"));
            newDyns.add(newDyn);
        }
        // All description records are saved in one call.
        SaveServiceHelper.save(newDyns.toArray(new DynamicObject[0]));
    }

    /**
     * Returns null when completion is allowed; otherwise returns a localized message naming the
     * template. A false isContinue blocks the step because of the cycle table state. A COMPLETE or
     * COMMIT status is rejected. Any other status then passes the data-collect running check and,
     * after that, the ledger check.
     */
    public static String verifyCompeteStatus(Map template, String status, long modelId, String modelNumber, //
            DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, boolean isContinue, String cycleTableName) {
        if (!isContinue) {//所属套表状态不允许单张表操作
            return String.format(
                    ResManager.loadKDString(" %1$s：模板所属套表 %2$s 状态是编制完成或已上报，不允许通过套表执行编制完成单张表。", "ReportListPlugin_103",
                            "fi-bcm-formplugin", new Object[0]),
                    template.get("template.name"), cycleTableName);
        }
        if (!ReportStatusEnum.COMPLETE.status().equals(status) && !ReportStatusEnum.COMMIT.status().equals(status)) {
            //如果具有取数任务，在编辑状态下判断对应上报主体 取数规则是否处于执行中状态。
            if (checkIsExcute(LongUtil.toLong(template.get("template.id")), modelId, LongUtil.toLong(template.get("entity.id")), scenarioDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"))) {
                return String.format(ResManager.loadKDString("%s报表在公式取数菜单中处于执行中状态，不可执行当前操作。可尝试重置执行状态后重试。",
                                "AbstractMultiReportPlugin_835", "fi-bcm-formplugin",
                                new Object[0]),
                        template.get("template.name"));

            }
            // For these statuses, the ledger check applies only when the CM018 process is set to
            // the report-complete stage.
            if (!verifyStatusAboutLedger(template, status, modelId, scenarioDy, yearDy, periodDy)) {
                return String.format(ResManager.loadKDString("%s:当前组织账簿未结账，不可编制完成。",
                                "ReportListPlugin_142", "fi-bcm-formplugin",
                                new Object[0]),
                        template.get("template.name"));
            }
            return null;
        }
        //只可对状态为未编制、编制中和打回的报表执行编制完成的操作。
        return String.format(ResManager.loadKDString("%s:只可对状态为未编制、编制中和打回的报表执行编制完成的操作。",
                        "AbstractMultiReportPlugin_110", "fi-bcm-formplugin",
                        new Object[0]),
                template.get("template.name"));
    }

    /**
     * Cancelling completion is allowed only when isContinue is true and the status is COMPLETE;
     * the other parameters are not read.
     */
    public static String verifyCancelStatus(Map template, String status, long modelId, String modelNumber, //
            DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy, boolean isContinue, String cycleTableName) {
        if (!isContinue) {//所属套表状态不允许单张表操作
            return String.format(ResManager.loadKDString("%1$s ：模板所属套表 %2$s 状态为已上报或编制完成，不允许单张报表取消编制完成。", "ReportServiceHelper_9",
                    "fi-bcm-business", new Object[0]), String.valueOf(template.get("template.name")), cycleTableName);
        }
        if (!ReportStatusEnum.COMPLETE.status().equals(status)) {//只可对状态为编制完成的报表执行取消编制完成的操作。
            return String.format(ResManager.loadKDString("%s:只可对状态为编制完成的报表执行取消编制完成的操作。", "ReportServiceHelper_7",
                            "fi-bcm-business", new Object[0]),
                    String.valueOf(template.get("template.name")));
        }
        return null;

    }

    /**
     * Checks run in this order, and the first failure returns its message: cycle table state,
     * COMMIT status, whether the direct parent has already committed, and the rule that the same
     * person may not both complete and send back.
     */
    public static String verifyBackStatus(Map template, String status, long modelId, String modelNumber, //
            DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy, boolean isContinue, String cycleTableName) {
        if (!isContinue) {//所属套表状态不允许单张表操作
            return String.format(ResManager.loadKDString("%1$s：模板所属套表 %2$s 状态为已上报或编制完成，不允许打回单张报表。", "ReportServiceHelper_10",
                    "fi-bcm-business", new Object[0]), String.valueOf(template.get("template.name")), cycleTableName);
        }
        if (!ReportStatusEnum.COMMIT.status().equals(status)) {//只可对状态为上报报表执行打回操作。
            return String.format(ResManager.loadKDString("%s:只可对状态为上报报表执行打回操作。",
                            "ReportServiceHelper_11",
                            "fi-bcm-business",
                            new Object[0]),
                    String.valueOf(template.get("template.name")));
        }
        if (!verifyBackStatusAboutParentChildStatus(template, status, modelId, modelNumber, scenarioDy, yearDy, periodDy)) {
            return String.format(ResManager.loadKDString("%s:当前组织直接父级单位此报表已上报，当前组织此报表不可打回！",
                            "ReportServiceHelper_12", "fi-bcm-business",
                            new Object[0]),
                    String.valueOf(template.get("template.name")));
        }
        if (!verifyStatusOperatorsMutuallyExclusive(template, modelId, modelNumber, scenarioDy, yearDy, periodDy, currencyDy, ReportStatusEnum.BACK.number())) {
            return String.format(ResManager.loadKDString("%s:打回人与报表编制完成人不能为同一人，当前用户不可执行打回操作！",
                            "ReportServiceHelper_13", "fi-bcm-business",
                            new Object[0]),
                    String.valueOf(template.get("template.name")));
        }
        return null;
    }

    /**
     * Checks run in this order, and the first failure returns its message: cycle table state,
     * COMPLETE status, ledger closing, whether the child orgs have committed, and the rule that
     * the same person may not both complete and submit.
     */
    public static String verifySubmitStatus(Map template, String status, long modelId, String modelNumber, //
            DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy, Object cslscheme, boolean isContinue,
            String cycleTableName) {
        if (!isContinue) {//所属套表状态不允许单张表操作
            return String.format(ResManager.loadKDString(
                            "%1$s：模板所属套表 %2$s 状态不是编制完成，不允许通过套表执行上报单张表。",
                            "ReportServiceHelper_14", "fi-bcm-business",
                            new Object[0]),
                    template.get("template.name"), cycleTableName);
        }
        if (!ReportStatusEnum.COMPLETE.status().equals(status)) {
            return String.format(ResManager.loadKDString("%s:只可上报编制完成状态的报表。",
                            "ReportServiceHelper_15", "fi-bcm-business",
                            new Object[0]),
                    template.get("template.name"));
        }
        // 验证是否是需要账簿先结账
        if (!verifyStatusAboutLedger(template, status, modelId, scenarioDy, yearDy, periodDy)) {
            return String.format(ResManager.loadKDString("%s:当前组织账簿未结账，不可上报。",
                            "ReportServiceHelper_16", "fi-bcm-business",
                            new Object[0]),
                    template.get("template.name"));
        }

        if (!verifySubmitStatusAboutParentChildStatus(template, status, modelId, modelNumber, scenarioDy, yearDy, periodDy, cslscheme)) {
            return String.format(ResManager.loadKDString("%s:当前组织直接下级单位报表存在未上报报表，当前组织此报表不可上报！",
                            "ReportServiceHelper_17", "fi-bcm-business",
                            new Object[0]),
                    template.get("template.name"));
        }
        if (!verifyStatusOperatorsMutuallyExclusive(template, modelId, modelNumber, scenarioDy, yearDy, periodDy, currencyDy, ReportStatusEnum.COMMIT.number())) {
            return String.format(ResManager.loadKDString("%s:上报人与编制完成人不可为同一人，当前用户不可执行上报操作！",
                            "ReportServiceHelper_18", "fi-bcm-business",
                            new Object[0]),
                    template.get("template.name"));
        }
        return null;
    }

    /**
     * 获取CM018参数配置
     *
     * @param modelId
     * @return
     */
    public static Pair<Boolean, String> getCM018(Long modelId) {
        // The setting row is cached per thread under the model id plus "CM018", so repeated checks
        // in one request query it only once.
        QFilter qFiltetCM018 = new QFilter("number", "=", "CM018").and("model", "=", modelId);
        DynamicObject dyCM018 = ThreadCache.get(modelId + "CM018",
                () -> QueryServiceHelper.queryOne("bcm_configsetting", "config,json", qFiltetCM018.toArray()));
        // When no setting row exists, p1 is false and the CM018 checks are turned off.
        boolean isCM018 = dyCM018 != null && dyCM018.getBoolean("config");
        JSONObject json = JSONObjectUtil.parseObjectOrder(dyCM018 != null ? dyCM018.getString("json") : null);
        // With no JSON, the process selection defaults to "1"; verifyStatusAboutLedger compares p2
        // with ProcessSelectionEnum values.
        String processSelection = json == null ? "1" : (String) json.get("processselection");
        return new Pair<>(isCM018, processSelection);
    }

    /** 提交前，验证此报表的模板是否已经启用核对，如果启用了，
     * 通过模板找到核对条件对应的核对表，再通过核对表找到核对维度对应的维度成员（此核对维度为组织类型），
     * 如果此维度成员包括当前报表对应的组织，则需要判断这个核对维度组织对引用的账簿值和余额表折算的值进行核对，
     * 如果核对通过则可以提交，不通过则提示信息禁止提交
     * @param template
     * @param status
     * @param modelId
     * @param scenarioDy
     * @param yearDy
     * @param periodDy
     * @return
     */
    public static boolean verifyStatusAboutLedger(Map template, String status, Long modelId, DynamicObject scenarioDy, DynamicObject yearDy,
            DynamicObject periodDy) {
        // If a caller put a map of template id to template row in ThreadCache, that row is used;
        // otherwise the template's ischeckstatus and uncheckentity are queried.
        Object id2Tmps = ThreadCache.get("ReportServiceHelper.verifySubmitStatusAboutLedger");
        DynamicObject templateDobj;
        if (id2Tmps == null) {
            QFilter templateFilter = new QFilter("Id", "=", LongUtil.toLong(template.get("template.id")));
            templateDobj = QueryServiceHelper.queryOne("bcm_templateentity", "ischeckstatus,uncheckentity", new QFilter[] {templateFilter});
        } else {
            templateDobj = ((Map<Long, DynamicObject>) id2Tmps).get(LongUtil.toLong(template.get("template.id")));
        }
        //是否激活CM018
        Pair<Boolean, String> cm018 = getCM018(modelId);
        // The check applies only to the step that matches the configured process stage. For
        // example, with the commit stage selected, a COMPLETE report being submitted is checked,
        // while a WEAVING report being completed passes.
        boolean isComplete =
                (status.equals(ReportStatusEnum.UNWEAVE.status()) || status.equals(ReportStatusEnum.WEAVING.status()) || status.equals(ReportStatusEnum.BACK.status())) && cm018.p2.equalsIgnoreCase(
                        ProcessSelectionEnum.REPORTCOMPETE.getValue());
        boolean isCommit = status.equals(ReportStatusEnum.COMPLETE.status()) && cm018.p2.equalsIgnoreCase(ProcessSelectionEnum.REPORTCOMMIT.getValue());

        // The check runs only when CM018 is on, the template has ischeckstatus on, and the status
        // matches the configured stage; otherwise the method returns true.
        if (cm018.p1 && templateDobj.getBoolean("ischeckstatus") && (isComplete || isCommit)) {
            String entityNum = String.valueOf(template.get("entity.number"));
            String unCheckEntityStr = templateDobj.getString("uncheckentity");
            DynamicObject dynamicObject = QueryMemberDetailsHelper.queryOrgMemberDateById(LongUtil.toLong(template.get("entity.id")));
            // Only leaf orgs are checked; a non-leaf org falls through to true.
            if (dynamicObject.getBoolean("isleaf")) {
                Set<String> allEntityIdSet = new HashSet<>();
                //查询组织
                QFBuilder entityBuilder = new QFBuilder("number", "=", "CM018");
                entityBuilder.add("model", "=", LongUtil.toLong(modelId));
                entityBuilder.add("dentity.isshow", "=", "1");
                // The setting rows are cached per thread and per model, under a key built from the
                // entity name, the model id and "CM018".
                DynamicObjectCollection dyc =
                        ThreadCache.get("bcm_checkledgersetting" + modelId + "CM018",
                                () -> QueryServiceHelper.query("bcm_checkledgersetting", "number, dentity.num, dentity.rangevalue, dentity.oid", entityBuilder.toArray()));

                dyc.stream().forEach(p -> {
                    Set<String> entitySet1 = QueryMemberDetailsHelper
                            .queryMemberNumbersByRange("bcm_entitymembertree", Long.parseLong(p.getString("dentity.oid")), p.getString("dentity.num"),
                                    Integer.parseInt(p.getString("dentity.rangevalue")), String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                    allEntityIdSet.addAll(entitySet1);
                });

                if (!StringUtil.isEmptyString(unCheckEntityStr)) {
                    // uncheckentity is a JSON list of maps; each map gives the oid, number and
                    // rangevalue of one member.
                    List<Map<String, String>> list = JSON.parseObject(unCheckEntityStr, List.class);
                    for (Map<String, String> stringStringMap : list) {
                        Set<String> entitySet = QueryMemberDetailsHelper
                                .queryMemberNumbersByRange("bcm_entitymembertree", Long.parseLong(stringStringMap.get("oid")),
                                        stringStringMap.get("number"), Integer.parseInt(stringStringMap.get("rangevalue")), String.valueOf(modelId),
                                        DetailTypeEnum.MEMBERPERM);
                        allEntityIdSet.addAll(entitySet);
                    }
                }
                //表否包含
                if (!allEntityIdSet.contains(entityNum)) {
                    //判断账簿是否关闭
                    String yearNum = yearDy.getString("name");
                    // The year is the first four characters of the year member's name, and the
                    // period is the number after its first three characters. For example, a period
                    // number "ABC07" gives "07".
                    String year = yearNum.substring(0, 4);
                    String periodNum = periodDy.getString("number");
                    String periodName = periodNum.substring(3);
                    String sceneNum = scenarioDy.getString("number");
                    if (sceneNum.equals("MRpt")) {
                        // Calls the gl service isAccountBookClose with the org number, null, the
                        // year and the period; its Boolean result is the method's result.
                        Boolean result = (Boolean) DispatchServiceHelper
                                .invokeBizService("fi", "gl", "GLAccountBookService", "isAccountBookClose", new Object[] { entityNum, null, year, periodName });
                        return result;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 提交判断父子组织上报数据的校验 如果当前组织是合并节点，且合并节点下面的孩子联动到此组织，并且孩子组织的报表没有上报，此组织不可上报
     * @param template
     * @param status
     * @param modelId
     * @param scenarioDy
     * @param yearDy
     * @param periodDy
     * @return
     */
    public static boolean verifySubmitStatusAboutParentChildStatus(Map template, String status, Long modelId, String modelNumber, //
            DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, Object cslscheme) {
        // Applies only when CM034 is on and the report is COMPLETE, that is, about to be
        // submitted. Scenarios listed in the CM034 setting are exempt and return true at once.
        if (ConfigServiceHelper.getBoolParam(modelNumber, "CM034") && status.equals(ReportStatusEnum.COMPLETE.status())) {
            QFilter qf1 = new QFilter("model", "=", modelId);
            qf1.and("number", "=", "CM034");
            DynamicObject config = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "scenario", qf1.toArray());
            DynamicObjectCollection exceptionScenario = config.getDynamicObjectCollection("scenario");
            for (DynamicObject s : exceptionScenario) {
                DynamicObject sc = (DynamicObject) s.get("fbasedataid");
                if (sc.getLong("id") == scenarioDy.getLong("id")) {
                    return true;
                }
            }
            // Only merge (non-leaf) orgs whose merge data source is SIRpt need their children's
            // reports committed.
            if (!(Boolean) template.get("entity.isleaf")) {
                // 根据参数获取当前组织的合并数据来源
                MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper
                        .getMergeSource(modelId, scenarioDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"), LongUtil.toLong(template.get("entity.id")));
                if (mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex())) {
                    // 取出下级组织的ids, 排除异环境组织
                    String selectStr =
                            "id,number,copyfrom," + "parent.number,bizchangerds.id,bizchangerds.bizeffdate,bizchangerds.bizexpdate,bizchangerds.changetype";
                    // Child orgs must have isexchangerate false and enable "1", must belong to the
                    // given consolidation scheme if one is passed, and must sit under the current
                    // org.
                    QFBuilder qf = new QFBuilder("isexchangerate", "=", false);
                    if (cslscheme != null) {
                        qf.add("cslscheme", "=", ((DynamicObject) cslscheme).getLong("id"));
                    }
                    qf.add("enable", "=", "1");
                    DynamicObject current = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(template.get("entity.id")), "bcm_entitymembertree",
                            "id,number,name,parent.id,parent.number,level,storagetype");
                    // For a shared-storage org, a parent condition is added for each node with the
                    // same number whose storage type is not share. Otherwise the parent is the
                    // current node.
                    if (current.getString("storagetype") != null && (StorageTypeEnum.isShare(current.getString("storagetype")))) {
                        QFilter qFilter = new QFilter("model", "=", modelId);
                        qFilter.and("number", "=", String.valueOf(template.get("entity.number")));
                        DynamicObjectCollection currentList = QueryServiceHelper
                                .query("bcm_entitymembertree", "id,number,name,parent.id,parent.number,level,storagetype", qFilter.toArray());
                        for (DynamicObject dynamicObject : currentList) {
                            if (dynamicObject.getString("storagetype") != null && (!StorageTypeEnum.isShare(dynamicObject.getString("storagetype")))) {
                                qf.add("parent", "=", dynamicObject.getLong("id"));
                            }
                        }
                    } else {
                        qf.add("parent", "=", current.getLong("id"));
                    }
                    // Children are loaded in longnumber and level order, with their business
                    // change records.
                    DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", selectStr, qf.toArray(), "longnumber,level");
                    Set<Long> ids = new HashSet<>(12);
                    List<String> numbers = new ArrayList<>(12);
                    for (DynamicObject org : orgs) {
                        numbers.add(org.getString("number"));
                    }
                    // Merge flags are keyed "parentNumber!childNumber"; isMerge treats a missing
                    // key as merged.
                    Map<String, Boolean> orgsIsMerge =
                            MergeControlHelper.getOrgsIsMerge(modelId, scenarioDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"), numbers);
                    for (DynamicObject org : orgs) {
                        // 排除已关停的组织
                        boolean isEffective = true;
                        // A child is left out if any change record has a disable-type change whose
                        // compareDate(effective date, now) is below 1 and whose expiry is null or
                        // compares above 0.
                        DynamicObjectCollection entityDyna = org.getDynamicObjectCollection("bizchangerds");
                        if (entityDyna != null && entityDyna.size() > 0) {
                            for (DynamicObject record : entityDyna) {
                                Date effDate = record.getDate("bizeffdate");
                                Date expDate = record.getDate("bizexpdate");
                                String changetype = record.getString("changetype");
                                // 停用类的变更类型
                                List<String> types = Arrays
                                        .asList(OrgBizChangeTypeEnum.liquidationDisposal.getValue(), OrgBizChangeTypeEnum.sameControlDisposal.getValue(),
                                                OrgBizChangeTypeEnum.disable.getValue(), OrgBizChangeTypeEnum.newSetMergeDisable.getValue());
                                if (types.contains(changetype) && TaskUtil.compareDate(effDate, new Date()) < 1 && (
                                        expDate == null || TaskUtil.compareDate(expDate, new Date()) > 0)) {
                                    isEffective = false;
                                }
                            }
                        }
                        if (isEffective && isMerge(org.getString("parent.number") + "!" + org.getString("number"), orgsIsMerge)) {
                            // The copyfrom org's id is used when it exists, so reports are looked
                            // up under the source org.
                            DynamicObject copyfrom = org.getDynamicObject("copyfrom");
                            long orgId = copyfrom == null ? org.getLong("id") : copyfrom.getLong("id");
                            ids.add(orgId);
                        }
                    }

                    // 判断子组织下对应此模板的报表是否已上报
                    if (!ids.isEmpty()) {
                        Set<Long> selectTemplateIdSet = new HashSet<>(1);
                        selectTemplateIdSet.add(LongUtil.toLong(template.get("template.id")));
                        // 过滤用户对报表的管控权限
                        TemplateUtil.addFilterForUserAuth(selectTemplateIdSet, modelId, Long.valueOf(RequestContext.get().getUserId()));
                        // 获取模板分配的多个组织
                        Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(modelId, new HashSet<>(selectTemplateIdSet), ids);
                        // Child orgs that this template is distributed to.
                        Set<Long> entityIdSet = distributeMap.get(LongUtil.toLong(template.get("template.id")));

                        QFilter filter1 = new QFilter("template.number", "=", String.valueOf(template.get("template.number")));
                        filter1.and("model", "=", modelId);
                        filter1.and("entity", "in", entityIdSet);
                        filter1.and("scene", "=", scenarioDy.getLong("id"));
                        filter1.and("fyear", "=", yearDy.getLong("id"));
                        filter1.and("period", "=", periodDy.getLong("id"));
                        DynamicObjectCollection collection = QueryServiceHelper
                                .query("bcm_reportentity", "template.id, entity.name,reportstatus,currency.id,entity.id", new QFilter[] { filter1 });
                        boolean isAllCommit = true;
                        // For each distributed child, only rows in that child's currency for the
                        // period are compared; any such row not in COMMIT status blocks
                        // submission.
                        for (Long orgId : entityIdSet) {
                            DynamicObject trueCurrencyDy =
                                    OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearDy.getLong("id"), (periodDy.getLong("id")));
                            for (DynamicObject e : collection) {
                                if (e.getLong("entity.id") == orgId && e.getLong("currency.id") == trueCurrencyDy.getLong("id")) {
                                    if (!e.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status())) {
                                        isAllCommit = false;
                                    }
                                }
                            }
                        }
                        // Also fails when there are fewer report rows than distributed children;
                        // the row count includes rows in any currency. For example, with three
                        // children and two rows, the result is false even if both rows are
                        // committed.
                        if (!isAllCommit || entityIdSet.size() > collection.size()) {//存在未上报或缺少报表的下级组织时不可上报
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public static Map<Long, Set<Long>> getDistributeMapFromCacheNew(Object modelId, Set<Long> selectTemplateIdSet, Set<Long> orgRangeBsaeMembers) {
        // Turns the model id into a Long through its string form and returns the template-to-org
        // distribution limited to the given templates and orgs.
        return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(Long.valueOf(modelId.toString()), selectTemplateIdSet, orgRangeBsaeMembers);
    }

    /**
     * 判断合并！值
     */
    private static boolean isMerge(String key, Map<String, Boolean> isMergeMap) {
        // 没有记录时默认合并
        return isMergeMap.get(key) == null || isMergeMap.get(key);
    }

    /**
     * 打回中直接父级能否打回驳回中检校
     * @param template
     * @param status
     * @param modelId
     * @param modelNumber
     * @param scenarioDy
     * @param yearDy
     * @param periodDy
     * @return
     */

    public static boolean verifyBackStatusAboutParentChildStatus(Map template, String status, Long modelId, String modelNumber, //
            DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy) {
        // Applies only when CM034 is on and the report is COMMIT, that is, about to be sent back.
        // Scenarios listed in the CM034 setting are exempt.
        if (ConfigServiceHelper.getBoolParam(modelNumber, "CM034") && status.equals(ReportStatusEnum.COMMIT.status())) {
            QFilter qf1 = new QFilter("model", "=", modelId);
            qf1.and("number", "=", "CM034");
            DynamicObject config = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "scenario", qf1.toArray());
            DynamicObjectCollection exceptionScenario = config.getDynamicObjectCollection("scenario");
            for (DynamicObject s : exceptionScenario) {
                DynamicObject sc = (DynamicObject) s.get("fbasedataid");
                if (sc.getLong("id") == scenarioDy.getLong("id")) {
                    return true;
                }
            }
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("number", "=", String.valueOf(template.get("entity.number")));
            DynamicObjectCollection currentList = QueryServiceHelper
                    .query("bcm_entitymembertree", "id,number,name,parent.id,parent.number,level,storagetype", qFilter.toArray());
            for (DynamicObject current : currentList) {
                // Skipped for nodes whose parent number is "Entity". Otherwise, sending back is
                // blocked when the parent merges this org, the parent's merge source is SIRpt, the
                // template is distributed to the parent, and the parent's report of this template
                // is in COMMIT.
                if (!("Entity".equals(current.getString("parent.number")))) {
                    List<String> numbers = new ArrayList<>(2);
                    numbers.add(String.valueOf(template.get("entity.number")));
                    numbers.add(current.getString("parent.number"));
                    Map<String, Boolean> orgsIsMerge =
                            MergeControlHelper.getOrgsIsMerge(modelId, scenarioDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"), numbers);
                    if (isMerge(current.getString("parent.number") + "!" + String.valueOf(template.get("entity.number")), orgsIsMerge)) {
                        // 根据参数获取当前组织的合并数据来源
                        MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper
                                .getMergeSource(modelId, scenarioDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"), current.getLong("parent.id"));
                        if (mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex())) {
                            Set<Long> selectTemplateIdSet = new HashSet<>(1);
                            Set<Long> ids = new HashSet<>(1);
                            ids.add(current.getLong("parent.id"));
                            selectTemplateIdSet.add(LongUtil.toLong(template.get("template.id")));
                            // 过滤用户对报表的管控权限
                            TemplateUtil.addFilterForUserAuth(selectTemplateIdSet, modelId, Long.valueOf(RequestContext.get().getUserId()));
                            // 获取模板分配的多个组织
                            Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(modelId, new HashSet<>(selectTemplateIdSet), ids);
                            Set<Long> entityIdSet = distributeMap.get(LongUtil.toLong(template.get("template.id")));
                            if (!(entityIdSet.isEmpty())) {
                                if (entityIdSet.contains(current.getLong("parent.id"))) {
                                    // The parent's report is matched by template number in any
                                    // currency.
                                    QFilter filter2 = new QFilter("template.number", "=", String.valueOf(template.get("template.number")));
                                    filter2.and("entity", "=", current.getLong("parent.id"));
                                    filter2.and("scene", "=", scenarioDy.getLong("id"));
                                    filter2.and("fyear", "=", yearDy.getLong("id"));
                                    filter2.and("period", "=", periodDy.getLong("id"));
                                    filter2.and("model", "=", modelId);
                                    QFilter statusFilter = new QFilter("reportstatus", "=", ReportStatusEnum.COMMIT.status());
                                    DynamicObjectCollection collection =
                                            QueryServiceHelper.query("bcm_reportentity", "template.id, entity.name", new QFilter[] { filter2, statusFilter });
                                    if (!(collection.isEmpty())) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 功能描述: 操作人互斥控制
     *
     * @param template
     * @param modelId
     * @param modelNumber
     * @param scenarioDy
     * @param yearDy
     * @param periodDy
     * @param currencyDy
     * @param actionItem
     * @return: boolean
     */
    private static boolean verifyStatusOperatorsMutuallyExclusive(Map template, long modelId, String modelNumber, //
            DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy, String actionItem) {
        // Applies only when CM038 is on for the model; a user with root permission on the model is
        // never blocked.
        if (ConfigServiceHelper.getBoolParam(modelNumber, "CM038")) {
            String userId = RequestContext.get().getUserId();
            boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(userId), String.valueOf(modelId));
            //如果是管理员，不进行互斥检校
            if (isAdmin) {
                return true;
            }
            // Only the most recently modified report row for this slice, currency and template is
            // compared.
            QFilter qFilter = new QFilter("model", "=", modelId).and("scene", "=", scenarioDy.getLong("id"))
                    .and("fyear", "=", yearDy.getLong("id")).and("period", "=", periodDy.getLong("id")).and("currency", "=", currencyDy.getLong("id"))
                    .and("entity.number", "in", String.valueOf(template.get("entity.number"))).and("template", "in", LongUtil.toLong(template.get("template.id")));
            DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id,commitor,completer", qFilter.toArray(), "modifytime desc");
            if (reports == null || reports.isEmpty()) {
                return true;
            }
            // Both ids are turned into strings, so a record with no commitor or completer gives
            // "0".
            String commitor = String.valueOf(reports.get(0).getLong("commitor"));
            String completer = String.valueOf(reports.get(0).getLong("completer"));
            // For "back" and "commit", the step is refused when the current user is the completer;
            // for "cancel", it is refused when the user is not the completer; for "complete", it
            // is refused when a non-zero commitor equals the user. For example, user 100 with
            // completer 100 cannot send back. Any other action is allowed.
            switch (actionItem) {
                case "back":
                    if (userId.equals(completer)) {
                        return false;
                    }
                    break;
                case "commit":
                    if (userId.equals(completer)) {
                        return false;
                    }
                    break;
                case "cancel":
                    if (!userId.equals(completer)) {
                        return false;
                    }
                    break;
                case "complete":
                    if (LongUtil.toLong(commitor) != 0 && commitor.equals(userId)) {
                        return false;
                    }
                    break;
                default:
                    break;

            }
        }
        return true;
    }

    /**
     * 组织待办审核校验
     *
     * @param map
     * @param dyos
     * @param clickCheck
     * @param fromCompiling
     * @param modelId
     * @param modelNumber
     * @param isCsl
     */
    public static Map<Pair<Long, Long>, CheckResultenum> checkUpChkForCt(Map<String, String> map, DynamicObject[] dyos, boolean clickCheck,
            boolean fromCompiling, Long modelId, String modelNumber, boolean isCsl, boolean isCWPReport, //
            boolean isFromReportQuery, boolean isCycleTablesView, boolean isShowCTStatus, Object[] getSelectedPks, Long cslschemeId) {
        // The report list ids come from the given objects when dyos is not null, and from the
        // selected pks otherwise.
        QFilter filter;
        if (dyos != null) {
            List<Long> ids = new ArrayList<>(16);
            Arrays.stream(dyos).forEach(dyo -> ids.add(dyo.getLong("id")));
            filter = new QFilter("id", "in", ids);
        } else {
            filter = new QFilter("id", "in", getSelectedPks);
        }
        // Reports not yet compiled or already completed are dropped, but only when check is
        // clicked from the compiling view.
        QFilter statusfilter = new QFilter("reportstatus", "not in", new String[] { //
                ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.UNWEAVE.status()// 未编制或编制完成的不需要审核
        });
        //套表简单视图 && 套表状态显示 下排除 编制完成与提交已经通过的
        if (isCycleTablesView && isShowCTStatus) {
            // In the cycle table view with status display on, completed and committed reports are
            // always excluded, because the condition is added to the main filter.
            filter.and("reportstatus", "not in", new String[] { //
                    ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()// 编制完成或已上报的不需要审核
            });
        }

        DynamicObjectCollection reportlist;
        // 点击审核且来源是编制状态时，过滤报表状态
        if (clickCheck && fromCompiling) {
            reportlist = QueryServiceHelper
                    .query("bcm_reportlistentity", "entity,template,cycletable,template.id,template.number", new QFilter[] { filter, statusfilter });
        } else {
            reportlist = QueryServiceHelper
                    .query("bcm_reportlistentity", "entity,template,cycletable,template.id,template.number", new QFilter[] { filter });
        }
        // The batch context has no org; the org comes from the report list set on it.
        CalContext ctx =
                new CalContext(map.get(model), null, map.get(year), map.get(period), map.get(scenario), map.get(currency));
        ctx.setProperty("selecttemplatelist", reportlist);
        ctx.setProperty("cslSchemeId", cslschemeId);
        ctx.setProperty("reportType", getReportType(isCsl, isCWPReport, isFromReportQuery));
        ctx.setProperty("clickCheck", clickCheck);

        // With an empty report list, an empty map is returned.
        Map<Pair<Long, Long>, CheckResultenum> results = new HashMap<>(reportlist.size());
        if (CollectionUtils.isNotEmpty(reportlist)) {
            // More than one report runs one batch check, passing the template numbers joined with
            // commas. A single report gets its own context with the org number and template
            // number, and its result is keyed by the pair (org id, template id).
            if (reportlist.size() > 1) { // 大于一个的时候
                ctx.setProperty("batchChkTmp", reportlist.stream().map(t -> t.getString("template.number")).collect(Collectors.joining(",")));
                results = ChkCheckServiceHelper.check(ctx, true);
            } else {
                //bcm_templateentity.id
                DynamicObject dot = reportlist.get(0);
                // The template row is read only for its number, restricted to the model.
                QFilter filter2 = new QFilter("model", "=", modelId).and(new QFilter("id", "=", dot.getLong("template")));
                DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "id,number", new QFilter[] { filter2 });
                Long templateId = dot.getLong("template");

                //数据单元给到设置上去，后续都是基于数据单元在控件进行流式传递
                ICalContext calContext =
                        new CalContext(map.get(model), MemberReader.findEntityMemberById(modelId, dot.getLong("entity")).getNumber(), //
                        map.get(year), map.get(period), map.get(scenario), map.get(currency));
                String templateNumber = template.getString("number");
                calContext.setProperty("temp", templateNumber);
                calContext.setProperty("originalOrgId", dot.get("entity"));
                calContext.setProperty("reporttype", getReportType(isCsl, isCWPReport, isFromReportQuery));
                CheckResultenum resultenum = ChkCheckServiceHelper.check(calContext);
                results.put(Pair.onePair(dot.getLong("entity"), templateId), resultenum);
            }
        }
        return results;
    }

    /**
     * Precedence when several flags are true: consolidation, then CWP, then query report, then
     * normal.
     */
    private static String getReportType(boolean isCsl, boolean isCWPReport, boolean isFromReportQuery) {
        String reportType;
        if (isCsl) {
            reportType = CHKReportType.CSLREPORT.getSign();
        } else if (isCWPReport) {
            reportType = CHKReportType.CWPREPORT.getSign();
        } else if (isFromReportQuery) {
            reportType = CHKReportType.QUERYREPORT.getSign();
        } else {
            reportType = CHKReportType.NORMALREPORT.getSign();
        }
        return reportType;
    }

    /**
     * 供给控件的方法，用于校验没有校验审核的组织
     *
     * @param map
     * @param idMap
     * @param modelNumber
     * @param templateNumber
     * @param spreadManager
     * @param isCompleteAction
     */
    public static CheckResultenum getCheckResultEnum(Map<DimTypesEnum, Object> map,
            Map<DimTypesEnum, Object> idMap, String modelNumber, String templateNumber, SpreadManager spreadManager,
            boolean isCompleteAction) {
        //数据单元给到设置上去，后续都是基于数据单元在控件进行流式传递
        ICalContext ctx = new CalContext(modelNumber, map.get(DimTypesEnum.ENTITY).toString(), //
                map.get(DimTypesEnum.YEAR).toString(), map.get(DimTypesEnum.PERIOD).toString(), //
                map.get(DimTypesEnum.SCENARIO).toString(), map.get(DimTypesEnum.CURRENCY).toString());
        // The org id in idMap must be a Long, because it is cast directly.
        long orgId = (Long) idMap.get(DimTypesEnum.ENTITY);
        ctx.setProperty("temp", templateNumber);
        ctx.setProperty("originalOrgId", orgId);
        // 过滤视图
        Map<String, String> memmap = new HashMap<>(16);
        // Page members go into the filter map first and view-point members second, keyed by
        // dimension number, so a view-point member replaces a page member of the same dimension.
        spreadManager.getFilter().getPageDomain().getAllMembers()
                .forEach(e -> memmap.put(e.getDimension().getNumber(), e.getNumber()));
        spreadManager.getFilter().getViewPointDomain().getAllMembers()
                .forEach(e -> memmap.put(e.getDimension().getNumber(), e.getNumber()));
        // Removing the "Process" entry runs the completion check without the process dimension
        // filter.
        if (isCompleteAction) {
            // 如果是 编制完成的操作，那么就忽略 流程 维度的过滤
            memmap.remove("Process");
        }
        ctx.setProperty("filter", memmap);
        CheckResultenum rs = ChkCheckServiceHelper.check(ctx);
        return rs;
    }

    /**
     * 获取表信息
     *
     * @param template
     * @return
     */
    public static Map<String, Object> getMap(DynamicObject template) {
        // Copies the six fields that the verify methods read from their template map.
        Map<String, Object> temp = new HashMap<>(4);
        temp.put("entity.id", template.getLong("entity.id"));
        temp.put("entity.number", template.getString("entity.number"));
        temp.put("template.id", template.getLong("template.id"));
        temp.put("template.number", template.getString("template.number"));
        temp.put("template.name", template.getString("template.name"));
        temp.put("entity.isleaf", template.getBoolean("entity.isleaf"));
        return temp;
    }

    public static boolean checkIsExcute(Long templateId, Long modelId, Long orgId, Long scenarioId, Long fyId, Long periodId) {
        // If a caller has cached the running data-collect records, the org is mapped to its source
        // org and the key is the template id followed by that org id. For example, template 12 and
        // org 34 give "1234". The org must be present in the cached org map, because its value is
        // unboxed.
        Object excuting2Dys = ThreadCache.get("ReportListPlugin.checkIsExcute");
        Boolean isExist = false;
        if (excuting2Dys != null) {//如果列表查询过，则直接取，不再dc.bcm_dataCollect 中查询
            Map<Long, Long> checkIsExcute_org2_sorgs = (Map<Long, Long>) ThreadCache.get("ReportListPlugin.checkIsExcute_org2_sorgs");
            long trueEntityId = checkIsExcute_org2_sorgs.get(orgId);
            isExist = ((Map<String, DynamicObject>) excuting2Dys).get("" + templateId + trueEntityId) != null;
        } else {
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("id", "=", orgId);
            DynamicObject currentEntity = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,copyfrom", qFilter.toArray());
            // A copyfrom of 0 means the org is not a copy, so its own id is used.
            long entityId = currentEntity.getLong("copyfrom");
            long trueEntityId = entityId == 0L ? orgId : entityId;
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model", "=", modelId);
            qfBuilder.add("org", "=", trueEntityId);
            qfBuilder.add("scenario", "=", scenarioId);
            qfBuilder.add("fy", "=", fyId);
            qfBuilder.add("period", "=", periodId);
            qfBuilder.add("template.id", "=", templateId);
            // Only collect records in EXCUTING or READY status count as running.
            qfBuilder.add("collectstatus", "in", Arrays.asList(DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index));
            isExist = QueryServiceHelper.exists("bcm_datacollect", qfBuilder.toArray());
        }
        return isExist;
    }

    /**
     * Batch form of the running check: returns id, org and template id of the EXCUTING or READY
     * collect records for the given templates and orgs in one scenario, year and period.
     */
    public static DynamicObjectCollection getExcutingRecords(Set<Long> templateIds, Long modelId, Long scenarioId, Long fyId, Long periodId,
            Set<Long> orgIds) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("org", "in", orgIds);
        qfBuilder.add("scenario", "=", scenarioId);
        qfBuilder.add("fy", "=", fyId);
        qfBuilder.add("period", "=", periodId);
        qfBuilder.add("template.id", "in", templateIds);
        qfBuilder.add("collectstatus", "in", Arrays.asList(DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index));
        DynamicObjectCollection excuteRecords = QueryServiceHelper.query("bcm_datacollect", "id,org,template.id", qfBuilder.toArray());
        return excuteRecords;
    }
}
