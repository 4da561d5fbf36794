package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkResultModel;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class ChkCheckServiceHelper {

    public final static Log LOG = LogFactory.getLog(ChkCheckServiceHelper.class);

    /**
     * 填充olapQueryMap
     * @param olapQueryMap  值
     * @param formulas  公式
     */
    private static void fillOlapQueryMap(Map<String, Set<String>> olapQueryMap, List<IFormula> formulas) {
        for (IFormula f : formulas) {
            for (int i = 0; i < f.getParamList().size(); i++) {
                ParamItem formulaParam = f.getParamList().get(i);
                // Limit 2 keeps dots inside the member, so "E.A.B" gives key "E" and member "A.B".
                // Params without a dot are skipped.
                String[] formulaParamDimAndMember = formulaParam.toString().split("\\.", 2);
                if (formulaParamDimAndMember.length > 1) {
                    if (!olapQueryMap.containsKey(formulaParamDimAndMember[0])) {
                        olapQueryMap.put(formulaParamDimAndMember[0], new HashSet<>());
                    }
                    olapQueryMap.get(formulaParamDimAndMember[0]).add(formulaParamDimAndMember[1]);
                }
            }
        }
    }

    /**
     * Returns true only when the list is null and the "return" flag is set. The flag is removed so
     * it stops just this one caller. A non-null list leaves the flag in place.
     */
    public static boolean formulaError(ICalContext ctx, List<String> formulas) {
        if (formulas == null && ctx.getProperty("return") != null) {
            // 标志位，临时有效
            ctx.removeProperty("return");
            return true;
        }
        return false;
    }

    /**
     * 获取公式表达式，结果参数，并且获取结果
     * @param service   计算服务类
     * @param results   校验结果
     * @param obj   obj
     * @param ckm   检核公式模型
     */
    public static void addResults(CalculateService service, List<ChkResultModel> results, DynamicObject obj, ChkFormulaModel ckm) {
        ICalContext ctx = service.get_ctx();
        // A null map means no usable dimension combination, and the formula produces no results.
        Map<String, List<String>> numbermap = getMapDim(ckm, ctx);
        if (numbermap == null) {
            return;
        }
        // This is the product of the member-list sizes, i.e. the number of combinations. For
        // example, 2 orgs × 3 accounts logs 6. An empty map logs 1 because of the reduce identity.
        LOG.info(String.format("勾稽公式%s维度组合过滤后数量:%s", ckm.getNumber(), numbermap.values().stream().mapToLong(List::size).reduce(1, (a, b) -> a * b)));
        List<String> lefts;
        lefts = getRealFormula(ctx, ckm.getLeftformula(), numbermap);
        if (formulaError(ctx, lefts)) {
            return;
        }
        List<String> rights;
        rights = getRealFormula(ctx, ckm.getRightformula(), numbermap);
        if (formulaError(ctx, rights)) {
            return;
        }
        if (lefts != null && !lefts.isEmpty()) {
            if (rights != null && !rights.isEmpty()) {// 一侧公式较多时，另一侧取第一个公式与之逐一比较
                // 两侧数量相同时按位置逐一配对
                if (lefts.size() > rights.size()) {
                    String rightformula = rights.get(0);
                    lefts.forEach(leftformula1 -> initResultModel(service, results, obj, ckm, leftformula1, rightformula));
                } else if (lefts.size() < rights.size()) {
                    String leftformula = lefts.get(0);
                    rights.forEach(rightformula1 -> initResultModel(service, results, obj, ckm, leftformula, rightformula1));
                } else {
                    for (int i=0; i<lefts.size(); i++) {
                        String leftformula = lefts.get(i);
                        String rightformula = rights.get(i);
                        initResultModel(service, results, obj, ckm, leftformula, rightformula);
                    }
                }
                return;
            }
            // With no right side, each left formula forms a single-sided, judge-style result.
            lefts.forEach(leftformula1 -> {
                List<String> formulas = ChkFormulaServiceHelper.getVList(leftformula1);
                List<String> newFormulas = fillDefaultMember(service.get_ctx(), formulas);
                String replacedLeftResult = leftformula1;
                // Index i of newFormulas must match index i of formulas. This relies on both
                // helpers returning the V formulas in the same order and count.
                for (int i1=0; i1<formulas.size(); ++i1) {
                    String formula = formulas.get(i1);
                    String newFormula = newFormulas.get(i1);
                    replacedLeftResult = replacedLeftResult.replace(formula, newFormula);
                }
                // 右侧表达式为空
                ExpressStatus lstatus = service.addCalculateExpress(leftformula1);
                setResultModelTemplate(results, obj, ckm, lstatus, replacedLeftResult);
            });
            return;
        }
    }

    /**
     * 实现勾稽关系是否相等时，维度补默认维度功能。如果该维度在公式中已有维度，则不补默认值
     * @param originalFormula 原始公式
     * @return 处理后的公式
     */
    public static List<String> fillDefaultMember(ICalContext ctx, List<String> originalFormula){
        List<String> formulaList = new ArrayList<>();
        originalFormula.forEach(originalFormula1-> {
            Pair<String, List<IFormula>> formulas = ChkFormulaServiceHelper.parseFormula(originalFormula1);
            if (CollectionUtils.isNotEmpty(formulas.p2)){
                formulas.p2.forEach((Consumer<IFormula>) f ->{
                    // Only V formulas are collected. Any other function parsed from the text adds
                    // nothing to the returned list.
                    if (VFormula.getVName().equals(f.getName())){
                        fillDefaultDimMember(ctx, f);
                        formulaList.add(f.toString());
                    }
                });
            }
        });
        return formulaList;
    }

    /**
     * This changes f's param list in place. Entity, year, period, scenario and currency from ctx
     * are added in that order, and only for dimensions the formula does not already name.
     */
    private static void fillDefaultDimMember(ICalContext ctx, IFormula f) {
        List<String> dims = new ArrayList<>();
        f.getParamList().forEach(p -> dims.add(extractDimShortNum(p)));
        if (!dims.contains(DimTypesEnum.ENTITY.getShortNumber())) {
            f.getParamList().add(new ParamItem(DimTypesEnum.ENTITY.getShortNumber()+ "." + ctx.getOrg()));
        }
        if (!dims.contains(DimTypesEnum.YEAR.getShortNumber())) {
            f.getParamList().add(new ParamItem(DimTypesEnum.YEAR.getShortNumber()+ "." + ctx.getYear()));
        }
        if (!dims.contains(DimTypesEnum.PERIOD.getShortNumber())) {
            f.getParamList().add(new ParamItem(DimTypesEnum.PERIOD.getShortNumber()+ "." + ctx.getPeriod()));
        }
        if (!dims.contains(DimTypesEnum.SCENARIO.getShortNumber())) {
            f.getParamList().add(new ParamItem(DimTypesEnum.SCENARIO.getShortNumber()+ "." + ctx.getScenario()));
        }
        if (!dims.contains(DimTypesEnum.CURRENCY.getShortNumber())) {
            f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber()+ "." + ctx.getCurrency()));
        }
    }

    private static void initResultModel(CalculateService service, List<ChkResultModel> results, DynamicObject obj, ChkFormulaModel ckm, String leftformula, String rightformula) {
        ExpressStatus lstatus = service.addCalculateExpress(leftformula);
        ExpressStatus rstatus = service.addCalculateExpress(rightformula);
        setResultModelTemplate(results, obj, ckm, lstatus, rstatus, leftformula, rightformula);
    }

    public static CheckResultenum fillCheckResult2Rep(ChkResultModel resultModel, DynamicObject rep) {
        if (resultModel.isPass()) {
            rep.set("chkresulttype", resultModel.isForcePass() ? ChkResultTypeEnum.FORCEPASS.getIndex() : ChkResultTypeEnum.PASS.getIndex());
        } else {
            // 不通过
            rep.set("chkresulttype",
                    (CHKCheckEffectEnum.TipAndReport == resultModel.getCheckEffect()) ? ChkResultTypeEnum.UNPASSBUTNOTEFFECT.getIndex()
                            : ChkResultTypeEnum.UNPASS.getIndex());
        }
        String note = rep.getString("note");
        CheckResultenum result = resultModel.getResult();
        // This check runs after chkresulttype is set, so for NoteAndReport a non-empty note turns
        // even a failed check into PASS and SUCCESS.
        if (CHKCheckEffectEnum.NoteAndReport == resultModel.getCheckEffect() && StringUtils.isNotEmpty(note)) {
            rep.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
            result = CheckResultenum.SUCCESS;
        }
        return result;
    }

    public static void fillRepProperty(CalculateService service, ChkResultModel resultModel, DynamicObject rep) {
        rep.set("chineseformula", resultModel.getCkm().getChineseformula());
        rep.set("template", Long.valueOf(resultModel.getTmpid()));
        rep.set("chkformula", Long.valueOf(resultModel.getSetid()));
        rep.set("calcresultexpr", resultModel.getBalance());

        String leftresult = getResult(resultModel.getLeftstatus(), service);
        String rightresult = getResult(resultModel.getRightstatus(), service);
        rep.set("leftresult", leftresult);
        rep.set("rightresult", rightresult);

        rep.set("fulllformula", resultModel.getFulllformula());
        rep.set("fullrformula", resultModel.getFullrformula());

        rep.set("modifier", RequestContext.get().getUserId());
        rep.set("modifytime", TimeServiceHelper.now());

        // 结果Map : {leftResultMap:{A:值, B:值, leftformula:A+B}} , {rightResultMap:{...}}
        Map<String, Object> formulaResultMap = service.getResultMap();
        Map<String, Map<String, Object>> resultMap = new HashMap<>();
        fillResult(resultModel.getLeftstatus(), formulaResultMap, "leftformula", resultMap, "leftResultMap");
        fillResult(resultModel.getRightstatus(), formulaResultMap, "rightformula", resultMap, "rightResultMap");
        try {
            rep.set("resultmap", JSONUtils.toString(resultMap));
        } catch (IOException e) {
            LOG.error("save resultmap failed!", e);
        }
    }

    private static String getResult(ExpressStatus expressStatus, CalculateService service) {
        if (expressStatus == null) {
            return StringUtils.getEmpty();
        }
        String originalResult = service.trans2EvalExpress(expressStatus);
        // Evaluated text longer than 2000 characters is cut to its first 2000.
        return originalResult.length() > 2000 ? originalResult.substring(0, 2000) : originalResult;
    }

    /**
     * 获取公式结果map
     * @param exprStatus   公式状态
     * @param formulaResultMap  公式结果map
     * @param formula   公式
     * @param resultMap 结果
     * @param resultMapKey  结果map key
     */
    private static void fillResult(ExpressStatus exprStatus, Map<String, Object> formulaResultMap, String formula,
            Map<String, Map<String, Object>> resultMap, String resultMapKey) {
        if (exprStatus == null) {
            return;
        }
        Matcher matcher = ParamConstant.PATTERN_FORMULA.matcher(exprStatus.getParseExpr());
        Map<String, Object> leftResultMap = formulaResultMap(exprStatus, matcher, formulaResultMap, formula);
        if (MapUtils.isNotEmpty(leftResultMap)) {
            resultMap.put(resultMapKey, leftResultMap);
        }
    }

    /**
     * 获取包含公式表达式的结果,并把结果key改成A,B,C,列名
     * @param expressStatus 公式表达式
     * @param matcher   匹配器
     * @param formulaResultMap  单个公式结果map
     * @param formulaKey    公式key
     * @return  包含公式表达式的结果
     */
    private static Map<String, Object> formulaResultMap(ExpressStatus expressStatus, Matcher matcher, Map<String, Object> formulaResultMap, String formulaKey) {
        // Text expressions produce an empty map, so fillResult stores no entry for that side.
        if (isText(expressStatus.getParseExpr())) {
            return new HashMap<>();
        }
        // Keys are sorted in reverse case-insensitive order, so a key that extends another (e.g.
        // "abc" before "ab") is replaced first and the shorter key cannot break it. Keys that
        // differ only by case fall into one entry.
        Map<String, String> keyMap = new TreeMap<>((k1, k2) -> k2.compareToIgnoreCase(k1));
        Map<String, Object> resultMap = new HashMap<>();
        AtomicInteger cursor = new AtomicInteger(0);
        while (matcher.find()) {
            String expr = matcher.group();
            if (formulaResultMap.containsKey(expr)) {
                // Letters are handed out in match order, and only to expressions that have a value
                // in the result map.
                String key = ExcelUtils.int2pos(cursor.getAndIncrement());
                Object value = formulaResultMap.get(expr);
                // Stored as the message so the map can be serialized to JSON.
                if (value instanceof Exception) {
                    resultMap.put(key, ((Exception)value).getMessage());
                } else {
                    resultMap.put(key, value);
                }
                keyMap.put(expr, key);
            }
        }
        // The formula key is added only when at least one value was found.
        if (cursor.get() > 0 && MapUtils.isNotEmpty(resultMap)) {
            String expr = changeExpr(expressStatus, keyMap);
            resultMap.put(formulaKey, expr);
        }
        return resultMap;
    }

    /**
     * 将{key}替换成列名字母
     * @param leftstatus    表达式
     * @param keyMap    key列名map
     * @return  列名字母替换后的表达式
     */
    private static String changeExpr(ExpressStatus leftstatus, Map<String, String> keyMap) {
        String leftExpr = leftstatus.getParseExpr();
        int i = 0;
        // 先将{key}替换成{0},{1},{2}之类的占位符，再替换成列名字母，避免重复替换
        for (Map.Entry<String, String> entry : keyMap.entrySet()) {
            // Both loops walk the same TreeMap order, so placeholder {i} always maps back to the
            // entry that created it. This holds only while the parse expression contains no
            // literal "{n}" text of its own.
            leftExpr = leftExpr.replace(entry.getKey(), String.format("{%d}", i++));
        }
        i = 0;
        for (Map.Entry<String, String> entry : keyMap.entrySet()) {
            leftExpr = leftExpr.replace(String.format("{%d}", i++), entry.getValue());
        }
        return leftExpr;
    }

    /**
     * 给报表设置流程、币种
     * @param ctx   计算上下文
     * @param rep   报表
     * @param processNum    流程编码
     * @param currency    币种编码
     */
    public static void setProcess2Report(ICalContext ctx, DynamicObject rep, String processNum, String currency) {
        if (processNum != null) {
            Map<String, Long> bp_Number2Id = ctx.getBpNumber2Id();
            rep.set("process", bp_Number2Id.get(processNum));
            // Only processes listed in BP4CHK carry the parent org onto the report.
            if (SysMembConstant.BP4CHK.contains(processNum)) {
                rep.set("orgparent", ctx.getProperty("orgparent"));
            }
            // An existing currency is kept. It is replaced only when it is null or is the Long -1.
            if (rep.get("currency") == null || (rep.get("currency") instanceof Long && (long)rep.get("currency") == -1L)) {
                rep.set("currency", MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), currency).getId());
            }
        }
    }

    /**
     * 获取右边完整公式
     * @param service   service
     * @param ctx   ctx
     * @param resultModel   校验结果
     * @return  右边完整公式
     */
    public static String getFullrformula(CalculateService service, ICalContext ctx, ChkResultModel resultModel) {
        if (resultModel.getRightstatus() == null) {
            return StringUtils.getEmpty();
        }
        if (!resultModel.setRightresult(service)) {
            // 取值失败时金额记为0
            resultModel.setRightresult(BigDecimal.ZERO);
        }
        String fullrformula = service.trans2FormulaEexprss(resultModel.getRightstatus());
        // 含ROUND、ABS、LEN函数或为判等公式时不做模板替换
        if (!fullrformula.contains("ROUND(") && !fullrformula.contains("ABS(") && !fullrformula.contains("LEN(") && !resultModel.getJudge()) {
            fullrformula = fillTempToFormula(resultModel.getRightformulatemp(), fullrformula);
        } else {
            // Function formulas and judge-style results show the raw formula with default
            // dimensions filled, not the template merge.
            fullrformula = setDefaultDimForJudgeEqual(ctx,resultModel.getRightformula());
        }
        return fullrformula;
    }

    /**
     * 获取左边完整公式
     * @param service   service
     * @param ctx   ctx
     * @param resultModel   校验结果
     * @return  左边完整公式
     */
    public static String getFulllformula(CalculateService service, ICalContext ctx, ChkResultModel resultModel) {
        if (resultModel.getLeftstatus() == null) {
            return StringUtils.getEmpty();
        }
        if (!resultModel.setLeftresult(service)) {
            resultModel.setLeftresult(BigDecimal.ZERO);
        }
        String fulllformula = service.trans2FormulaEexprss(resultModel.getLeftstatus());
        if (!fulllformula.contains("ROUND(") && !fulllformula.contains("ABS(") && !fulllformula.contains("LEN(") && !resultModel.getJudge()) {
            fulllformula = fillTempToFormula(resultModel.getLeftformlatemp(), fulllformula);
        } else {
            fulllformula = setDefaultDimForJudgeEqual(ctx,resultModel.getLeftformla());
        }
        return fulllformula;
    }

    public static List<QFilter> getDeleteDirtyFilters(ICalContext ctx) {
        List<QFilter> fl = new ArrayList<>();
        fl.add(new QFilter("org", "in", ctx.getProperty("orgIds")));
        // The process filter applies only when processIds is present. Otherwise rows of every
        // process are matched.
        if (Objects.nonNull(ctx.getProperty("processIds"))) {
            fl.add(new QFilter("process", "in", ctx.getProperty("processIds")));
        }
        fl.add(new QFilter("period", "=", ctx.getProperty("periodId")));
        fl.add(new QFilter("year", "=", ctx.getProperty("yearId")));
        // Rows stored with currency 0 match too, so records saved without a currency are also
        // cleared. Phase, orgparent and cslscheme below follow the same rule with 0.
        fl.add(new QFilter("currency", "=", ctx.getProperty("currencyId")).or(new QFilter("currency", "=", 0)));
        fl.add(new QFilter("model", "=", ctx.getProperty("modelId")));
        fl.add(new QFilter("scenario", "=", ctx.getProperty("scenarioId")));
        Long phaseID = (Long)ctx.getProperty("phase");
        if (phaseID != null) {
            fl.add(new QFilter("phase", "=", phaseID).or("phase", "=", 0));
        }
        Long orgparent = (Long)ctx.getProperty("orgparent");
        if (orgparent != null) {
            fl.add(new QFilter("orgparent", "=", orgparent).or("orgparent", "=", 0));
        }
        Set<Long> ids = getAllFormulaIds(ctx);
        // This limits deletion to rows of formulas that belong to the current context.
        fl.add(new QFilter("chkformula", "in", ids));
        fl.add(new QFilter("cslscheme", "in", Arrays.asList((Long) ctx.getProperty("cslSchemeId"), 0L)));
        return fl;
    }

    public static Set<Long> getAllFormulaIds(ICalContext ctx) {
        DynamicObject[] dys = getAllFormulaListByCTX(ctx, null);
        Set<Long> ids = new HashSet<>(dys.length);
        if (dys != null) {
            for (DynamicObject obj : dys) {
                long id = obj.getLong("id");
                ids.add(id);
            }
        }
        return ids;
    }

    public static List<Long> getFormulaIdByReportId(ICalContext ctx) {
        // Report ids are restricted to the current model.
        QFilter qFilter = new QFilter("id", "in", ctx.getProperty("reportIds")).and(new QFilter("model", "=", ctx.getModelId()));
        DynamicObjectCollection chkreports = QueryServiceHelper.query("bcm_chkreport", "chkformula.id", qFilter.toArray());
        return chkreports.stream().map(dy -> dy.getLong("chkformula.id")).collect(Collectors.toList());
    }

    private static String setDefaultDimForJudgeEqual(ICalContext ctx, String fulllformula) {
        List<String> vList = ChkFormulaServiceHelper.getVList(fulllformula);
        List<String> newVList = ChkCheckServiceHelper.fixDefaultDim(ctx,vList,ctx.getYear(), ctx.getPeriod());
        if (CollectionUtils.isNotEmpty(newVList)) {
            for (int k =0; k<newVList.size(); k++) {
                // This relies on fixDefaultDim returning one entry per V formula, in the same
                // order as vList.
                fulllformula = fulllformula.replace(vList.get(k), newVList.get(k));
            }
        }
        return fulllformula;
    }

    /**
     * 更新校验结果模型
     * @param results   校验结果
     * @param obj   obj
     * @param ckm   检核公式模型
     * @param lstatus   左边公式状态
     * @param rstatus   右边公式状态
     */
    private static void setResultModelTemplate(List<ChkResultModel> results, DynamicObject obj, ChkFormulaModel ckm, ExpressStatus lstatus, ExpressStatus rstatus, String lFormula,
            String rFormula) {
        // The process comes from the left side first. The right side is read only when the left
        // side shows no difference from its template.
        String process = compareDimByPattern(lFormula, ckm.getLeftformula(), ParamConstant.PATTERN_BP);
        if (process == null) {
            process = compareDimByPattern(rFormula, ckm.getRightformula(), ParamConstant.PATTERN_BP);
        }
        String currency = compareDimByPattern(lFormula, ckm.getLeftformula(), ParamConstant.PATTERN_C);
        if (currency == null) {
            currency = compareDimByPattern(rFormula, ckm.getRightformula(), ParamConstant.PATTERN_C);
        }
        ChkResultModel resultModel = new ChkResultModel(lstatus, rstatus, obj.getString("lformulatemp"), obj.getString("rformulatemp"), lFormula, rFormula,
                obj.getInt("comparetype"), ckm.getId());
        resultModel.setCheckEffect(CHKCheckEffectEnum.getCHKCheckEffectByIndex(ckm.getChkeffecttype()));
        resultModel.setAllowamount(ckm.getAllowamount());
        resultModel.setProcess(process);
        resultModel.setCurrency(currency);
        resultModel.setCkm(ckm);
        results.add(resultModel);
    }

    private static void setResultModelTemplate(List<ChkResultModel> results, DynamicObject obj, ChkFormulaModel ckm, ExpressStatus lstatus, String lFormula) {
        String process = compareDimByPattern(lFormula, ckm.getLeftformula(), ParamConstant.PATTERN_BP);
        String currency = compareDimByPattern(lFormula, ckm.getLeftformula(), ParamConstant.PATTERN_C);
        ChkResultModel resultModel = new ChkResultModel(lstatus, obj.getString("lformulatemp"), lFormula,ckm.getId());
        resultModel.setCheckEffect(CHKCheckEffectEnum.getCHKCheckEffectByIndex(ckm.getChkeffecttype()));
        resultModel.setAllowamount(ckm.getAllowamount());
        resultModel.setProcess(process);
        resultModel.setCurrency(currency);
        resultModel.setCkm(ckm);
        // Marks the result as single-sided, so building the full formula skips the template merge.
        resultModel.setJudge(true);
        results.add(resultModel);
    }

    /**
     * Returns the first member in the new formula that differs from the member at the same match
     * position in the original, or null if every match is equal. If the original has fewer
     * matches, the extra new ones count as different. Example: original "BP.A", new "BP.B" gives
     * "B".
     */
    public static String compareDimByPattern(String newformula, String orginalformula, Pattern pattern) {
        Matcher matcher = pattern.matcher(newformula);
        Matcher matcher1 = pattern.matcher(orginalformula);
        while (matcher.find()) {
            // Only the segment after the first dot is kept, with quotes removed. For example,
            // "C.\"CNY\"" gives CNY.
            String process = matcher.group().split("\\.")[1].replace("\"", "");
            String process1 = null;
            if (matcher1.find()) {
                process1 = matcher1.group().split("\\.")[1].replace("\"", "");
            }
            if (!process.equals(process1)) {
                return process;
            }
        }
        return null;
    }

}
