package kd.fi.bcm.business.chkcheck.serviceHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkResultModel;
import kd.fi.bcm.business.chkcheck.model.ChkStatusBuilder;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

public class ChkCheckServiceHelper {
    // 日志打印
    public static final Log LOG = LogFactory.getLog(ChkCheckServiceHelper.class);

    // Tracks whether an organization falls inside a check formula's range
    public static class RangeStatus {
        /**
         * Starts as inside and in scope. getOrgValidChkFormulaSettings creates a fresh instance
         * for every formula and organization pair, so no state carries over between pairs.
         */
        private boolean isInner = true;
        private boolean isUnScope = false;
    }

    /**
     * Saves the reports of all contexts in one transaction and returns false if it rolls back.
     * Check statuses are synced and written into results only after a successful save. Each result
     * is keyed by the real org id and the real template id looked up from the first-version
     * template id.
     */
    private static boolean batchSave(List<ICalContext> ctxList, Set<String> errMsgs,Map<Pair<Long, Long>, CheckResultenum> results, Map<Long, Long> firstTmpId2RealTmpId) {
    	 try (TXHandle txHandle = TX.required()) {
             List<DynamicObject> newReports = new ArrayList<>();
             List<DynamicObject> oldReports = new ArrayList<>();
             try {
                 ctxList.forEach(ctx -> {
                     List<DynamicObject> newReportAfterCheck = (List<DynamicObject>) ctx.getProperty("newReportAfterCheck");
                     if (newReportAfterCheck != null) {
                         newReports.addAll(newReportAfterCheck);
                     }
                     List<DynamicObject> oldReportAfterCheck = (List<DynamicObject>) ctx.getProperty("oldReportAfterCheck");
                     if (oldReportAfterCheck != null) {
                         oldReports.addAll(oldReportAfterCheck);
                     }
                 });
                 // New reports are saved before the reused old ones. Any failure in either save
                 // rolls back both.
                 SaveServiceHelper.save(newReports.toArray(new DynamicObject[0]));
                 SaveServiceHelper.save(oldReports.toArray(new DynamicObject[0]));
             } catch (Exception e) {
                 LOG.error("batchSave error!", e);
                 errMsgs.add(e.getMessage());
                 // The handle is closed by try-with-resources, so marking rollback here undoes
                 // both saves. The error message is kept for the caller.
                 txHandle.markRollback();
                 return false;
             }
         }

        // This runs outside the transaction block, so statuses sync only after the reports are
        // committed.
        ctxList.forEach(ctx -> {
            ChkStatusBuilder csb = (ChkStatusBuilder)ctx.getProperty("csb");
            if (csb != null) {
                Map<String, Pair<Integer, Integer>> tmpResults = csb.syncStatus(true);
                // A status of UNPASS maps to FAIL. Every other status maps to SUCCESS.
                tmpResults.forEach((k, v) -> results.put(Pair.onePair(getRealOrgId(ctx), firstTmpId2RealTmpId.get(LongUtil.toLong(k))), ((Integer)v.p1).intValue() == ChkStatusEnum.UNPASS.getStatus() ? CheckResultenum.FAIL : CheckResultenum.SUCCESS));
            }});
        return true;
    }

    /**
     * Deletes stale check reports before a new run. Orgs are split by currency into the "isEc" and
     * "isPc" buckets of the caller's ecMap, and each bucket gets its own process list and formula
     * list. ecMap is appended to, not cleared.
     */
    private static void batchDeleteReport(ICalContext ctx, Map<Long, List<Long>> chkFormulaSettings, Map<Long, String[]> org2CurMap, Map<String, List<Long>> ecMap) {
        Set<Long> orgIds = (Set<Long>)ctx.getProperty("selectorgids");
        orgIds.forEach(orgId -> {
            boolean isEc = isEc(org2CurMap, ctx.getCurrency(), orgId);
            if (isEc) {
                ecMap.computeIfAbsent("isEc", k -> new ArrayList<>()).add(orgId);
            } else {
                ecMap.computeIfAbsent("isPc", k -> new ArrayList<>()).add(orgId);
            }});
        Map<String, Long> bpNumber2Id = ctx.getBpNumber2Id();
        List<QFilter> fl = new ArrayList<>();
        fl.add(new QFilter("period", "=", ctx.getProperty("periodId")));
        fl.add(new QFilter("year", "=", ctx.getProperty("yearId")));
        fl.add(new QFilter("model", "=", ctx.getProperty("modelId")));
        fl.add(new QFilter("scenario", "=", ctx.getProperty("scenarioId")));
        // Scheme 0 is included so that reports not tied to a consolidation scheme are deleted too.
        fl.add(new QFilter("cslscheme", "in", Arrays.asList(new Long[] { (Long)ctx.getProperty("cslSchemeId"), Long.valueOf(0L) })));
        // Only reports with an empty note are deleted, and force-passed reports are always kept.
        fl.add(new QFilter("note", "=", ""));
        fl.add(new QFilter("chkresulttype", "!=", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex())));
        if (ecMap.containsKey("isEc")) {
            // Copies the shared filters so that the EC and PC deletes do not add conditions to
            // each other.
            List<QFilter> ecFilter = new ArrayList<>(fl);
            ecFilter.add(new QFilter("org", "in", ecMap.get("isEc")));
            ecFilter.add(new QFilter("process", "in", ParamConstant.ERptProcess.stream().map(bpNumber2Id::get).collect(Collectors.toList())));
            // Orgs without any valid formula add nothing to this list.
            ecFilter.add(new QFilter("chkformula", "in", ecMap.get("isEc").stream().flatMap(id -> chkFormulaSettings.containsKey(id) ? chkFormulaSettings.get(id).stream() : Stream.empty()).collect(Collectors.toList())));
            if (CollectionUtils.isNotEmpty(ecFilter))
                DeleteServiceHelper.delete("bcm_chkreport", ecFilter.toArray(new QFilter[0]));
        }
        if (ecMap.containsKey("isPc")) {
            List<QFilter> pcFilter = new ArrayList<>(fl);
            pcFilter.add(new QFilter("org", "in", ecMap.get("isPc")));
            pcFilter.add(new QFilter("process", "in", ParamConstant.RptProcess.stream().map(bpNumber2Id::get).collect(Collectors.toList())));
            pcFilter.add(new QFilter("chkformula", "in", ecMap.get("isPc").stream().flatMap(id -> chkFormulaSettings.containsKey(id) ? chkFormulaSettings.get(id).stream() : Stream.empty()).collect(Collectors.toList())));
            if (CollectionUtils.isNotEmpty(pcFilter))
                DeleteServiceHelper.delete("bcm_chkreport", pcFilter.toArray(new QFilter[0]));
        }
    }

    /**
     * Copies each named property, including null values, from source to dest.
     */
    private static void copyProperty(ICalContext source, ICalContext dest, String[] propertyName) {
        for (String property : propertyName)
            dest.setProperty(property, source.getProperty(property));
    }

    /**
     * The order matters. The member ids and collectTempAndOrg must run first, because later steps
     * read "tempnumbers", "selectorgids" and the ids from the context.
     */
    private static void prepareCommonData(ICalContext ctx) {
        long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
        long yearId = MemberReader.findFyMemberByNum(ctx.getCubeNumber(), ctx.getYear()).getId();
        long periodId = MemberReader.findPeriodMemberByNum(ctx.getCubeNumber(), ctx.getPeriod()).getId();
        long scenarioId = MemberReader.findScenaMemberByNum(ctx.getCubeNumber(), ctx.getScenario()).getId();
        ctx.setProperty("modelId", Long.valueOf(modelId));
        ctx.setProperty("yearId", Long.valueOf(yearId));
        ctx.setProperty("periodId", Long.valueOf(periodId));
        ctx.setProperty("scenarioId", Long.valueOf(scenarioId));
        ctx.setProperty("islink", "0");
        collectTempAndOrg(ctx);
        fillBpNumber2Id(ctx);
        Map<Long, DynamicObject> effectiveFormulaSetting = getEffectiveFormulaSetting(ctx);
        Map<String, List<Long>> noReportTemplate2FormulaSetting = noReportTemplate2FormulaSetting((List<String>)ctx.getProperty("tempnumbers"), effectiveFormulaSetting.values().toArray(new DynamicObject[0]));
        Set<Long> orgIds = (Set<Long>)ctx.getProperty("selectorgids");
        Map<Long, String[]> org2Currency = new HashMap<>();
        // Orgs missing from the entity tree get no currency entry. Slot 0 holds the org's own
        // currency and slot 1 holds its parent's currency.
        orgIds.forEach(id -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(Long.valueOf(modelId), id);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                org2Currency.putIfAbsent(id, new String[2]);
                org2Currency.get(id)[0] = node.getCurrency();
                org2Currency.get(id)[1] = node.getParent().getCurrency();
            }});
        ctx.setProperty("org2Currency", org2Currency);
        Map<Long, List<Long>> chkFormulaSettings = getOrgValidChkFormulaSettings(ctx);
        ctx.setProperty("batchcheckorg", chkFormulaSettings);
        ctx.setProperty("noreportsetting", noReportTemplate2FormulaSetting);
        QFilter qFilter = new QFilter("model", "=", ctx.getProperty("modelId"));
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "number,name", new QFilter[] { qFilter });
        ctx.setProperty("alltemplate", templates);
        ctx.setProperty("memberData", getMemberData(effectiveFormulaSetting.values().toArray(new DynamicObject[0])));
    }

    /**
     * Maps each selected org id to the ids of the check formulas whose range contains it. An org
     * is tested by its base node id plus the ids of all its shared nodes. Orgs that match no
     * formula have no entry.
     */
    private static Map<Long, List<Long>> getOrgValidChkFormulaSettings(ICalContext ctx) {
        List<ChkFormulaModel> ckms = (List<ChkFormulaModel>)ctx.getProperty("ckms");
        Map<Long, List<Long>> resultMap = new HashMap<>();
        Set<Long> selectOrgs = (Set<Long>)ctx.getProperty("selectorgids");
        ckms.forEach(ckm -> selectOrgs.forEach(orgId -> {
            RangeStatus status = new RangeStatus();
            IDNumberTreeNode baseTreeNode = MemberReader.findEntityMemberById(ctx.getCubeNumber(), orgId).getBaseTreeNode();
            List<IDNumberTreeNode> nodes = baseTreeNode.getShareNodes();
            List<Object> list = new ArrayList<>();
            nodes.forEach(node -> list.add(node.getId()));
            list.add(baseTreeNode.getId());
            boolean innerRange = isInnerRange(ckm, status, list.iterator());
            if (innerRange)
                resultMap.computeIfAbsent(orgId, k -> new ArrayList<>()).add(Long.valueOf(ckm.getId()));}));
        return resultMap;
    }

    /**
     * Builds the template id-to-number map for common template types, and a number-to-id map for
     * templates at version 1 only. It then collects template numbers and org ids from the selected
     * report list.
     */
    private static void collectTempAndOrg(ICalContext ctx) {
        DynamicObjectCollection reportlist = (DynamicObjectCollection)ctx.getProperty("selecttemplatelist");
        QFilter filter2 = (new QFilter("model", "=", ctx.getModelId())).and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number,versionnumber", new QFilter[] { filter2 });
        Map<Long, String> tempMap = new HashMap<>();
        Map<String, Long> firstVersionMap = new HashMap<>();
        for (DynamicObject dot : templates) {
            tempMap.put(Long.valueOf(dot.getLong("id")), dot.getString("number"));
            if (dot.getInt("versionnumber") == 1)
                firstVersionMap.put(dot.getString("number"), Long.valueOf(dot.getLong("id")));
        }
        ctx.setProperty("tempmap", tempMap);
        ctx.setProperty("firstversionmap", firstVersionMap);
        List<String> templateNumbers = new ArrayList<>();
        Set<Long> selectOrgs = new HashSet<>();
        reportlist.forEach(report -> {
            // A report whose template is not a common type contributes no template number. Its org
            // is still selected.
            String templateNumber = tempMap.get(Long.valueOf(report.getLong("template.id")));
            if (StringUtils.isNotEmpty(templateNumber))
                templateNumbers.add(templateNumber);
            selectOrgs.add(Long.valueOf(report.getLong("entity")));});
        ctx.setProperty("tempnumbers", templateNumbers);
        ctx.setProperty("selectorgids", selectOrgs);
        Collection<IDNumberTreeNode> orgs = MemberReader.getAllNodeByDimNum("Entity", ctx.getCubeNumber());
        Map<Long, String> orgMap = new HashMap<>(orgs.size());
        orgs.forEach(o -> orgMap.put(Long.valueOf(o.getId()), o.getNumber()));
        ctx.setProperty("orgmap", orgMap);
    }

    /**
     * Runs an EC check and then a PC check for every org on the schedule pool, and waits for all
     * of them. If every org succeeds, the result is COMPLETE with an empty message. If every org
     * fails, the result is FAIL. A partial failure is still COMPLETE, with the messages attached.
     */
    public static Pair<CheckResultenum, String> intelligentScheduleCheck(ICalContext ctx) {
        if (ChkSourceEnum.INTELLIGENT_SCHEDULE != ctx.getProperty("chksourcetype"))
            throw new KDBizException(ResManager.loadKDString("只支持智能调度场景。", "ChkCheckScheduleService_0", "fi-bcm-business", new Object[0]));
        List<Pair<String, Long>> orgList = (List<Pair<String, Long>>)ctx.getProperty("chk_org_list");
        if (CollectionUtils.isEmpty(orgList))
            throw new KDBizException(ResManager.loadKDString("组织信息不能为空。", "ChkCheckScheduleService_1", "fi-bcm-business", new Object[0]));
        if (orgList.size() > 1000)
            throw new KDBizException(ResManager.loadKDString("单次校验不能超过1000家组织。", "ChkCheckScheduleService_2", "fi-bcm-business", new Object[0]));
        // The count equals the org count, and each task counts down in finally, so await returns
        // even when a check throws.
        CountDownLatch countDownLatch = new CountDownLatch(orgList.size());
        AtomicBoolean complete = new AtomicBoolean(true);
        AtomicInteger failedCount = new AtomicInteger();
        Map<String, Set<String>> errorMsg = new ConcurrentHashMap<>();
        for (Pair<String, Long> org : orgList) {
        	 ThreadPoolService.runScheduleChkThread(() -> {
                         try {
                             // A context that is not a CalContext runs no check, yet it is still
                             // counted as done without error.
                             if (ctx instanceof CalContext) {
                                 CalContext singleOrgContext_ec = new CalContext(ctx.getCubeNumber(), (String)org.p1, ctx.getYear(), ctx.getPeriod(), ctx.getScenario(), null);
                                 singleOrgContext_ec.setProcessList(getEcProcessList(ctx));
                                 singleOrgContext_ec.setProperty("chksourcetype", ctx.getProperty("chksourcetype"));
                                 singleOrgContext_ec.setProperty("originalOrgId", org.p2);
                                 check(singleOrgContext_ec);
                                 CalContext singleOrgContext_pc = new CalContext(ctx.getCubeNumber(), (String)org.p1, ctx.getYear(), ctx.getPeriod(), ctx.getScenario(), null);
                                 singleOrgContext_pc.setProcessList(getPcProcessList(ctx));
                                 singleOrgContext_pc.setProperty("chksourcetype", ctx.getProperty("chksourcetype"));
                                 singleOrgContext_pc.setProperty("originalOrgId", org.p2);
                                 check(singleOrgContext_pc);
                             } 
                         } catch (Exception e) {
                             LOG.error("IntelligentScheduleCheck Exception!", e);
                             complete.set(false);
                             // Period-closed errors are grouped under their error code with the
                             // org numbers, so formatMsg can fill one message with the list of
                             // orgs. All other errors are grouped under the empty key with their
                             // raw messages.
                             if (e instanceof KDBizException && FiBcmErrorCode.matchErrorCode((KDException)e, "fi.bcm.periodClosedError")) {
                                 errorMsg.computeIfAbsent(((KDBizException)e).getErrorCode().getCode(), k -> new CopyOnWriteArraySet<>()).add(org.p1);
                             } else {
                                 errorMsg.computeIfAbsent("", k -> new CopyOnWriteArraySet<>()).add(e.getMessage());
                             } 
                             failedCount.getAndIncrement();
                         } finally {
                             countDownLatch.countDown();
                         } 
                     });
        } 
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            LOG.error("IntelligentScheduleCheck InterruptedException!", e);
            complete.set(false);
            errorMsg.computeIfAbsent("", k -> new LinkedHashSet<>()).add(e.getMessage());
            // Restores the interrupt flag. Tasks that have not finished may still be running.
            Thread.currentThread().interrupt();
        } 
        if (complete.get())
            return Pair.onePair(CheckResultenum.COMPLETE, StringUtils.getEmpty());
        if (failedCount.get() == orgList.size())
            return Pair.onePair(CheckResultenum.FAIL, formatMsg(errorMsg));
        return Pair.onePair(CheckResultenum.COMPLETE, formatMsg(errorMsg));
    }

    /**
     * Each group's text is appended without a separator. A group whose key has a message template
     * gets its values, joined with commas, formatted into that template. Otherwise the values are
     * joined as they are.
     */
    private static String formatMsg(Map<String, Set<String>> errorMsg) {
        StringBuilder errorMsgBuilder = new StringBuilder();
        errorMsg.forEach((k, v) -> {
            String message = FiBcmErrorCode.getMessage(k);
            if (StringUtils.isNotEmpty(message)) {
                errorMsgBuilder.append(String.format(message, new Object[] { String.join(",", v) }));
            } else {
                errorMsgBuilder.append(String.join(",", v));
            }});
        return errorMsgBuilder.toString();
    }

    /**
     * Keeps only the processes in ERptProcess. getPcProcessList keeps the rest, so the two lists
     * split the context's process list between them. An empty process list throws.
     */
    private static List<String> getEcProcessList(ICalContext ctx) {
        List<String> processList = ctx.getProcessList();
        if (CollectionUtils.isEmpty(processList))
            throw new KDBizException(ResManager.loadKDString("过程维度不能为空。", "ChkCheckScheduleService_3", "fi-bcm-business", new Object[0]));
        return processList.stream().filter(ParamConstant.ERptProcess::contains).collect(Collectors.toList());
    }

    private static List<String> getPcProcessList(ICalContext ctx) {
        List<String> processList = ctx.getProcessList();
        if (CollectionUtils.isEmpty(processList))
            throw new KDBizException(ResManager.loadKDString("过程维度不能为空。", "ChkCheckScheduleService_3", "fi-bcm-business", new Object[0]));
        return processList.stream().filter(p -> !ParamConstant.ERptProcess.contains(p)).collect(Collectors.toList());
    }

    /**
     * Builds a key such as 5, "P1", "C1" -> "5@P1@C1". deleteOldResult splits on "@", so process
     * and currency numbers must not contain "@".
     */
    public static String getResultkey(long chkformulaId, String process, String currency) {
        return chkformulaId + "@" + process + "@" + currency;
    }

    /**
     * Returns a stored report to reuse, or null. When the key is flagged true, the first report
     * with the same full left and full right formulas is moved into oldReportAfterCheck. It is
     * also removed from the candidate list, so it cannot be matched twice. Otherwise, the stored
     * results for the key are deleted. When allChkResultModel is given, it must contain the key,
     * because its value is unboxed.
     */
    public static DynamicObject getReport(ICalContext ctx, List<DynamicObject> oldReportAfterCheck, Map<String, List<DynamicObject>> oldresultmap, ChkResultModel resultModel,
            Map<String, Boolean> allChkResultModel) {
        String resultkey = getResultkey(resultModel.getSetid(), resultModel.getProcess(), resultModel.getCurrency());
        List<DynamicObject> reports = oldresultmap.get(resultkey);
        DynamicObject report = null;
        String fulllformula = resultModel.getFulllformula();
        String fullrformula = resultModel.getFullrformula();
        if (CollectionUtils.isNotEmpty(reports))
            if (allChkResultModel != null && allChkResultModel.get(resultkey).booleanValue()) {
                Optional<DynamicObject> matchedReport = reports.stream().filter(dy -> (fulllformula.equals(dy.getString("fulllformula")) && fullrformula.equals(dy.getString("fullrformula")))).findFirst();
                if (matchedReport.isPresent()) {
                    report = matchedReport.get();
                    oldReportAfterCheck.add(report);
                    reports.remove(report);
                }
            } else {
                String[] split = resultkey.split("@");
                deleteOldResult(ctx, oldresultmap, resultkey, split);
            }
        return report;
    }

    /**
     * Uses the parts of the split key: part 0 is the formula id, part 1 the process number, and
     * part 2 the currency number. The delete covers the context's "orgIds", and the key is then
     * dropped from the map.
     */
    private static void deleteOldResult(ICalContext ctx, Map<String, List<DynamicObject>> oldresultmap, String resultkey, String[] split) {
        List<QFilter> fl = new ArrayList<>();
        fl.add(new QFilter("model", "=", ctx.getProperty("modelId")));
        fl.add(new QFilter("year", "=", ctx.getProperty("yearId")));
        fl.add(new QFilter("period", "=", ctx.getProperty("periodId")));
        fl.add(new QFilter("scenario", "=", ctx.getProperty("scenarioId")));
        fl.add(new QFilter("org", "in", ctx.getProperty("orgIds")));
        long processId = MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), split[1]).getId();
        fl.add(new QFilter("process", "=", Long.valueOf(processId)));
        long currencyId = MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), split[2]).getId();
        fl.add(new QFilter("currency", "=", Long.valueOf(currencyId)));
        fl.add(new QFilter("chkformula", "=", Long.valueOf(Long.parseLong(split[0]))));
        DeleteServiceHelper.delete("bcm_chkreport", fl.toArray(new QFilter[0]));
        oldresultmap.remove(resultkey);
    }
}
