package kd.fi.bcm.business.chkcheck.serviceHelper;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkMember;
import kd.fi.bcm.business.chkcheck.model.MemberRangeEntry;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;
import kd.fi.bcm.common.util.MemberRangeUtil;

import org.apache.commons.collections.CollectionUtils;

public class ChkCheckServiceHelper {

    /**
     * 过程处理需要的范围参数
     */
    public static class RangeStatus {
        // 是否维度设置范围内
        private boolean isInner = true;
        private boolean isUnScope = false;
    }

    /**
     * 构建校验结果的键
     */
    public static String buildKey(DynamicObject obj) {
        long chkformula = obj.getLong("chkformula.id");
        // A missing process or currency becomes the literal text "null", so the key always has all
        // three parts.
        String process = StringUtils.isEmpty(obj.getString("process.number") ) ? "null" : obj.getString("process.number");
        String currency = StringUtils.isEmpty(obj.getString("currency.number")) ? "null" : obj.getString("currency.number");
        return getResultkey(chkformula, process, currency);
    }

    public static void fillCurrency(ICalContext ctx, long modelId) {
        String[] ecCcyAndPcCcy = ChkCheckServiceHelper.getEcCcyAndPcCcy(ctx, modelId);
        String ecCurrency = ecCcyAndPcCcy[0];
        String pcCurrency = ecCcyAndPcCcy[1];
        ctx.setProperty("ecCurrency", ecCurrency);
        ctx.setProperty("pcCurrency", pcCurrency);
        if (ctx.getProperty("filter") != null) {
            Map<String, String> memmap = (Map<String, String>) ctx.getProperty("filter");
            ctx.setProcess(memmap.get(DimTypesEnum.PROCESS.getNumber()));
        }
        // This reads the currencies set just above, so it must stay after them.
        transferNoneSpecificCurrency(ctx, (String) ctx.getProperty("ecCurrency"), (String) ctx.getProperty("pcCurrency"));
        // The currency id is only looked up when a currency is set. A currency number unknown to
        // the cube fails here.
        if (StringUtils.isNotEmpty(ctx.getCurrency())) {
            long currencyId = MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), ctx.getCurrency()).getId();
            ctx.setProperty("currencyId", currencyId);
        }
    }

    /**
     * Decides whether the current process and currency may be checked. Either it sets the process
     * list, or it sets "skipcheck" with a message.
     */
    public static void fillProcessListByProcess(ICalContext ctx) {
        String  process = ctx.getProcess();
        if (ParamConstant.ERptProcess.contains(process)) {
            if (isEcCurrency(ctx, (String) ctx.getProperty("ecCurrency"))) {
                ctx.setProperty("mcstatus", ParamConstant.CHECK_ORG_ERPT);
                ctx.setProcessList(ParamConstant.ERptProcess);
            } else {
                ctx.setProperty("skipcheck", ResManager.loadKDString("\u5f53\u524d\u8fc7\u7a0b\u53ea\u5141\u8bb8\u6821\u9a8c\u5f53\u524d\u7ec4\u7ec7\u672c\u4f4d\u5e01\u5e01\u522b\u3002", "ChkCheckServiceHelper_12", "fi-bcm-business", new Object[]{}));
            }
        } else if (ParamConstant.RptProcess.contains(process)) {
            if (isParentCurrency(ctx, (String) ctx.getProperty("pcCurrency"))) {
                ctx.setProperty("mcstatus", ParamConstant.CHECK_ORG_RPT);
                ctx.setProcessList(ParamConstant.RptProcess);
            } else if (isEcCurrency(ctx, (String) ctx.getProperty("ecCurrency"))) {
                ctx.setProperty("skipcheck", ResManager.loadKDString("\u5f53\u524d\u8fc7\u7a0b\u4e0d\u5141\u8bb8\u6821\u9a8c\u5f53\u524d\u7ec4\u7ec7\u672c\u4f4d\u5e01\u5e01\u522b\u3002", "ChkCheckServiceHelper_13", "fi-bcm-business", new Object[]{}));
            } else {
                // Any other currency still runs the Rpt processes, but without an mcstatus.
                ctx.setProcessList(ParamConstant.RptProcess);
            }
        } else {
            // Every other process is only checked in the parent currency, and only for that one
            // process.
            if (!isParentCurrency(ctx, (String) ctx.getProperty("pcCurrency"))) {
                ctx.setProperty("skipcheck", ResManager.loadKDString("\u5f53\u524d\u8fc7\u7a0b\u53ea\u5141\u8bb8\u6821\u9a8c\u4e0a\u7ea7\u7ec4\u7ec7\u672c\u4f4d\u5e01\u5e01\u522b\u3002", "ChkCheckServiceHelper_14", "fi-bcm-business", new Object[]{}));
            } else {
                ctx.setProperty("mcstatus", ParamConstant.CHECK_PARENT_ORG_ERPT);
                ctx.setProcessList(Collections.singletonList(process));
            }
        }
    }

    public static boolean pcNotInvolved(ICalContext ctx) {
        // True when there is no parent currency, or when it equals the entity currency.
        return StringUtils.isEmpty((String) ctx.getProperty("pcCurrency")) || ctx.getProperty("pcCurrency").equals(ctx.getProperty("ecCurrency"));
    }

    public static String getCurrency(ICalContext ctx, String process, String currency) {
        // Only null is replaced; an empty string is returned unchanged. ERpt processes use the
        // entity currency, and others use the parent currency, falling back to the entity
        // currency.
        if (currency == null) {
            if (ParamConstant.ERptProcess.contains(process)) {
                currency = (String) ctx.getProperty("ecCurrency");
            } else {
                currency = StringUtils.isEmpty((String) ctx.getProperty("pcCurrency")) ? (String) ctx.getProperty("ecCurrency"): (String) ctx.getProperty("pcCurrency");
            }
        }
        return currency;
    }

    public static void fillBpNumber2Id(ICalContext ctx) {
        Map<Long, IDNumberTreeNode> processes = MemberReader.getAllNodeFromCache("bcm_processmembertree", ctx.getModelId());
        Map<String, Long> bp_Number2Id = new HashMap();
        processes.forEach((id, process) -> {
            // Shared nodes are skipped so each number maps to the id of its non-shared member.
            if (process.isShare()) {
                return;
            }
            bp_Number2Id.put(process.getNumber(), process.getId());
        });
        ctx.setBpNumber2Id(bp_Number2Id);
    }

    /**
     * Maps a template number to the ids of formulas that list it, but each formula's first
     * matching template is skipped. Templates are ordered by number, ignoring case, so with
     * templates "B", "a" and "C" all in templateNumbers the order is a, B, C. "a" is skipped, and
     * B and C each get this formula's id.
     */
    public static Map<String, List<Long>> noReportTemplate2FormulaSetting(List<String> templateNumbers, DynamicObject[] dynamicObjects) {
        Map<String, List<Long>> map = new HashMap<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection multitemplate = dynamicObject.getDynamicObjectCollection("multitemplate");
            if (CollectionUtils.isNotEmpty(multitemplate)) {
                // Sorts the formula's own collection in place, so callers see the new order
                // afterwards.
                multitemplate.sort((dy1, dy2) -> dy1.getString("fbasedataid.number").compareToIgnoreCase(dy2.getString("fbasedataid.number")));

                boolean isAllocate = false;
                for (DynamicObject t : multitemplate) {
                    String tempNum = t.getString("fbasedataid.number");
                    if (templateNumbers.contains(tempNum)) {
                        if (isAllocate) {
                            map.computeIfAbsent(tempNum, k -> new ArrayList<Long>()).add(dynamicObject.getLong("id"));
                        } else {
                            isAllocate = true;
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * 校验公式配置是否一致
     */
    public static boolean isChkSettingSame(List<DynamicObject> oldresults, Set<String> leftAndRightFormula) {
        // True when every old result's left and right formula pair, joined with "@@@", is still in
        // the set. An empty list gives true, and extra pairs in the set are ignored.
        return oldresults.stream().allMatch(dy -> {
            String fulllformula = dy.getString("fulllformula");
            String fullrformula = dy.getString("fullrformula");
            return leftAndRightFormula.contains(fulllformula + "@@@" + fullrformula);
        });
    }

    /**
     * Only the scenario, entity and process ranges are written, as "short
     * number:range[member],...;".
     */
    public static String buildChkScope(ChkFormulaModel ckm) {
        StringBuilder str = new StringBuilder();
        List<MemberRangeEntry> memberRangeEntries = ckm.getMemberRangeEntries();
        for (MemberRangeEntry entry : memberRangeEntries) {
            Dimension dimension = entry.getDimension();
            if (!DimTypesEnum.SCENARIO.getShortNumber().equals(dimension.getShortNumber()) && !DimTypesEnum.ENTITY.getShortNumber().equals(dimension.getShortNumber()) && !DimTypesEnum.PROCESS.getShortNumber().equals(dimension.getShortNumber())) {
                continue;
            }
            if (DimTypesEnum.ENTITY.getShortNumber().equals(dimension.getShortNumber())) {
                // Entity members are split by limit type. Inbound members are written under
                // ValidEntities and all others under InvalidEntities. The groups come from a
                // HashMap, so their order is not fixed.
                Map<String, List<ChkMember>> orgMap = entry.getAllMembProperties().stream().collect(Collectors.groupingBy(ChkMember::getLimittype));
                for (Map.Entry<String, List<ChkMember>> listEntry : orgMap.entrySet()) {
                    if (ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType().equals(listEntry.getKey())) {
                        str.append("ValidEntities").append(":");
                    } else {
                        str.append("InvalidEntities").append(":");
                    }
                    List<String> memberList = new ArrayList<>(listEntry.getValue().size());
                    for (ChkMember member : listEntry.getValue()) {
                        memberList.add(MemberRangeUtil.getMemberRangeNumber(member.getScope()) + "[" + member.getNumber() + "]");
                    }
                    str.append(String.join(",", memberList)).append(";");
                }
                continue;
            }
            str.append(dimension.getShortNumber()).append(":");

            List<String> memberList = new ArrayList<>(entry.getAllMembProperties().size());
            for (ChkMember member : entry.getAllMembProperties()) {
                memberList.add(MemberRangeUtil.getMemberRangeNumber(member.getScope()) + "[" + member.getNumber() + "]");
            }
            str.append(String.join(",", memberList)).append(";");

        }
        return str.toString();
    }

    /**
     * 适用维度
     */
    public static String buildChkSuitDim(ChkFormulaModel ckm) {
        StringBuilder str = new StringBuilder();
        List<MemberRangeEntry> memberRangeEntries = ckm.getMemberRangeEntries();
        for (MemberRangeEntry entry : memberRangeEntries) {
            Dimension dimension = entry.getDimension();
            if (DimTypesEnum.SCENARIO.getShortNumber().equals(dimension.getShortNumber()) || DimTypesEnum.ENTITY.getShortNumber().equals(dimension.getShortNumber()) || DimTypesEnum.PROCESS.getShortNumber().equals(dimension.getShortNumber())) {
                continue;
            }
            str.append(dimension.getShortNumber()).append(":");

            List<String> memberList = new ArrayList<>(entry.getAllMembProperties().size());
            for (ChkMember member : entry.getAllMembProperties()) {
                memberList.add(MemberRangeUtil.getMemberRangeNumber(member.getScope()) + "[" + member.getNumber() + "]");
            }
            str.append(String.join(",", memberList)).append(";");
        }
        return str.toString();
    }

    public static boolean isCheckDimCombOver(ChkFormulaModel ckm) {
        Map<String, List<String>> numberMap = new LinkedHashMap<>(16);
        List<MemberRangeEntry> mres = ckm.getMapdim();
        // Process entries are added to the mapped dimensions so process members count toward the
        // combination total. Keys are short numbers, so a dimension that appears twice keeps only
        // its last member count.
        List<MemberRangeEntry> bpMres = ckm.getMemberRangeEntries().stream().filter(mre -> mre.getDimension().getShortNumber().equals(DimTypesEnum.PROCESS.getShortNumber())).collect(Collectors.toList());
        mres.addAll(bpMres);
        mres.forEach(mre -> {
            Set<String> membnums = new HashSet<>(10);
            fillAllNumbers(ckm, mre, membnums);
            numberMap.put(mre.getDimension().getShortNumber(), Lists.newArrayList(membnums));
        });
        // The product of distinct member counts per dimension. No entries gives 1, and any
        // dimension with no members gives 0. For example, 100 × 50 × 100 = 500,000 reaches the
        // limit.
        long combCount = numberMap.values().stream().mapToLong(List::size).reduce(1L, (a, b) -> a * b);
        return combCount >= 500_000;
    }

    public static Map<Long, DynamicObject> getEffectiveFormulaSetting(ICalContext ctx) {
        List<ChkFormulaModel> ckms = new ArrayList<>();
        Map<Long, List<String>> formulaId2Process = new HashMap<>();
        // These containers are put on the context before the empty check, so callers always find
        // them, even when no formula is enabled.
        Map<String, List<DynamicObject>> temp2FormulaId = new HashMap<>();
        ctx.setProperty("temp2formulaid", temp2FormulaId);
        ctx.setProperty("batchformulaid2process", formulaId2Process);
        ctx.setProperty("ckms", ckms);
        DynamicObject[] allFormulaListByCTX = ChkCheckServiceHelper.getAllFormulaListByCTX(ctx, CHKFormulaStatusEnum.enable.getIndex());
        Map<Long, DynamicObject> removeNotEffective = new HashMap<>();
        if (allFormulaListByCTX.length < 1) {
            return removeNotEffective;
        }
        long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
        Map<String, Map<Long, DynamicObject>> memberMap = ChkCheckServiceHelper.getMemberData(allFormulaListByCTX);
        List<String> ecAndPcProcess = new ArrayList<>();
        ecAndPcProcess.addAll(ParamConstant.ERptProcess);
        ecAndPcProcess.addAll(ParamConstant.RptProcess);
        // Covers both the ERpt and Rpt processes while the process ids are resolved. The list is
        // emptied again before returning.
        ctx.setProcessList(ecAndPcProcess);
        ChkCheckServiceHelper.fillBpNumber2Id(ctx);
        ChkCheckServiceHelper.fillProcessIdsByProcessList(ctx);
        for (DynamicObject formulaObj : allFormulaListByCTX) {
            DynamicObjectCollection multitemplate = formulaObj.getDynamicObjectCollection("multitemplate");
            if (CollectionUtils.isEmpty(multitemplate)) {
                continue;
            }
            if (!isInnerCslscheme(formulaObj, (Long) ctx.getProperty("cslSchemeId"))) {
                continue;
            }
            if (!ConvertDifferenceHandle.isApply((Long) ctx.getProperty("yearId"), (Long) ctx.getProperty("periodId"), formulaObj.getDynamicObjectCollection("effective"), yearIdsList)) {
                continue;
            }
            ChkFormulaModel ckm = new ChkFormulaModel();
            ckm.loadDynaObj2ModelEx(formulaObj, memberMap);
            ckms.add(ckm);
            // Reset for each formula so that only entries from this formula's removeProcess are
            // merged below.
            ctx.setProperty("report_process", new HashMap<>());
            RangeStatus status = new RangeStatus();
            removeProcess(ctx, ckm, status);
            if (status.isInner) {
                formulaId2Process.putAll((Map<Long, List<String>>) ctx.getProperty("report_process"));
                removeNotEffective.putIfAbsent(formulaObj.getLong("id"), formulaObj);
                //模板映射公式
                for (DynamicObject t : multitemplate) {
                    String tempNum = t.getString("fbasedataid.number");
                    temp2FormulaId.computeIfAbsent(tempNum, k -> new ArrayList<DynamicObject>()).add(formulaObj);
                }
            }
        }
        // Clears the process list and the temporary properties so later steps on the same context
        // do not inherit them.
        ctx.getProcessList().clear();
        ctx.setProperty("processIds",null);
        ctx.setProperty("report_process",null);
        return removeNotEffective;
    }

    /**
     * 获取校验结果。
     */
    @SDKMark
    public static List<DynamicObject> getChkReport(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, Long currencyId, String templateNumber, Long chkcheckUser, Date chkcheckDate, String selectFields) {
        // Model, scenario, year and period are required; org and currency only narrow the result
        // when given.
        if (modelId == null) {
            throw new IllegalArgumentException("modelId can not be null!");
        }
        if (scenarioId == null) {
            throw new IllegalArgumentException("scenarioId can not be null!");
        }
        if (yearId == null) {
            throw new IllegalArgumentException("yearId can not be null!");
        }
        if (periodId == null) {
            throw new IllegalArgumentException("periodId can not be null!");
        }

        QFilter baseQf = new QFilter("model", "=", modelId)
                .and(new QFilter("scenario", "=", scenarioId))
                .and(new QFilter("year", "=", yearId))
                .and(new QFilter("period", "=", periodId));

        if (orgId != null) {
            baseQf.and(new QFilter("org", "=", orgId));
        }
        if (currencyId != null) {
            baseQf.and(new QFilter("currency", "=", currencyId));
        }

        // A condition that is always true, so the optional user and date conditions have something
        // to be added to.
        QFilter userAndTimeQf = new QFilter("1", "=", 1);
        if (chkcheckUser != null) {
            userAndTimeQf.and(new QFilter("modifier", "=", chkcheckUser));
        }
        if (chkcheckDate != null) {
            // Matches the whole calendar day of chkcheckDate in the server's default time zone,
            // from 00:00 up to the last nanosecond.
            LocalDate ld = chkcheckDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDateTime ldtMin = LocalDateTime.of(ld, LocalTime.MIN);
            LocalDateTime ldtMax = LocalDateTime.of(ld, LocalTime.MAX);
            userAndTimeQf.and(new QFilter("modifytime", ">=", ldtMin))
                    .and(new QFilter("modifytime", "<=", ldtMax));
        }

        if (StringUtils.isEmpty(selectFields)) {
            // The default fields include chkformula.multitemplate, which the template filter below
            // reads. A custom field list must include it when templateNumber is given.
            selectFields = "id,chkresulttype,chkformula.chkeffecttype,chkformula.number,chkformula.name,"
                    + "chkformula.multitemplate,currency.name,process.name,org.name,orgparent.name,"
                    + "note,modifier.name,modifytime,forcedpasser.name,forcedpasstime";
        }
        List<DynamicObject> chkReports = Arrays.stream(BusinessDataServiceHelper.load("bcm_chkreport", selectFields
                , new QFilter[]{baseQf,
                        userAndTimeQf,
                        new QFilter("chkformula.status", "=", CHKFormulaStatusEnum.enable.getIndex())}))
                .collect(Collectors.toList());

        if (templateNumber != null) {
            // Only version 1 of the template is considered.
            long templateId = QueryServiceHelper.queryOne("bcm_templateentity", "id",
                            new QFilter[]{new QFilter("model", "=", modelId),
                                    new QFilter("number", "=", templateNumber),
                                    new QFilter("versionnumber", "=", BigDecimal.ONE)})
                    .getLong("id");
            // 检查报表查询条件中添加模板的筛选
            DynamicObjectCollection status = QueryServiceHelper.query("bcm_status", "tmp",
                    new QFilter[]{baseQf, new QFilter("tmp", "=", Long.valueOf(templateId))});
            // With no status row for this template under the same base conditions, no report is
            // returned.
            if (status.isEmpty()) {
                return Collections.emptyList();
            }
            for (Iterator<DynamicObject> iterator = chkReports.iterator(); iterator.hasNext(); ) {
                DynamicObject next = iterator.next();
                List<Long> allowTempIds = next.getDynamicObjectCollection("chkformula.multitemplate").stream()
                        .map(r -> r.getLong("fbasedataid.id"))
                        .collect(Collectors.toList());
                // Drops reports whose formula is not assigned to the requested template.
                if (!allowTempIds.contains(templateId)) {
                    iterator.remove();
                }
            }
        }

        return chkReports;
    }

    public static long findTotalProcess(String modelNum, long processId) {
        IDNumberTreeNode node = findTotalProcessNode(modelNum, processId);
        return node.getId();
    }

    public static IDNumberTreeNode findTotalProcessNode(String modelNum, long processId) {
        IDNumberTreeNode node = MemberReader.findProcessMemberById(modelNum, processId);
        String process = node.getNumber();
        // A child process resolves to its parent total process; any other process returns its own
        // node.
        if (ParamConstant.CHILD_PROCESS_2_PARENT.containsKey(process)) {
            String totalProcess = (String) ParamConstant.CHILD_PROCESS_2_PARENT.get(process);
            node = MemberReader.findProcessMemberByNum(modelNum, totalProcess);
        }
        return node;
    }

    public static String generateKey(ICalContext ctx) {
        return generateKey(ctx.getCubeNumber(), ctx.getOrg(), ctx.getScenario(), ctx.getYear(), ctx.getPeriod());
    }

    public static String generateKey(String modelNumber, String org, String scenario, String year, String period) {
        // Yields "model|org|scenario|year|period". Guava's Joiner throws NullPointerException if
        // any part is null.
        return Joiner.on("|").join(modelNumber, org, new Object[]{scenario, year, period});
    }
}
