/*
 * Reads and maintains check status rows (bcm_status) and unpassed check reports (bcm_chkreport)
 * for a model, scenario, year and period, using the enabled check formula settings
 * (bcm_chkformulasetting) to link each report to its templates. getChkStatusMap builds a
 * string-keyed map of (check status, check result) pairs; if its rows include any not generated as
 * new, it falls back to initStatusMap. getStatus reads that map and must build keys the same way:
 * scheme, org, template and currency ids joined with no separator, with a leading "0" marking the
 * RptProcess or non-EC stage. resetCheckStatus and dealChkStsAfterChangeReport write by deleting
 * status and report rows or by flipping PASS and UNPASS. getTemplateChkStatus and
 * queryOrgChkCheckStatus summarise status per template or per org and process. Each call re-reads
 * the global flag isTPChkStausIgnoreScheme, which drops the scheme from filters and keys.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.chkcheck.EntityDimensionVO;
import kd.fi.bcm.common.chkcheck.MergeOrgChkCheckStatus;
import kd.fi.bcm.common.chkcheck.SingleDimComposition;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusGenEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;

public class ChkCheckStatusHelper {
    /**
     * Used only by queryOrgChkCheckStatus, to log its parameter and its result map.
     */
    public static final Log LOG = LogFactory.getLog(ChkCheckStatusHelper.class);

    /**
     * Legacy builder, reached from getChkStatusMap when the flag is on or an old-generation row
     * exists; returns key to (status, result), where key is ["0"] + scheme (empty when ignoring
     * scheme) + org + template + currency.
     */
    private static Map<String, Pair<Integer, Integer>> initStatusMap(Long modelId, Set<Long> orgs, Long yearId, Long scenId, Long periodId, Map<Long,Long> org_curr,  Long cslschemeId) {
        boolean isIgnoreScheme = ConfigServiceHelper.getGlobalBoolParam("isTPChkStausIgnoreScheme");
        QFBuilder qBuilder = new QFBuilder();
        qBuilder.add("model", "=", modelId);
        qBuilder.add("org", "in", orgs);
        qBuilder.add("scenario", "=", scenId);
        qBuilder.add("year", "=", yearId);
        qBuilder.add("period", "=", periodId);
        if (!isIgnoreScheme) {
            // Rows under scheme 0 are read together with the requested scheme; their keys start
            // with the scheme string "0".
            qBuilder.add("cslscheme","in", Arrays.asList(cslschemeId, 0L));
        }

        // bpIds ends up holding the ERptProcess and RptProcess member ids; only the RptProcess ids
        // also go into rptPorcessIds, which picks the "0" prefix for reports below.
        List<Long> bpIds = new ArrayList<>(6);
        String modelNum = MemberReader.findModelNumberById(modelId);
        ParamConstant.ERptProcess.forEach(p -> bpIds.add(MemberReader.findProcessMemberByNum(modelNum, p).getId()));

        List<Long> rptPorcessIds = new ArrayList<>(3);
        ParamConstant.RptProcess.forEach(p -> {
            Long id = MemberReader.findProcessMemberByNum(modelNum, p).getId();
            bpIds.add(id);
            rptPorcessIds.add(id);
        });
        // No process filter is applied yet. Rows come newest first, so the containsKey check below
        // keeps the most recent row for each key.
        DynamicObjectCollection status = QueryServiceHelper.query("bcm_status", "tmp.id,tmp.number,tmp.group,org.id,currency.id,process.id,audittrail.id,checkedstatus,cslscheme.id,chkresult,modifytime", qBuilder.toArray(),"modifytime desc");
        //1、检错状态
        HashMap<String, Pair<Integer, Integer>> stsMap = new HashMap<>(16);
        status.forEach(s -> {
            String key =  isIgnoreScheme ? "" :  s.getString("cslscheme.id");
            key = key + s.getString("org.id") + s.getString("tmp.id") + s.getString("currency.id");
            Long ec = org_curr.get(s.getLong("org.id"));
            // Both sides are compared as long values. A status row gets the "0" prefix when its
            // currency differs from the org's currency in org_curr; orgs missing from org_curr
            // never get it. Example: org_curr {5→3} and a row with currency 4 gives
            // "0"+scheme+"5"+tmp+"4".
            if( ec != null && ec != s.getLong("currency.id")){
                key = "0" + key;
            }
            if (!stsMap.containsKey(key)){
                // At this stage p1 is always PASS. p2 takes chkresult, and a chkresult of 0 is
                // stored as PASS.
                stsMap.put(key, Pair.onePair(ChkStatusEnum.PASS.getStatus(),
                        //检错状态如果是无公式的按无公式上报
                        s.getInt("chkresult") == 0 ?  ChkStatusEnum.PASS.getStatus() : s.getInt("chkresult")));
            }
        });
        // qBuilder is reused, so the report query keeps all the earlier filters and adds the two
        // stage lists and the unpassed result type.
        qBuilder.add("process", "in", bpIds);
        qBuilder.add("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()));

        //2、检错报告
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_chkreport",
                "chkformula.id, org.id,currency.id, process.id, cslscheme.id",
                qBuilder.toArray());

        if (!reports.isEmpty()) {
            List<Long> chkSettingIds = reports.stream().map(report -> report.getLong("chkformula.id")).collect(Collectors.toList());
            // 方案包含的表单id和状态
            DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting", "id,multitemplate.fbasedataid.id,status", new QFBuilder("id", "in", chkSettingIds).toArray());
            Multimap<Long, DynamicObject> enableSetting = ArrayListMultimap.create();
            // Disabled formulas are dropped. A formula yields one row per template in
            // multitemplate, so the multimap can hold several settings under one id.
            chkSetting.stream().filter(setting -> CHKFormulaStatusEnum.enable.getIndex().equals(setting.getString("status"))).forEach(set -> enableSetting.put(set.getLong("id"), set));
            if (enableSetting.size() > 0) {

                // Reports whose formula is not enabled cannot affect any status.
                List<DynamicObject> afterReports = reports.stream().filter(chk -> enableSetting.containsKey(chk.getLong("chkformula.id"))).collect(Collectors.toList());
                afterReports.forEach(rp -> {
                    Collection<DynamicObject> settings = enableSetting.get(rp.getLong("chkformula.id"));
                    for (DynamicObject setting : settings) {
                        String key;
                        // A report with no scheme or scheme 0 is keyed under the requested
                        // cslschemeId. It therefore matches status rows of that scheme, not status
                        // rows stored under scheme 0.
                        if (StringUtils.isEmpty(rp.getString("cslscheme.id")) || "0".equals(rp.getString("cslscheme.id"))) {
                            key = isIgnoreScheme ? "" : cslschemeId.toString();
                            key = key + rp.getString("org.id") + setting.getString("multitemplate.fbasedataid.id") + rp.getString("currency.id");
                        }else{
                            key = isIgnoreScheme ? "" : rp.getString("cslscheme.id");
                            key = key + rp.getString("org.id") + setting.getString("multitemplate.fbasedataid.id") + rp.getString("currency.id");
                        }

                        // For reports, the "0" prefix depends on the process being an RptProcess
                        // member; for status rows above it depends on the currency.
                        if(rptPorcessIds.contains(rp.getLong("process.id"))){
                            key = "0" + key;
                        }
                        // Only keys that already came from a status row are changed. A report for
                        // a template with no status row adds no entry. A matching key becomes
                        // (UNPASS, UNPASS).
                        if (stsMap.containsKey(key) && ChkStatusEnum.UNPASS.getStatus() != stsMap.get(key).p1) {
                            stsMap.put(key, Pair.onePair(ChkStatusEnum.UNPASS.getStatus(), ChkStatusEnum.UNPASS.getStatus()));
                        }
                    }
                });
            }
        }

        //非无公式的检查结果与检错状态保持一致
        stsMap.entrySet().forEach(entry -> {
            // Except where p2 is NOFORMULA, p2 is forced to equal p1. For example (PASS, x), with
            // x not NOFORMULA, becomes (PASS, PASS).
            if (entry.getValue().p2 != ChkStatusEnum.NOFORMULA.getStatus() && !entry.getValue().p1.equals(entry.getValue().p2)){
                entry.setValue(Pair.onePair(entry.getValue().p1, entry.getValue().p1));
            }
        });
        return stsMap;
    }

    /**
     * Public entry point that returns the same key to (status, result) map as initStatusMap, but
     * from new-generation rows, which carry their own status and result. Callers read it through
     * getStatus.
     */
    @SDKMark
    public static Map<String, Pair<Integer, Integer>> getChkStatusMap(long model, Set<Long> orgs, long year, long scen, long period, Map<Long, Long> org_cur, long cslscheme) {
        boolean isIgnoreScheme = ConfigServiceHelper.getGlobalBoolParam("isTPChkStausIgnoreScheme");
        QFBuilder qBuilder = new QFBuilder();
        qBuilder.add("org", "in", orgs);
        qBuilder.add("period", "=", period);
        qBuilder.add("year", "=", year);
        qBuilder.add("model", "=", model);
        qBuilder.add("scenario", "=", scen);
        // Scheme 0 rows are included, as in initStatusMap; the scheme filter is dropped when
        // ignoring scheme.
        if (!isIgnoreScheme) {
            qBuilder.add("cslscheme","in",Arrays.asList(cslscheme,0L));
        }

        List<Long> bpIds = new ArrayList<>(6);

        // erptPorcessIds holds only ERptProcess ids. Rows whose process is not in it, which given
        // the process filter means RptProcess rows, get the "0" prefix.
        List<Long> erptPorcessIds = new ArrayList<>(3);
        String modelNum = MemberReader.findModelNumberById(model);
        ParamConstant.ERptProcess.forEach(p -> {
            Long id = MemberReader.findProcessMemberByNum(modelNum, p).getId();
            bpIds.add(id);
            erptPorcessIds.add(id);
        });
        ParamConstant.RptProcess.forEach(p -> {
            Long id = MemberReader.findProcessMemberByNum(modelNum, p).getId();
            bpIds.add(id);
        });
        qBuilder.add("process", "in", bpIds);

        // Rows are ordered newest first and, within the same time, by checkedstatus descending;
        // this order drives the overwrite rule below.
        DynamicObjectCollection status = QueryServiceHelper.query("bcm_status", "tmp.id,tmp.number,tmp.group,org.id,currency.id,process.id,process.number,checkedstatus,chkresult,isnewgenerate,cslscheme.id,modifytime", qBuilder.toArray(), "modifytime desc, checkedstatus desc");

        // With the ignore-scheme flag on, any row at all counts as old. Otherwise only a row whose
        // isnewgenerate is not NEW does.
        boolean isOld = false;
        if (!status.isEmpty()) {
            for (DynamicObject s : status) {
                if (!isIgnoreScheme && ChkStatusGenEnum.NEW.getGenerateType().equals(s.getString("isnewgenerate"))){
                    continue;
                }
                isOld = true;
                break;
            }
        }

        // A single old row sends the whole request down the legacy path, even if every other row
        // is new.
        if (isOld) {
            return initStatusMap(model, orgs, year, scen,  period,  org_cur, cslscheme);
        }

        Map<String, Pair<Integer, Integer>> stsMap = new HashMap<>(16);
        status.forEach(row -> {
            // The scheme id is always in the key here. With the ignore-scheme flag on, this point
            // is reached only when status is empty, so the result is an empty map.
            String key = row.getString("cslscheme.id") + row.getString("org.id") + row.getString("tmp.id") + row.getString("currency.id");
            if(!erptPorcessIds.contains(row.getLong("process.id"))){
                key = "0" + key;
            }
            // A stored entry is replaced by each later row until its p1 is UNPASS. Example: a
            // newer PASS row then an older UNPASS row leaves UNPASS. With no UNPASS row, the last
            // row in query order remains.
            if(!stsMap.containsKey(key)
                    || stsMap.get(key).p1 != ChkStatusEnum.UNPASS.getStatus()){

                // p1 is checkedstatus. p2 is chkresult, except that a chkresult of 0 falls back to
                // checkedstatus.
                stsMap.put(key,
                        Pair.onePair(row.getInt("checkedstatus"),
                        //检错状态如果是无公式的按无公式上报
                        row.getInt("chkresult") == 0 ?  row.getInt("checkedstatus") : row.getInt("chkresult")));
            }

        });

        return stsMap;
    }


    /**
     * Looks up one (status, result) pair in a map from getChkStatusMap. Example: scheme "10", org
     * "5", tmp 7, ccy "3" with EC currency gives key "10573" and fallback key "0573", the same
     * template stored under scheme 0.
     */
    public static Pair<Integer, Integer> getStatus(String cslScheme,String org, Long tmp, String ccy, Map<String, Pair<Integer, Integer>> stsMap,boolean isEcCurrency) {
        boolean isIgnoreScheme = ConfigServiceHelper.getGlobalBoolParam("isTPChkStausIgnoreScheme");

        String key;
        String oldkey;
        if(isIgnoreScheme){
            key = org + tmp + ccy;
            oldkey = key;
        }else {
            key = cslScheme + org + tmp + ccy;
            oldkey = "0" + org + tmp + ccy;
        }
        // A non-EC currency selects the "0"-prefixed RptProcess or non-EC entries: "010573" and
        // "00573" in the example above.
        if (!isEcCurrency){
            key = "0" + key;
            oldkey =  "0" + oldkey;
        }
        Pair<Integer, Integer> sts = stsMap.get(key);
        // When ignoring scheme, oldkey equals key, so this second lookup finds nothing new.
        if (sts == null){
            sts = stsMap.get(oldkey);
            if(sts == null){
                // A template with no entry under either key is reported as UNCHECK for both status
                // and result.
                return Pair.onePair(ChkStatusEnum.UNCHECK.getStatus(), ChkStatusEnum.UNCHECK.getStatus());
            }
        }
        return sts;

    }

    /**
     * Clears check status for the templates listed per org in the context, then removes reports
     * for any check formula that no longer has a status row for any of its templates in that org.
     */
    public static void resetCheckStatus(ICalContext ctx) {
        // Expected to map org numbers to template numbers; when it is missing or empty, nothing is
        // queried or deleted.
        Map<String, List<String>> org2TempNums = (Map)ctx.getProperty("org2TempNums");
        if (MapUtils.isEmpty(org2TempNums)) {
            return;
        }
        Map<String, String> orgCurrMap = new HashMap<>(16);
        // Only for EC or DC is each org's own currency looked up by org number. Other orgs, and
        // all orgs under other currencies, use the context currency id.
        if ("EC".equals(ctx.getCurrency()) || "DC".equals(ctx.getCurrency())){
            QFilter qFilter = new QFilter("model", "=", ctx.getModelId()).and(new QFilter("number", "in", org2TempNums.keySet()));
            DynamicObjectCollection orgCurrencys = OrgCurrencyServiceHelper.getOrgsCurrency(qFilter.toArray(), ctx.getYearId(), ctx.getPeriodId());
            orgCurrencys.forEach(c -> orgCurrMap.put(c.getString("number"), c.getString("currency.number")));
        }

        //取出当前模型下所有的检查公式及其关联的表单编码
        QFilter chkFilter = new QFilter("model.number", "=", ctx.getCubeNumber());
        DynamicObjectCollection chkFormulaSettings = QueryServiceHelper.query("bcm_chkformulasetting", "id,multitemplate.fbasedataid.number", chkFilter.toArray());
        // One setting row is returned per template, so the rows are grouped into formula id →
        // template numbers. Formulas with no template number are left out and are therefore never
        // selected for deletion.
        Map<Long, List<String>> chkFormulaId2TemplateNums = chkFormulaSettings.stream()
                .filter(dy -> StringUtils.isNotEmpty(dy.getString("multitemplate.fbasedataid.number")))
                .collect(Collectors.groupingBy(dy -> dy.getLong("id"), Collectors.mapping(dy -> dy.getString("multitemplate.fbasedataid.number"), Collectors.toList())));
        // This check runs before any delete, so a missing dimension leaves all data untouched.
        if (ctx.getModelId() == null || ctx.getYearId() == null || ctx.getPeriodId() == null || ctx.getScenarioId() == null || ctx.getCurrency() == null) {
            throw new KDBizException(ResManager.loadKDString("体系，情景，财年，期间，币别不允许为空。", "ChkCheckServiceHelper_11", "fi-bcm-business"));
        }

        org2TempNums.forEach((org, tempNums) -> {
            List<QFilter> fl = new ArrayList<>();
            fl.add(new QFilter("model", "=", ctx.getModelId()));
            fl.add(new QFilter("year", "=", ctx.getYearId()));
            fl.add(new QFilter("period", "=", ctx.getPeriodId()));
            fl.add(new QFilter("scenario", "=", ctx.getScenarioId()));
            Long orgId = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), org).getId();
            fl.add(new QFilter("org", "=", orgId));
            if (orgCurrMap.containsKey(org)){
                String currencyNum = orgCurrMap.get(org);
                // Rows under currency 0 are cleared along with the org's resolved currency.
                fl.add(new QFilter("currency", "in", (Arrays.asList(MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), currencyNum).getId(), 0L))));
            }else {
                fl.add(new QFilter("currency", "in", (Arrays.asList(ctx.getCurrencyId(), 0L))));
            }
            // Copied so that fl stays free of the template filter; fl is reused for the
            // remaining-status query and the report delete.
            List<QFilter> bcmStatusFilters = new ArrayList<>(fl);
            bcmStatusFilters.add(new QFilter("tmp.number", "in", tempNums));
            DeleteServiceHelper.delete("bcm_status", bcmStatusFilters.toArray(new QFilter[]{}));
            //检查公式关联的表单都已没有检错状态时，清掉该公式对应的检错报告
            DynamicObjectCollection tmp = QueryServiceHelper.query("bcm_status", "tmp.number", fl.toArray(new QFilter[]{}));
            List<String> existTempNums = tmp.stream().map(dy -> dy.getString("tmp.number")).collect(Collectors.toList());

            List<Long> delChkFormulaId = new ArrayList<>();
            chkFormulaId2TemplateNums.forEach((id, templates) -> {
                if (CollectionUtils.isNotEmpty(templates)) {
                    // Every formula in the cube is tested, not only those tied to tempNums.
                    // Example: templates [T1,T2] with remaining [T2] keep their reports; with
                    // remaining [] they are deleted.
                    if(CollectionUtils.isEmpty(ListUtils.intersection(existTempNums,templates))){
                        delChkFormulaId.add(id);
                    }
                }
            });
            if (CollectionUtils.isNotEmpty(delChkFormulaId)){
                List<QFilter> chkReportFilters = new ArrayList<>(fl);
                // The report delete keeps the same model, year, period, scenario, org and currency
                // scope as the status delete.
                chkReportFilters.add(new QFilter("chkformula","in",delChkFormulaId));
                DeleteServiceHelper.delete("bcm_chkreport",chkReportFilters.toArray(new QFilter[]{}));
            }
        });
    }

    /**
     * 检错报告变更后，按未通过的检错报告更新对应组织+表单+采集阶段的检错状态
     */
    public static void dealChkStsAfterChangeReport(long modelId,long senceId, long yearId, long periodId, long cslschemeId, DynamicObject[] reports){
        // Org ids are taken from the changed reports; duplicates only repeat values in the "in"
        // filter.
        List<Long> orgs = Arrays.stream(reports).map(r -> r.getLong("org.id")).collect(Collectors.toList());
        // All unpassed reports for these orgs are read under the scheme or scheme 0, including the
        // changed reports if they were stored unpassed.
        DynamicObjectCollection queryReports = QueryServiceHelper.query("bcm_chkreport", "id,chkresulttype,process.id,org.id,chkformula.id",
                new QFilter[]{
                        new QFilter("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex())),
                        new QFilter("model", "=", modelId),
                        new QFilter("period", "=", periodId),
                        new QFilter("year", "=", yearId),
                        new QFilter("scenario", "=", senceId),
                        new QFilter("cslscheme", "in", Arrays.asList(cslschemeId,0L)),
                        new QFilter("org", "in", orgs)
                });
        //获取所有是检错未通过的报告的key，判断时用： 组织id|表单id|采集阶段
        Set<String> reportSet  = new HashSet<>();
        if (!queryReports.isEmpty()) {
            List<Long> chkSettingIds = queryReports.stream().map(report -> report.getLong("chkformula.id")).collect(Collectors.toList());
            DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting", "id,status,multitemplate.fbasedataid.id", new QFBuilder("id", "in", chkSettingIds).toArray());
            ArrayListMultimap<Long, DynamicObject> enableSetting = ArrayListMultimap.create();
            chkSetting.stream().filter(setting -> CHKFormulaStatusEnum.enable.getIndex().equals(setting.getString("status"))).forEach(setting -> enableSetting.put(setting.getLong("id"), setting));
            if (enableSetting.size() > 0) {
                List<DynamicObject> afterReports = queryReports.stream().filter(chk -> enableSetting.containsKey(chk.getLong("chkformula.id"))).collect(Collectors.toList());
                //检错报告关联的组织+表单+采集阶段的集合
                for (DynamicObject rep : afterReports) {
                    List<DynamicObject> multi = enableSetting.get(rep.getLong("chkformula.id"));
                    for (DynamicObject set : multi) {
                        // The key is org|template|process. Example: org 5, template 7, process 9
                        // gives "5|7|9", matched against the same format built from the changed
                        // reports below.
                        String key = rep.get("org.id")  + "|" + set.get("multitemplate.fbasedataid.id") + "|" + rep.get("process.id");
                        reportSet.add(key);
                    }
                }
            }
        }

        //查询数据处理前所有组织涉及的检错状态
        DynamicObject[] queryStatus = BusinessDataServiceHelper.load("bcm_status", "id,checkedstatus,chkresult,org.id,tmp.id,process.id,modifytime",
                new QFilter[]{
                        new QFilter("model", "=", modelId),
                        new QFilter("period", "=", periodId),
                        new QFilter("year", "=", yearId),
                        new QFilter("scenario", "=", senceId),
                        new QFilter("cslscheme", "=", cslschemeId),
                        new QFilter("org", "in", orgs)
                }, null);
        // Collects status rows from the load above to be saved. That load matches the scheme
        // exactly, so scheme 0 status rows are never flipped.
        List<DynamicObject> needUpdateSts = new ArrayList<>(10);
        for (DynamicObject rep : reports) {
            String orgid = rep.getString("org.id");
            String bpid = rep.getString("process.id");
            // Each template linked to the changed report's formula is checked separately against
            // the remaining unpassed reports.
            rep.getDynamicObjectCollection("chkformula.multitemplate").forEach(tmp -> {
                //是否需要更新状态表
                String key1 = orgid  + "|" +tmp.get("fbasedataid.id") + "|" + bpid;
                // No enabled unpassed report is left for this org, template and process, so only
                // UNPASS rows become PASS. Rows with any other status are left as they are.
                if (!reportSet.contains(key1)) {
                    //获取原来未通过状态如果是未通过，更新为通过
                    Arrays.stream(queryStatus).filter(sts -> orgid.equals(sts.getString("org.id"))
                            && tmp.getString("fbasedataid.id").equals(sts.getString("tmp.id")) && bpid.equals(sts.getString("process.id"))).forEach(status -> {
                    if (status.getInt("checkedstatus") == ChkStatusEnum.UNPASS.getStatus()) {
                        status.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
                        status.set("chkresult", ChkStatusEnum.PASS.getStatus());
                        status.set("modifytime", TimeServiceHelper.now());
                        needUpdateSts.add(status);
                    }
                    });
                }

                else {
                    // An unpassed report still exists, so a PASS row is turned back to UNPASS.
                    // Other statuses are again left as they are.
                    Arrays.stream(queryStatus).filter(sts -> orgid.equals(sts.getString("org.id"))
                            && tmp.getString("fbasedataid.id").equals(sts.getString("tmp.id")) && bpid.equals(sts.getString("process.id"))).forEach(status -> {
                    if (status.getInt("checkedstatus") == ChkStatusEnum.PASS.getStatus()) {
                        status.set("checkedstatus", ChkStatusEnum.UNPASS.getStatus());
                        status.set("chkresult", ChkStatusEnum.UNPASS.getStatus());
                        status.set("modifytime", TimeServiceHelper.now());
                        needUpdateSts.add(status);
                    }
                    });
                }
            });
        }
        // All changed rows are saved in one call; the array may be empty.
        SaveServiceHelper.save(needUpdateSts.toArray(new DynamicObject[0]));
    }


    /**
     * 获取模板勾稽状态
     * key: 模板编码
     * value：Pair左边ERPT，右边RPT
     */
    @SDKMark
    public static Map<String,Pair<ChkStatusEnum,ChkStatusEnum>> getTemplateChkStatus(List<Long> reportIds){
        // Reads the given reports; the key is the template number and the pair holds (ERptProcess
        // status, RptProcess status).
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_chkreport", "model,scenario,year,period,org,process,chkformula.multitemplate.fbasedataid.number",
                new QFilter[]{
                        new QFilter("id", "in", reportIds)
                });
        // An empty or unmatched id list is rejected instead of returning an empty map.
        if (CollectionUtils.isEmpty(reports)){
            throw new KDBizException("cannot find any reports!");
        }

        // Template numbers come from every report, but model, org, period, year and scenario come
        // from the first report only.
        Set<String> templateNumbers = new HashSet<>();
        reports.forEach(report->templateNumbers.add(report.getString("chkformula.multitemplate.fbasedataid.number")));

        // 取第一个
        DynamicObject dynamicObject = reports.get(0);

        long modelId = dynamicObject.getLong("model");
        long orgId = dynamicObject.getLong("org");
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);

        // Status is read for the org and all its share nodes. For a share node, the share nodes of
        // its base node are added instead.
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelId, orgId);
        if (entityNode.isShare()) {
            entityNode.getBaseTreeNode().getShareNodes().forEach(node->{
                orgIds.add(node.getId());
            });
        }else {
            entityNode.getShareNodes().forEach(node->{
                orgIds.add(node.getId());
            });
        }

        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("org", "in",orgIds);
        qFilter.and("period", "=",dynamicObject.getLong("period"));
        qFilter.and("year", "=",dynamicObject.getLong("year"));
        qFilter.and("scenario", "=",dynamicObject.getLong("scenario"));

        String modelNumber = MemberReader.findModelNumberById(modelId);


        List<Long> erptProcessIds = new ArrayList<>();
        List<Long> rptProcessIds = new ArrayList<>();
        ParamConstant.ERptProcess.forEach(bp -> erptProcessIds.add(MemberReader.findProcessMemberByNum(modelNumber, bp).getId()));
        ParamConstant.RptProcess.forEach(bp -> rptProcessIds.add(MemberReader.findProcessMemberByNum(modelNumber, bp).getId()));

        // Rows of both stages are read in one query and split later by collectResult.
        qFilter.and("process", "in", CollectionUtils.union(erptProcessIds,rptProcessIds));


        qFilter.and("tmp.number","in",templateNumbers);

        DynamicObjectCollection status = QueryServiceHelper.query("bcm_status","tmp.number,process,chkresult,isnewgenerate,currency.number",
                new QFilter[]{qFilter});
        Map<String,Pair<ChkStatusEnum, ChkStatusEnum>> result = new HashMap<>();
        // No status rows gives an empty map, not UNCHECK entries.
        if (CollectionUtils.isEmpty(status)){
            return result;
        }

        Map<String,ChkStatusEnum> erptResult = new HashMap<>();
        Map<String,ChkStatusEnum> rptResult = new HashMap<>();
        for (DynamicObject s : status) {
            // Any row not generated as new aborts the whole call with a request to rerun the
            // check.
            if (!ChkStatusGenEnum.NEW.getGenerateType().equals(s.getString("isnewgenerate"))){
                throw new KDBizException(ResManager.loadKDString("存在旧版本数据，请先在报表重新进行勾稽检查！", "ChkCheckStatusHelper_1", "fi-bcm-business"));
            }
            // Each row is offered to both maps; collectResult keeps it only in the map whose
            // process list contains its process.
            collectResult(erptProcessIds,erptResult,s);
            collectResult(rptProcessIds,rptResult,s);
        }

        // A template found only under ERptProcess gets UNCHECK for RptProcess, and one found only
        // under RptProcess gets UNCHECK for ERptProcess.
        erptResult.forEach((k,v)->result.putIfAbsent(k,Pair.onePair(v,rptResult.containsKey(k)?rptResult.get(k):ChkStatusEnum.UNCHECK)));
        rptResult.forEach((k,v)->result.putIfAbsent(k,Pair.onePair(ChkStatusEnum.UNCHECK,v)));
        return result;
    }

    /**
     * Merges one status row into result when its process is in processIds. UNPASS is never
     * replaced, and PASS is replaced only by an UNPASS chkresult. Any other stored value is
     * overwritten by the row's status when getStatusEnum maps it. Example: NOFORMULA then PASS
     * leaves PASS; PASS then UNPASS leaves UNPASS.
     */
    private static void collectResult(List<Long> processIds, Map<String, ChkStatusEnum> result, DynamicObject s) {
        if (processIds.contains(s.getLong("process"))){
            String templateNumber = s.getString("tmp.number");
            if (result.get(templateNumber) == ChkStatusEnum.UNPASS){//节点不通过，维持原样
                return;
            }
            int chkresult = s.getInt("chkresult");
            if (result.get(templateNumber) == ChkStatusEnum.PASS && chkresult != ChkStatusEnum.UNPASS.getStatus()){
                return;
            }
            ChkStatusEnum statusEnum = ChkStatusEnum.getStatusEnum(chkresult);

            if (statusEnum != null){
                result.put(templateNumber,statusEnum);
            }
        }
    }

    /**
     * Returns a status per (org id, process id). Orgs whose key ChkCheckServiceHelper.isKeyValid
     * accepts are marked CHECKING without a query. Other orgs are read from whole-org status rows,
     * with PASS as the default for keys that have rows but no matching one.
     */
    public static Map<SingleDimComposition, ChkStatusEnum> queryOrgChkCheckStatus(MergeOrgChkCheckStatus mergeOrgChkCheckStatus){
        LOG.info("queryOrgChkCheckStatus param:"+ mergeOrgChkCheckStatus);
        Map<SingleDimComposition,ChkStatusEnum> statusMap = new HashMap<>();
        List<EntityDimensionVO> org = mergeOrgChkCheckStatus.getOrg();
        Set<Long> validOrgIds = new HashSet<>();
        Set<Long> validCurrencyIds = new HashSet<>();
        Map<Long,EntityDimensionVO> orgId2DimensionVO = new HashMap<>();
        Map<Long,Long> orgBaseId2orgId = new HashMap<>();
        Map<Long, String> processId2Number = new HashMap<>();
        org.forEach(entityDimensionVO -> {
            String key = ChkCheckServiceHelper.generateKey(mergeOrgChkCheckStatus.getModelNumber(),entityDimensionVO.getNumber(), mergeOrgChkCheckStatus.getScenarioNumber(),mergeOrgChkCheckStatus.getYearNumber(),mergeOrgChkCheckStatus.getPeriodNumber());
            // Every requested process id gets CHECKING for this org, and the org is not added to
            // the query sets.
            if(ChkCheckServiceHelper.isKeyValid(key)){
                mergeOrgChkCheckStatus.getProcessIds().forEach(processId->{
                    ChkStatusEnum cse = statusMap.putIfAbsent(new SingleDimComposition(entityDimensionVO.getId(), processId),ChkStatusEnum.CHECKING);
                });
            } else {
                // Both the org id and its base member id are queried, and a row stored under the
                // base member is mapped back to the org id. Both the EC and the PC currency are
                // queried; the stage decides which one counts.
                orgId2DimensionVO.put(entityDimensionVO.getId(),entityDimensionVO);
                orgBaseId2orgId.put(entityDimensionVO.getBaseMemberId(),entityDimensionVO.getId());
                validOrgIds.add(entityDimensionVO.getId());
                validOrgIds.add(entityDimensionVO.getBaseMemberId());
                validCurrencyIds.add(entityDimensionVO.getEcCurrencyId());
                validCurrencyIds.add(entityDimensionVO.getPcCurrencyId());
            }
        });
        // Process numbers let the loop below test whether a row's process is an ERptProcess
        // member.
        mergeOrgChkCheckStatus.getProcess().forEach(vo->{
            String s = processId2Number.put(vo.getId(), vo.getNumber());
        });
        QFilter qFilter = QFilter.of("scenario=? and year=? and period=?",
                mergeOrgChkCheckStatus.getScenarioId(), mergeOrgChkCheckStatus.getYearId(), mergeOrgChkCheckStatus.getPeriodId());
        qFilter.and(new QFilter("currency","in",validCurrencyIds));
        qFilter.and(new QFilter("org","in",validOrgIds));
        qFilter.and(new QFilter("process","in",mergeOrgChkCheckStatus.getProcessIds()));
        // tmp = 0 selects org-level rows rather than per-template rows, and only new-generation
        // rows are read.
        qFilter.and(new QFilter("tmp", "=", 0L));
        qFilter.and(new QFilter("isnewgenerate", "=",ChkStatusGenEnum.NEW.getGenerateType()));
        // Newest first together with computeIfAbsent means the newest matching row for each org and
        // process decides.
        DynamicObjectCollection status = QueryServiceHelper.query("bcm_status","org,process,currency,checkedstatus", qFilter.toArray(),"modifytime desc");
        // Records every key that has at least one row, so that a default can be applied after the
        // loop.
        Set<SingleDimComposition> seenKeys = new HashSet<>();
        status.forEach(dy->{
            SingleDimComposition key;
            // Rows stored under a base member id are keyed by the requested org id, so both ids
            // fold into one entry.
            if(orgBaseId2orgId.containsKey(dy.getLong("org"))){
                key =  new SingleDimComposition(orgBaseId2orgId.get(dy.getLong("org")), dy.getLong("process"));
            }else {
                key = new SingleDimComposition(dy.getLong("org"), dy.getLong("process"));
            }
            seenKeys.add(key);
            statusMap.computeIfAbsent(key,(k)->{
                // An ERptProcess row counts only in the org's EC currency, and any other process
                // only in its PC currency. A status that getStatusEnum cannot map also leaves the
                // key open for later rows.
                if(orgId2DimensionVO.containsKey(k.getOrgId())){
                    if(ParamConstant.ERptProcess.contains(processId2Number.get(dy.getLong("process")))
                            && dy.getLong("currency") ==orgId2DimensionVO.get(k.getOrgId()).getEcCurrencyId()){
                        return  ChkStatusEnum.getStatusEnum(dy.getInt("checkedstatus"));
                    }else if(!ParamConstant.ERptProcess.contains(processId2Number.get(dy.getLong("process")))
                            && dy.getLong("currency") ==orgId2DimensionVO.get(k.getOrgId()).getPcCurrencyId()){
                        return  ChkStatusEnum.getStatusEnum(dy.getInt("checkedstatus"));
                    }
                }
                // A row whose currency does not match the process stage, or whose org was not
                // requested, is skipped; such a key counts as PASS only if no matching row exists.
                return null;
            });
        });
        // Keys already set, including CHECKING ones, are kept. Only keys with rows but no accepted
        // row become PASS; keys with no rows at all get no entry.
        seenKeys.forEach(k -> statusMap.putIfAbsent(k, ChkStatusEnum.PASS));
        LOG.info("queryOrgChkCheckStatus return:"+ statusMap);
        return statusMap;
    }

    /**
     * Reports whether any new-generation org-level row (tmp = 0) exists for the given orgs and
     * processes in the scenario, year and period; no model filter is applied.
     */
    public static boolean checkHasNewStatus(MergeOrgChkCheckStatus mergeOrgChkCheckStatus){
        QFilter qFilter = QFilter.of("scenario=? and year=? and period=?",
                mergeOrgChkCheckStatus.getScenarioId(), mergeOrgChkCheckStatus.getYearId(), mergeOrgChkCheckStatus.getPeriodId());
        qFilter.and(new QFilter("org","in",mergeOrgChkCheckStatus.getOrgIds()));
        qFilter.and(new QFilter("process","in",mergeOrgChkCheckStatus.getProcessIds()));
        qFilter.and(new QFilter("tmp", "=", 0L));
        qFilter.and(new QFilter("isnewgenerate", "=",ChkStatusGenEnum.NEW.getGenerateType()));
        return QueryServiceHelper.exists("bcm_status",qFilter.toArray());
    }


}
