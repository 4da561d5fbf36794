package kd.fi.bcm.business.chkcheck.serviceHelper;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkMember;
import kd.fi.bcm.business.chkcheck.model.MemberRangeEntry;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.serviceHelper.ExpressionServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.ChkCheckReportModeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.collections.CollectionUtils;

public class ChkCheckServiceHelper {

    /**
     * Per-formula range verdict. It starts inside the range and in scope, and the range checks can
     * only clear it.
     */
    public static class RangeStatus {
        private boolean isInner = true;
        private boolean isUnScope = false;
    }

    /**
     * True only when a string parameter names the Process dimension and none names Currency. Each
     * dimension is taken from the text before the first dot, and a value without a dot counts
     * whole.
     */
    private static boolean needFillCurrency(FunctionExpr fun) {
        List<String> dimNums = fun.getParameters().stream().filter((parameter) -> {
            return parameter instanceof StringExpr;
        }).map((parameter) -> {
            return ((StringExpr) parameter).getValue().split("\\.")[0];
        }).collect(Collectors.toList());
        return dimNums.contains(DimTypesEnum.PROCESS.getShortNumber()) && !dimNums.contains(DimTypesEnum.CURRENCY.getShortNumber());
    }

    /**
     * Processes in ParamConstant.ERptProcess take ecCurrency. Every other process takes
     * pcCurrency, or ecCurrency when pcCurrency is empty.
     */
    private static void fillCurrency2Formula(ICalContext ctx, FunctionExpr fun, String dim) {
        if (ParamConstant.ERptProcess.contains(dim)) {
            fun.getParameters().add(new StringExpr(DimTypesEnum.CURRENCY.getShortNumber() + "." + ctx.getProperty("ecCurrency")));
        } else {
            fun.getParameters().add(new StringExpr(DimTypesEnum.CURRENCY.getShortNumber() + "." + (StringUtils.isEmpty((String) ctx.getProperty("pcCurrency")) ? ctx.getProperty("ecCurrency") : ctx.getProperty("pcCurrency"))));
        }
    }

    private static boolean containDim(Set<Object> dims, String dim) {
        return dims.contains(dim);
    }

    /**
     * String parameters reduce to their trimmed dimension prefix. Other parameters go into the set
     * as the objects themselves, so containDim can only match string parameters.
     */
    private static Set<Object> getDims(FunctionExpr fun) {
        Set<Object> dims = fun.getParameters().stream().map((p) -> {
            if (p instanceof StringExpr) {
                StringExpr param = (StringExpr) p;
                return param.getValue().split("\\.")[0].trim();
            } else {
                return p;
            }
        }).collect(Collectors.toSet());
        return dims;
    }

    /**
     * Rewrites each checking formula so that Year, Period, Process and Currency hold concrete
     * members, ordered by the cube's dimension sequence. A formula string that parses to no
     * sub-formulas is skipped, so the result can be shorter than the input. Returns null and sets
     * the context property "return" to true when a previous year or period cannot be resolved.
     */
    public static List<String> fixDefaultDim(ICalContext ctx, List<String> oldformulas, String curFy, String curPer) {

        List<String> list = new ArrayList<>(oldformulas.size());
        // Keyed by the whole outer formula string and shared across the call. In MIX mode, only
        // the first sub-formula of the first occurrence of a string gets the ec currency.
        Set<String> distinctFormulas = new HashSet<>();

        for (String formula : oldformulas) {
            Pair<String, List<IFormula>> pair = ChkFormulaServiceHelper.parseFormula(formula);
            if (CollectionUtils.isEmpty(pair.p2)) {
                continue;
            }

            List<String> formulas = new ArrayList<>(pair.p2.size());
            for (IFormula f : pair.p2) {
                String yn = "";
                String yp = "";
                String oldbp = null;
                boolean filledCurrency = false;
                for (Iterator<ParamItem> iterator = f.getParamList().iterator(); iterator.hasNext(); ) {
                    ParamItem pi = iterator.next();
                    // The split limit of 2 keeps dots inside the member part. Every parameter must
                    // have the form short.member, because splitArr[1] is read unconditionally.
                    String[] splitArr = pi.toString().split("\\.", 2);
                    String sn = splitArr[0];
                    String sm = splitArr[1];
                    if (DimTypesEnum.CURRENCY.getShortNumber().equalsIgnoreCase(sn)) {
                        filledCurrency = true;
                    }

                    // In conversion-difference mode the Process member is removed here and
                    // re-added after the loop. An explicit member is kept; otherwise it is derived
                    // from the source currency.
                    if (ctx.getProperty("isCvtDiff") != null && DimTypesEnum.PROCESS.getShortNumber().equalsIgnoreCase(sn)) {
                        oldbp = sm;
                        iterator.remove();
                    }

                    if (curFy != null && DimTypesEnum.YEAR.getShortNumber().equalsIgnoreCase(sn)) {
                        yn = sm;
                        iterator.remove();
                    }

                    if (curPer != null && DimTypesEnum.PERIOD.getShortNumber().equalsIgnoreCase(sn)) {
                        yp = sm;
                        iterator.remove();
                    }
                }

                if (ctx.getProperty("isCvtDiff") != null) {
                    // Example: with srcCurrency USD, a parameter list whose text contains "C.USD"
                    // gets ERpt, and any other list gets IRpt.
                    String cvtDiffProcess = f.getParamList().toString()
                            .contains("C." + ctx.getProperty("srcCurrency")) ? "ERpt" : "IRpt";
                    f.getParamList().add(
                            new ParamItem(DimTypesEnum.PROCESS.getShortNumber() + "." + (oldbp == null ? cvtDiffProcess : oldbp)));
                }

                // Year and Period are stripped above only when curFy or curPer is non-null. Here
                // CurrentYear/LastYear and CurrentPeriod/LastPeriod become real members, and any
                // other member is put back unchanged.
                if (StringUtils.isNotEmpty(yn)) {
                    if ("CurrentYear".equals(yn)) {
                        yn = curFy;
                    } else if ("LastYear".equals(yn)) {
                        Optional<String> year = PeriodUtils.getLastYear(ctx.getCubeNumber(), curFy);
                        if (!year.isPresent()) {
                            ctx.setProperty("return", true);
                            return null;
                        }
                        yn = year.get();
                    }
                    if (StringUtils.isNotEmpty(yp)) {
                        if ("CurrentPeriod".equals(yp)) {
                            yp = curPer;
                        } else if ("LastPeriod".equals(yp)) {
                            // LastPeriod is computed from the already resolved year and may roll
                            // back into the previous year. The Year parameter is therefore added
                            // only after this, with the possibly changed yn.
                            String[] yearandperiod = PeriodUtils.getLastPeriodIncludeYear(ctx.getCubeNumber(), yn, curPer,
                                    true);
                            if (yearandperiod[0] == null) {
                                ctx.setProperty("return", true);
                                return null;
                            }
                            yn = yearandperiod[0];
                            yp = yearandperiod[1];
                        }
                        f.getParamList().add(new ParamItem(DimTypesEnum.PERIOD.getShortNumber() + "." + yp));
                    }
                    f.getParamList().add(new ParamItem(DimTypesEnum.YEAR.getShortNumber() + "." + yn));
                } else if (StringUtils.isNotEmpty(yp)) {
                    if ("CurrentPeriod".equals(yp)) {
                        yp = curPer;

                    } else if ("LastPeriod".equals(yp)) {
                        String[] yearandperiod = PeriodUtils.getLastPeriodIncludeYear(ctx.getCubeNumber(), curFy, curPer,
                                true);
                        if (yearandperiod[0] == null) {
                            ctx.setProperty("return", true);
                            return null;
                        }
                        yn = yearandperiod[0];
                        yp = yearandperiod[1];
                        f.getParamList().add(new ParamItem(DimTypesEnum.YEAR.getShortNumber() + "." + yn));
                    }
                    f.getParamList().add(new ParamItem(DimTypesEnum.PERIOD.getShortNumber() + "." + yp));
                }

                // Currency is filled only when the context has none and the formula named none.
                // report_process_mode must be set, because unboxing a null throws.
                if (StringUtils.isEmpty(ctx.getCurrency()) && !filledCurrency) {
                    int reportProcessMode = (int) ctx.getProperty("report_process_mode");
                    if (reportProcessMode == ChkCheckReportModeEnum.ONLY_ERPT.getMode()) {
                        f.getParamList().add(new ParamItem(
                                DimTypesEnum.CURRENCY.getShortNumber() + "." + ctx.getProperty("ecCurrency")));
                    }
                    if (reportProcessMode == ChkCheckReportModeEnum.ONLY_NON_ERPT.getMode()) {
                        f.getParamList()
                                .add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "."
                                        + (StringUtils.isEmpty((String) ctx.getProperty("pcCurrency"))
                                        ? ctx.getProperty("ecCurrency")
                                        : ctx.getProperty("pcCurrency"))));
                    }
                    if (reportProcessMode == ChkCheckReportModeEnum.MIX.getMode()) {
                        if (ctx.getProperty("fillCurrency") != null
                                && "ec".equals(ctx.getProperty("fillCurrency"))) {
                            f.getParamList().add(new ParamItem(
                                    DimTypesEnum.CURRENCY.getShortNumber() + "." + ctx.getProperty("ecCurrency")));
                        } else if (ctx.getProperty("fillCurrency") != null
                                && "pc".equals(ctx.getProperty("fillCurrency"))) {
                            f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "."
                                    + (StringUtils.isEmpty((String) ctx.getProperty("pcCurrency"))
                                    ? ctx.getProperty("ecCurrency")
                                    : ctx.getProperty("pcCurrency"))));
                        } else {
                            // Without an explicit fillCurrency, the first sub-formula of a new
                            // formula string gets ecCurrency. Later ones, and every repeat of the
                            // string, get pcCurrency, falling back to ecCurrency.
                            if (distinctFormulas.add(formula)) {
                                f.getParamList().add(new ParamItem(
                                        DimTypesEnum.CURRENCY.getShortNumber() + "." + ctx.getProperty("ecCurrency")));
                            } else {
                                f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "."
                                        + (StringUtils.isEmpty((String) ctx.getProperty("pcCurrency"))
                                        ? ctx.getProperty("ecCurrency")
                                        : ctx.getProperty("pcCurrency"))));
                            }
                        }
                    }
                }
                // Every parameter's dimension short number must be present in this map, since a
                // null sequence cannot be compared.
                Map<String, Integer> memberShortNum2Dseq = MemberReader.getMemberShortNum2Dseq(ctx.getCubeNumber());
                f.getParamList()
                        .sort(Comparator.comparing(ChkCheckServiceHelper::extractDimShortNum,
                                Comparator.comparing(memberShortNum2Dseq::get)));
                formulas.add(fixMarkToFormula(f));
            }
            list.add(fixFormulaIntoLetter(formulas, pair.p1));

        }
        return list;
    }

    /**
     * Quotes are removed before splitting. Example: the parameter text "X.abc" in quotes yields X.
     */
    private static String extractDimShortNum(ParamItem p) {
        return p.getParam().toString().replace("\"", "").split("\\.")[0];
    }

    /**
     * Replaces each complete upper-case letter factor of the expression with the next formula, in order.
     */
    public static String fixFormulaIntoLetter(List<String> formulas, String letter) {
        StringBuilder sb = new StringBuilder();
        int flag = 0;
        for (int i = 0; i < letter.length(); i++) {
            if (letter.charAt(i) >= 'A' && letter.charAt(i) <= 'Z') {
                if (ExpressionServiceHelper.checkFactorComplete(i, letter)) {
                    String f = formulas.get(flag);
                    sb.append(f);
                    flag++;
                }
            } else {
                sb.append(letter.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Builds the member lists, keyed by dimension short number, that the check is evaluated over.
     * Returns null when a filter is present and some range entry resolves to no members.
     */
    public static Map<String, List<String>> getMapDim(ChkFormulaModel ckm, ICalContext ctx) {
        Map<String, List<String>> map = new LinkedHashMap<>(16);

        List<MemberRangeEntry> mres = ckm.getMapdim();
        Map<String, String> memmap = (Map<String, String>) ctx.getProperty("filter");
        // The cache key is the left and right formula text joined by "|", so identical formula
        // pairs share one cached flag.
        boolean hasNoFilledAT = (Boolean) GlobalCacheServiceHelper
                .getOrLoadChkCheckCache(String.format("%s|%s", ckm.getLeftformula(), ckm.getRightformula()),
                        () -> getATContainFlag(ckm));
        Long modelId = (Long) ctx.getProperty("modelId");
        boolean isExistATDim = MemberReader.isExistAuditTrailDimension(modelId.longValue());
        if (CollectionUtils.isEmpty(mres)) {
            String auditTrail = null;
            if (memmap != null) {
                auditTrail = memmap.get(DimTypesEnum.AUDITTRIAL.getNumber());
            }
            // Without range entries, the audit trail comes from the filter, or defaults to
            // ATTotal. This applies only when some formula lacks it and the model has that
            // dimension.
            if (hasNoFilledAT && isExistATDim) {
                map.put(DimTypesEnum.AUDITTRIAL.getShortNumber(), StringUtils.isEmpty(auditTrail) ? Lists.newArrayList("ATTotal") : Lists.newArrayList(auditTrail));
            }
        }

        if (memmap != null) {
            String reportBp = memmap.get(DimTypesEnum.PROCESS.getNumber());
            if (ParamConstant.ERptProcess.contains(reportBp)) {
                map.put(DimTypesEnum.PROCESS.getShortNumber(), ParamConstant.ERptProcess);
            } else if (ParamConstant.RptProcess.contains(reportBp)) {
                map.put(DimTypesEnum.PROCESS.getShortNumber(), ParamConstant.RptProcess);
            } else {
                map.put(DimTypesEnum.PROCESS.getShortNumber(), Lists.newArrayList(reportBp));
            }
        } else {
            // Without a filter, the context's process list is used, with a single ERpt as the
            // default.
            if (CollectionUtils.isNotEmpty(ctx.getProcessList())) {
                map.put(DimTypesEnum.PROCESS.getShortNumber(), ctx.getProcessList());
            } else {
                map.put(DimTypesEnum.PROCESS.getShortNumber(), Collections.singletonList("ERpt"));
            }
        }

        Map<String, String> dimShortNumberByNumber = getDimShortNumberByNumber(ckm.getModelId());

        for (MemberRangeEntry mre : mres) {

            Set<String> allNumbers = new HashSet<>();
            if (map.containsKey(mre.getDimension().getNumber())) {
                continue;
            }

            fillAllNumbers(ckm, mre, allNumbers);
            if (memmap != null) {
                if (allNumbers.isEmpty()) {
                    return null;
                }
            } else if (CHKReportType.CWPREPORT.getSign().equals(ctx.getProperty("reporttype"))
                    && DimTypesEnum.AUDITTRIAL.getNumber().equals(mre.getDimension().getNumber())) {
                allNumbers.clear();
                allNumbers.add("None");
            }
            map.put(dimShortNumberByNumber.get(mre.getDimension().getNumber()), Lists.newArrayList(allNumbers));

        }

        // Any model with an audit trail dimension ends up with at least ATTotal for it.
        if (!map.containsKey(DimTypesEnum.AUDITTRIAL.getShortNumber()) && isExistATDim) {
            map.put(DimTypesEnum.AUDITTRIAL.getShortNumber(), Lists.newArrayList("ATTotal"));
        }

        // The Process entry set above is always replaced by this formula's entry in
        // report_process. That entry is null when the formula id is absent. report_process itself
        // must be set.
        Map<Long, List<String>> reportProcess = (Map<Long, List<String>>) ctx.getProperty("report_process");
        map.put(DimTypesEnum.PROCESS.getShortNumber(), reportProcess.get(ckm.getId()));
        List<String> auditList = map.get(DimTypesEnum.AUDITTRIAL.getShortNumber());
        if (CollectionUtils.isNotEmpty(auditList)) {
            // The first audit trail member is published to the context under "audittrail".
            ctx.setProperty("audittrail", auditList.get(0));
        }

        removeFixDimInMap(ckm.getLeftformula(), ckm.getRightformula(), map);
        return queryValidDim(ctx, map, ckm);
    }

    /**
     * For pure Xdm formulas, a COMMON-limited member on any dimension other than AuditTrail
     * contributes only None and is not expanded. Otherwise the member expands through its range,
     * or through its defined range when it has a custom property.
     */
    private static void fillAllNumbers(ChkFormulaModel ckm, MemberRangeEntry mre, Set<String> allnumbers) {
        boolean pureXdmFormula = ckm.isPureXdmFormula();
        for (ChkMember cm : mre.getAllMembProperties()) {
            if (pureXdmFormula && ChkMemberRangeLimitTypeEnum.COMMON.getLimitType().equals(cm.getLimittype())
                    && !"AuditTrail".equals(cm.getDimension().getNumber())) {
                allnumbers.add("None");
            } else {
                Set<String> numbers;
                if (cm.getCustomProperty() == null) {
                    numbers = QueryMemberDetailsHelper.queryMemberNumbersByRange(cm.getDimension().getMemberEntityNumber(),
                            cm.getId(), cm.getNumber(), cm.getScope(), String.valueOf(ckm.getModelId()),
                            DetailTypeEnum.OTHERS);
                } else {
                    numbers = QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(
                            cm.getDimension().getMemberEntityNumber(), cm.getId(), cm.getNumber(),
                            cm.getScope(), String.valueOf(ckm.getModelId()),
                            DetailTypeEnum.OTHERS);
                }
                allnumbers.addAll(numbers);
            }

        }
    }

    /**
     * The left formula is checked first, and the right is parsed only when the left has every
     * audit trail filled.
     */
    private static boolean getATContainFlag(ChkFormulaModel ckm) {

        Pair<String, List<IFormula>> pair = ChkFormulaServiceHelper.parseFormula(ckm.getLeftformula());
        boolean hasNoFilledAT = hasNoFilledAT(pair, false);
        if (hasNoFilledAT) {
            return true;
        }

        pair = ChkFormulaServiceHelper.parseFormula(ckm.getRightformula());
        return hasNoFilledAT(pair, false);

    }

    /**
     * Returns true when at least one formula of the pair carries no audit trail dimension.
     */
    private static boolean hasNoFilledAT(Pair<String, List<IFormula>> pair, boolean hasNoFilledAT) {
        // A null formula list gives false whatever flag was passed in. A sub-formula with no
        // parameters counts as lacking the audit trail.
        if (pair.p2 == null) {
            return false;
        }
        nextFormula:
        for (IFormula f : pair.p2) {
            for (int i = 0; i < f.getParamList().size(); i++) {
                ParamItem pi = f.getParamList().get(i);
                if (ChkFormulaServiceHelper.isXdmFormula(f.toString())) {
                    CommonFormulaModel commonFormulaModel = ChkFormulaServiceHelper.parseXdmFormulaModel(f.toString());
                    if (StringUtils.isNotEmpty(commonFormulaModel.getDim(DimTypesEnum.AUDITTRIAL.getNumber()))) {
                        continue nextFormula;
                    }
                } else {
                    String[] sn2n = pi.toString().split("\\.");
                    if (sn2n[0].equals(DimTypesEnum.AUDITTRIAL.getShortNumber())) {
                        continue nextFormula;
                    }
                }
            }
            hasNoFilledAT = true;
        }
        return hasNoFilledAT;
    }

    /**
     * Inverts the model's short-number-to-number map. If two short numbers share a number, the
     * later one in iteration order wins.
     */
    private static Map<String, String> getDimShortNumberByNumber(long modelId) {
        Map<String, String> dimensionShortNumber2NumberMap = MemberReader
                .getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
        Map<String, String> dimensionNumber2ShortNumberMap = new HashMap<>();
        dimensionShortNumber2NumberMap.forEach((k, v) -> {
            String s = dimensionNumber2ShortNumberMap.put(v, k);
        });
        return dimensionNumber2ShortNumberMap;
    }

    /**
     * Keeps the documents inside the context's consolidation scheme and member range that are
     * effective for the context's year and period. Member data is loaded once for all documents.
     * An empty array gives an empty list.
     */
    private static List<DynamicObject> doFilter(ICalContext ctx, DynamicObject[] docs) {

        List<DynamicObject> list = new ArrayList<>(10);
        if (docs.length < 1) {
            return list;
        }
        long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
        Map<String, Map<Long, DynamicObject>> memberMap = getMemberData(docs);
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
        for (DynamicObject obj : docs) {
            ChkFormulaModel ckm = new ChkFormulaModel();
            ckm.loadDynaObj2ModelEx(obj, memberMap);
            if (isInnerCslscheme(obj, (Long) ctx.getProperty("cslSchemeId")) && isCtxInnerRange(ctx, ckm)
                    && ConvertDifferenceHandle.isApply((Long) ctx.getProperty("yearId"),
                    (Long) ctx.getProperty("periodId"), obj.getDynamicObjectCollection("effective"), yearIdsList)) {
                list.add(obj);
            }
        }
        return list;
    }

    /**
     * Same as doFilter, except the member range check skips the Process dimension.
     */
    private static List<DynamicObject> doFilterExcludeProcess(ICalContext ctx, DynamicObject[] docs) {
        List<DynamicObject> list = new ArrayList<>(10);
        if (docs.length < 1) {
            return list;
        }
        long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
        Map<String, Map<Long, DynamicObject>> memberMap = getMemberData(docs);
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
        for (DynamicObject obj : docs) {
            ChkFormulaModel ckm = new ChkFormulaModel();
            ckm.loadDynaObj2ModelEx(obj, memberMap);
            if (isInnerCslscheme(obj, (Long) ctx.getProperty("cslSchemeId")) && isCtxInnerRangeExcludeProcess(ctx, ckm)
                    && ConvertDifferenceHandle.isApply((Long) ctx.getProperty("yearId"),
                    (Long) ctx.getProperty("periodId"), obj.getDynamicObjectCollection("effective"), yearIdsList)) {
                list.add(obj);
            }
        }
        return list;
    }

    /**
     * orgIds must be set in the context. The scenario range is checked only when the context has a
     * scenario.
     */
    public static boolean isCtxInnerRange(ICalContext ctx, ChkFormulaModel ckm) {
        RangeStatus status = new RangeStatus();
        Set<Object> orgids = (Set<Object>) ctx.getProperty("orgIds");
        Iterator<Object> ot = orgids.iterator();
        isInnerRange(ckm, status, ot);
        removeProcess(ctx, ckm, status);
        if (StringUtils.isNotEmpty(ctx.getScenario())) {
            isInnerRange(status, "bcm_scenemembertree", ckm, ctx.getProperty("scenarioId"));
        }
        return status.isInner;
    }

}
