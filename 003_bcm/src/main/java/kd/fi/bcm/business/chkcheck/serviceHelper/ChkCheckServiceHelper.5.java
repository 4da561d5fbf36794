package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.CartesianUtil;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.collections.CollectionUtils;

/**
 * 规则检查业务逻辑实现帮助类
 */
public class ChkCheckServiceHelper {
    public static final Log LOG = LogFactory.getLog(ChkCheckServiceHelper.class);

    public static boolean isChinese(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        // CJK punctuation, general punctuation and half/full-width forms count here as well, not
        // only ideographs.
        if (ub != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                && ub != Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                && ub != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                && ub != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                && ub != Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                && ub != Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                && ub != Character.UnicodeBlock.GENERAL_PUNCTUATION) {
            return false;
        }
        return true;
    }

    public static boolean isChinese(String strName) {
        // True as soon as one character matches. An empty string gives false.
        char[] ch = strName.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            char c = ch[i];
            if (isChinese(c)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNumber(String strName) {
        return NumberUtils.isNumber(strName);
    }

    public static String getDimMembEntityNumByDimNum(String dimNum) {
        // Lowercased with Locale.ENGLISH so the matching does not depend on the default locale.
        // Any name not listed falls through to the user-defined member tree.
        switch (dimNum.toLowerCase(Locale.ENGLISH)) {
            case "entity":
                return "bcm_entitymembertree";
            case "account":
                return "bcm_accountmembertree";
            case "year":
                return "bcm_fymembertree";
            case "period":
                return "bcm_periodmembertree";
            case "scenario":
                return "bcm_scenemembertree";
            case "process":
                return "bcm_processmembertree";
            case "currency":
                return "bcm_currencymembertree";
            case "audittrail":
                return "bcm_audittrialmembertree";
            case "changetype":
                return "bcm_changetypemembertree";
            case "internalcompany":
                return "bcm_icmembertree";
            case "multigaap":
                return "bcm_rulemembertree";
            case "version":
                return "bcm_eb_versionmembertree";
            case "datatype":
                return "eb_datetypemembertree";
            case "datasort":
                return "bcm_datasortmembertree";
            case "mycompany":
                return "bcm_mycompanymembertree";
            case "metric":
                return "eb_metricmembertree";
            case "extends":
                return "bcm_structofextend";
            default:
                return "bcm_userdefinedmembertree";
        }
    }

    public static FormulaPoolManager getPoolMng(String formula) {
        //同一线程内复用计算服务
        CalculateService service = (CalculateService) ThreadCache.get("getCalculateService-from-cache", () -> {
            ICalContext ctx = getICalContext();
            CalculateService calculateService = new CalculateService(ctx);
            return calculateService;
        });
        service.clear();
        service.addCalculateExpress(changePercentToDec(formula));
        return service.getPoolMng();
    }

    public static ICalContext getICalContext() {
        // Always built from the same fixed values, whatever the caller's context is.
        ICalContext ctx = new CalContext("CUBTest0314581578804632254464", "01300", "FY2015", "M_M10", "Actual", "CNY");
        ctx.setProperty("BP", "IRpt");
        return ctx;
    }

    public static boolean isSpecialFormula(String formula) {
        boolean isJudge = false;
        FormulaPoolManager poolMng = getPoolMng(formula);
        // The formula counts as special if any one of these function names is found in the parsed
        // pool.
        if (poolMng.pull("IF") != null || poolMng.pull("AND") != null || poolMng.pull("OR") != null
                || poolMng.pull("ROUND") != null || poolMng.pull("ABS") != null || poolMng.pull("LEN") != null) {
            isJudge = true;
        }
        return isJudge;
    }

    public static String transferXFromula(String fullformula) {
        List<String> xList = ChkFormulaServiceHelper.getXList(fullformula);
        for (String xFormula : xList) {
            // The X expression is matched literally against the formula with spaces removed, and
            // only its first occurrence is replaced. When the X list is non-empty the result has
            // no spaces. When it is empty, the formula is returned unchanged.
            fullformula = Pattern.compile(xFormula, Pattern.LITERAL).matcher(fullformula.replace(" ", ""))
                    .replaceFirst(ChkFormulaServiceHelper.formatXdmExpression(xFormula));
        }
        return fullformula;
    }

    private static String fillTempToFormula(String formulawithtemp, String fullformula) {
        // The result is cached globally under the two strings concatenated. Functions are paired
        // by index, so the full formula must hold at least as many functions as the template. If
        // the template has no functions or the full formula has no p1, the template is returned
        // unchanged.
        return (String) GlobalCacheServiceHelper.getOrLoadChkCheckCache(formulawithtemp + fullformula, () -> {
            Pair<String, List<IFormula>> pairwithtmp = ChkFormulaServiceHelper.parseFormula(formulawithtemp);
            Pair<String, List<IFormula>> fullformulapair = ChkFormulaServiceHelper.parseFormula(fullformula);
            if (!CollectionUtils.isEmpty(pairwithtmp.p2) && fullformulapair.p1 != null) {
                List<String> formulas = new ArrayList<>(pairwithtmp.p2.size());
                for (int i = 0; i < pairwithtmp.p2.size(); i++) {
                    IFormula tmpf = pairwithtmp.p2.get(i);
                    IFormula fullf = fullformulapair.p2.get(i);
                    if (!ChkFormulaServiceHelper.isXdmFormula(fullf.toString())) {
                        //将模板参数补充到完整公式的首位
                        for (int j = 0; j < tmpf.getParamList().size(); j++) {
                            ParamItem pi = tmpf.getParamList().get(j);
                            String sn = pi.toString().split("\\.")[0];
                            // Only the first @TMP parameter is moved to the front of the full
                            // formula's parameters.
                            if ("@TMP".equals(sn)) {
                                fullf.getParamList().add(0, pi);
                                break;
                            }
                        }
                        formulas.add(fixMarkToFormula(fullf));
                    } else {
                        formulas.add(fullf.toString());
                    }
                }
                return fixFormulaIntoLetter(formulas, fullformulapair.p1);
            }
            return formulawithtemp;
        });
    }

    public static List<QFilter> getComFilter(ICalContext ctx) {
        List<QFilter> fl = new ArrayList<>();
        // orgIds holds the entity and its share nodes (see setOrg), so rows stored against any of
        // them match. Process and phase are filtered only when the context carries them.
        fl.add(new QFilter("org", "in", ctx.getProperty("orgIds")));
        if (Objects.nonNull(ctx.getProperty("processIds"))) {
            fl.add(new QFilter("process", "in", ctx.getProperty("processIds")));
        }
        fl.add(new QFilter("period", "=", ctx.getProperty("periodId")));
        fl.add(new QFilter("year", "=", ctx.getProperty("yearId")));
        fl.add(new QFilter("currency", "=", ctx.getProperty("currencyId")));
        fl.add(new QFilter("model", "=", ctx.getProperty("modelId")));
        fl.add(new QFilter("scenario", "=", ctx.getProperty("scenarioId")));
        Long phaseID = (Long) ctx.getProperty("phase");
        if (phaseID != null) {
            fl.add(new QFilter("phase", "=", phaseID));
        }
        Long orgparent = (Long) ctx.getProperty("orgparent");
        if (orgparent != null) {
            // Rows with 0 in orgparent or cslscheme are matched as well as the context's own
            // value.
            fl.add(new QFilter("orgparent", "in", Arrays.asList(new Long[]{orgparent, Long.valueOf(0L)})));
        }
        fl.add(new QFilter("cslscheme", "in",
                Arrays.asList(new Long[]{(Long) ctx.getProperty("cslSchemeId"), Long.valueOf(0L)})));
        return fl;
    }

    public static Map<String, List<DynamicObject>> getOldResultMap(List<QFilter> fl) {
        Map<String, List<DynamicObject>> map = new HashMap<>();
        DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_chkreport",
                "id,chkresulttype,calcresultexpr,note,leftresult,rightresult,chkformula,fulllformula,fullrformula,template,modifier,modifytime,chineseformula,process,phase,currency,forcedpasser,forcedpasstime,orgparent,resultmap,cslscheme",
                fl.toArray(new QFilter[0]));
        // Rows without a check formula are skipped. Rows with the same key are kept together, in
        // load order.
        for (DynamicObject obj : objs) {
            String chkformula = obj.getString("chkformula.id");
            if (!StringUtils.isEmpty(chkformula)) {
                String key = buildKey(obj);
                map.computeIfAbsent(key, k -> new ArrayList<>()).add(obj);
            }
        }
        return map;
    }

    public static DynamicObject initReportByCtx(ICalContext ctx) {
        DynamicObject rep = BusinessDataServiceHelper.newDynamicObject("bcm_chkreport");
        rep.set("model", ctx.getProperty("modelId"));
        rep.set("year", ctx.getProperty("yearId"));
        rep.set("period", ctx.getProperty("periodId"));
        rep.set("scenario", ctx.getProperty("scenarioId"));
        rep.set("currency", ctx.getProperty("currencyId"));
        rep.set("org", ctx.getProperty("orgId"));
        if (ctx.getProperty("phase") != null) {
            rep.set("phase", ctx.getProperty("phase"));
        }
        return rep;
    }

    public static void fillProperty2CTX4ChkCheckSetting(ICalContext ctx) {
        long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), ctx.getOrg());
        ctx.setProperty("modelId", modelId);
        setOrg(entityMember, ctx);
    }

    public static void fillCommonProperty2CTX(ICalContext ctx) {
        long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
        long yearId = MemberReader.findFyMemberByNum(ctx.getCubeNumber(), ctx.getYear()).getId();
        long periodId = MemberReader.findPeriodMemberByNum(ctx.getCubeNumber(), ctx.getPeriod()).getId();
        long scenarioId = MemberReader.findScenaMemberByNum(ctx.getCubeNumber(), ctx.getScenario()).getId();
        Set<Long> templateId = Collections.singleton(getTemplateIdByNumberForChk(modelId,
                (String) ctx.getProperty("temp")));
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), ctx.getOrg());
        ctx.setProperty("modelId", modelId);
        ctx.setProperty("yearId", yearId);
        ctx.setProperty("periodId", periodId);
        ctx.setProperty("scenarioId", scenarioId);
        setOrg(entityMember, ctx);
        ctx.setProperty("tmpIds", templateId);
        // Marks that the common ids and template ids have been put into the context.
        ctx.setProperty("hasfill", true);
    }

    public static void setOrg(IDNumberTreeNode entity, ICalContext ctx) {
        //存储节点及其共享节点
        Set<Object> storageAndShareNodeIds = new HashSet<>(16);
        // Share nodes are included so later org filters cover every copy of the entity.
        storageAndShareNodeIds.add(entity.getId());
        entity.getShareNodes().forEach(node -> storageAndShareNodeIds.add(node.getId()));
        ctx.setProperty("orgIds", storageAndShareNodeIds);
        ctx.setProperty("orgId", entity.getId());
        IDNumberTreeNode parent = entity.getParent();
        //原组织与当前组织不同时，取原组织的上级
        if (ctx.getProperty("originalOrgId") != null && !ctx.getProperty("originalOrgId").equals(entity.getId())) {
            IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(ctx.getCubeNumber(),
                    (Long) ctx.getProperty("originalOrgId"));
            parent = entityMemberById.getParent();
        }
        if (parent != null) {
            // Existing orgparent and orgpnumber are kept, so values set earlier take precedence. A
            // root entity has no parent, so neither property is set and getComFilter adds no
            // orgparent filter.
            if (ctx.getProperty("orgparent") == null) {
                ctx.setProperty("orgparent", parent.getId());
            }
            if (ctx.getProperty("orgpnumber") == null) {
                ctx.setProperty("orgpnumber", parent.getNumber());
            }
        }
    }

    public static void fillProcessIdsByProcessList(ICalContext ctx) {
        if (CollectionUtils.isNotEmpty(ctx.getProcessList())) {
            Map<String, Long> bpNumber2Id = ctx.getBpNumber2Id();
            ctx.setProperty("processIds",
                    ctx.getProcessList().stream().map(bpNumber2Id::get).collect(Collectors.toList()));
        } else {
            LOG.warn(String.format("No ProcessList in CTX!model[%s]", ctx.getCubeNumber()));
        }
    }

    public static void transferNoneSpecificCurrency(ICalContext ctx, String ecCurrency, String pcCurrency) {
        if ("EC".equals(ctx.getCurrency())) {
            ctx.setProperty("currency", ecCurrency);
        }
        if ("PC".equals(ctx.getCurrency())) {
            // An empty parent currency falls back to the entity currency.
            ctx.setProperty("currency", getPcCurrency(ecCurrency, pcCurrency));
        }
        if ("DC".equals(ctx.getCurrency())) {
            ctx.setProperty("currency",
                    ParamConstant.pcProList.contains(ctx.getProcess()) ? getPcCurrency(ecCurrency, pcCurrency)
                    : ecCurrency);
        }
    }

    private static String getPcCurrency(String ecCurrency, String pcCurrency) {
        return StringUtils.isEmpty(pcCurrency) ? ecCurrency : pcCurrency;
    }

    public static boolean isEcCurrency(ICalContext ctx, String ecCurrency) {
        return ctx.getCurrency().equals(ecCurrency) || "EC".equals(ctx.getCurrency());
    }

    public static boolean isParentCurrency(ICalContext ctx, String pcCurrency) {
        if (StringUtils.isEmpty(pcCurrency)) {
            // An empty parent currency is treated as a match.
            return true;
        }
        return ctx.getCurrency().equals(pcCurrency) || "PC".equals(ctx.getCurrency());
    }

    public static String getEcCurrency(ICalContext ctx, long modelid) {
        QFilter qf = new QFilter("id", "=", getRealOrgId(ctx));
        QFilter modelQf = new QFilter("model", "=", modelid);
        DynamicObject orgCurrency = OrgCurrencyServiceHelper.getOrgCurrency(new QFilter[]{qf, modelQf}, modelid,
                ctx.getYear(), ctx.getPeriod());
        return orgCurrency.getString("currency.number");
    }

    public static String[] getEcCcyAndPcCcy(ICalContext ctx, long modelid) {
        String modelNum = MemberReader.findModelNumberById(modelid);
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelNum, getRealOrgId(ctx));
        // Index 0 is the entity's currency and index 1 is its parent's, so the entity must have a
        // parent node.
        return new String[]{entityNode.getCurrency(), entityNode.getParent().getCurrency()};
    }

	/**
	 * 在不同维度上分别做交叉相乘
	 * @return
	 * 		交叉相乘后的维度组合
	 */
	private static List<String> cartesianDim(Map<String, List<String>> numbermap) {
		List<String> list = new ArrayList<>();
        Set<java.util.Map.Entry<String, List<String>>> entrySet = numbermap.entrySet();
        List<String[]> ls = new ArrayList<>(entrySet.size());
        //将笛卡尔中的每个找到的维度都放在一个维度下面
        for (java.util.Map.Entry<String, List<String>> entry : entrySet) {
            List<String> l = new ArrayList<>(entry.getValue().size());
            for (String s : entry.getValue()) {
                l.add(entry.getKey() + "." + s);
            }
            ls.add(l.toArray(new String[0]));
        }
        List<List<String>> ll = CartesianUtil.cartesianProduct(ls.toArray(new String[ls.size()][]));
        ll.forEach(e -> {
            StringBuilder bf = new StringBuilder();
            // List.toString yields "[a, b]", so the first and last characters are the brackets
            // that get dropped here.
            bf.append(e);
            //去除List中的"[]"
            bf.deleteCharAt(0);
            bf.deleteCharAt(bf.length() - 1);
            list.add(bf.toString());
        });
        return list;
	}

    /**
     * 判断公式中是否存在固定维度，如存在即在笛卡尔中维度去除
     * @param lFormula RR左侧完整公式
     * @param rFormula RR右侧完整公式
     * @param numbermap 笛卡尔维度
     */
	@SuppressWarnings("unchecked")
	public static void removeFixDimInMap(String lFormula, String rFormula, Map<String, List<String>> numbermap) {
        //拆分左公式中的所有V函数为独立的公式列表
        List<String> leftList = ChkFormulaServiceHelper.getVList(lFormula);
        // A dimension is removed only when every V function on both sides, and every X function
        // for process or audit trail, fixes it. The first formula that lacks it records false, and
        // that false is never turned back to true.
        Map<String, Boolean> needRemove = new HashMap<>();
        //获取每一个公式中包含的维度
        leftList.forEach(formula -> {
            Pair<String, List<IFormula>> lPair = ChkFormulaServiceHelper.parseFormula(formula);
            checkIfRemove(numbermap, lPair, needRemove);
        });
        List<String> leftXList = ChkFormulaServiceHelper.getXList(lFormula);
        checkIfRemoveXFormula(numbermap, leftXList, needRemove);
        //如果右公式为空表示只有左公式
        if(StringUtils.isNotEmpty(rFormula)){
            //拆分右公式中的所有V函数为独立的公式列表
            List<String> rightList = ChkFormulaServiceHelper.getVList(rFormula);
            //获取每一个公式中包含的维度
            rightList.forEach(formula -> {
                Pair<String, List<IFormula>> rPair = ChkFormulaServiceHelper.parseFormula(formula);
                checkIfRemove(numbermap, rPair, needRemove);
            });
            List<String> rightXList = ChkFormulaServiceHelper.getXList(rFormula);
            checkIfRemoveXFormula(numbermap, rightXList, needRemove);
        }
        // Removal is deferred until all formulas are checked, so numbermap is not changed while
        // checkIfRemove is still iterating over it.
        needRemove.forEach((dim, remove) -> {
            if (Boolean.TRUE.equals(remove)) {
                numbermap.remove(dim);
            }
        });
	}

    private static void checkIfRemove(Map<String, List<String>> numbermap, Pair<String, List<IFormula>> pair, Map<String, Boolean> needRemove){
        if(pair.p2==null) {
            return;
        }
        for(IFormula f: pair.p2){
            // The dimension of a parameter is its text before the first dot, for example
            // "Entity.A" gives "Entity".
            Set<String> formulaDims = f.getParamList().stream().map(pi -> pi.toString().split("\\.")[0]).collect(Collectors.toSet());
            //从定义的维度中移除公式中包含的所有维度(如果维度已经开启，则不再重新判断)
            numbermap.forEach((dim, value) -> {
                if(formulaDims.contains(dim) && needRemove.get(dim) == null) {
                    needRemove.put(dim, true);
                }
                if (!formulaDims.contains(dim)) {
                    needRemove.put(dim, false);
                }
            });
        }
    }

    /**
     * 根据X函数判断审计线索、过程维度是否需要去除
     * @param numbermap 笛卡尔维度
     * @param xFormulas X函数列表
     * @param needRemove 各维度是否需要去除
     */
    private static void checkIfRemoveXFormula(Map<String, List<String>> numbermap, List<String> xFormulas, Map<String, Boolean> needRemove) {
        for (String xFormula : xFormulas) {
            CommonFormulaModel commonFormulaModel = ChkFormulaServiceHelper.parseXdmFormulaModel(xFormula);
            //从定义的维度中移除公式中包含的所有维度(如果维度已经开启，则不再重新判断)
            numbermap.forEach((dim, value) -> {
                // Only audit trail and process are judged from X functions, so other dimensions
                // keep whatever the V functions decided.
                if (DimTypesEnum.AUDITTRIAL.getShortNumber().equals(dim) || DimTypesEnum.PROCESS.getShortNumber().equals(dim) ) {
                    boolean isEmpty = StringUtils.isEmpty(commonFormulaModel.getDim(DimTypesEnum.getDimNumber(dim, 0L)));
                    if (needRemove.get(dim) == null) {
                        needRemove.put(dim, !isEmpty);
                    }
                    //已判断过时，维度值缺失则不去除
                    else if(isEmpty){
                        needRemove.put(dim, false);
                    }
                }
            });
        }
    }
	
	private static String fixMarkToFormula(IFormula f){
		// Rebuilds the function as V("p1","p2",...). The last comma is dropped below, for example
		// Entity.A and Account.B give V("Entity.A","Account.B").
		StringBuilder formula = new StringBuilder("V(");
		for(ParamItem p : f.getParamList()){
			formula.append('"');
			formula.append(p);
			formula.append('"');
			formula.append(',');
		}
		formula.deleteCharAt(formula.length()-1);
		formula.append(')');
		return formula.toString();
	}

	/**
	 * @param dimcarte
	 * 		笛卡尔积维度组合
	 * @param formula
	 * 		公式
	 * @param ctx
	 *      CalContext
	 * @return list
	 * 		将维度组合放入公式之中后的列表集合
	 */
	public static List<String> cartesianFormulaInChkCheck(List<String> dimcarte, String formula, ICalContext ctx){
        List<String> list = new ArrayList<>(dimcarte.size());
		try{
			for (String s : dimcarte) {
				//解析公式
				Expression exp = ExcelFormulaPaserHelper.parse(formula);
				String[] ss = s.split(",");
                for (String str : ss) {
                    //遍历公式中所有的函数参数，如果以s1的维度其他没有在其参数中出现，则向其中添加对应的笛卡尔组合维度
                    ExcelFormulaPaserHelper.walk(
                            exp,
                            expr -> {
                                if (expr instanceof FunctionExpr
                                        && ((FunctionExpr) expr).getFuncionName().equalsIgnoreCase("V")) {
                                    FunctionExpr fun = (FunctionExpr) expr;
                                    Set<Object> dims = getDims(fun);
                                    // Trimmed because cartesianDim joins the parts with ", ",
                                    // leaving a leading space after the split.
                                    StringExpr s1 = new StringExpr(str.trim());
                                    String[] dim = s1.getValue().split("\\.");
                                    //如果公式中没有出现在维度笛卡尔中该维度
                                    if(!containDim(dims,dim[0])){
                                        fun.getParameters().add(s1);
                                    }
                                    //公式中有BP属性，则需要判断币种
                                    if (needFillCurrency(fun) && StringUtils.isEmpty(ctx.getCurrency())) {
                                        //获取公式中的BP属性值，只取第一个
                                        String processNumber = fun.getParameters().stream().filter(parameter -> parameter instanceof StringExpr)
                                                .map(parameter -> ((StringExpr) parameter).getValue().split("\\."))
                                                .filter(split -> DimTypesEnum.PROCESS.getShortNumber().equals(split[0].trim()))
                                                .findFirst()
                                                .map(split -> split[1])
                                                .orElse("ERpt");
                                        fillCurrency2Formula(ctx, fun, processNumber);
                                    }
                                }
                                if (expr instanceof FunctionExpr
                                        && ((FunctionExpr) expr).getFuncionName().equalsIgnoreCase("X")) {
                                    String[] split = str.trim().split("\\.",2);
                                    // X functions are only given process and audit trail members,
                                    // and these are added without checking whether the function
                                    // already has them.
                                    if(DimTypesEnum.PROCESS.getShortNumber().equalsIgnoreCase(split[0]) || DimTypesEnum.AUDITTRIAL.getShortNumber().equalsIgnoreCase(split[0]) ){
                                        ((FunctionExpr) expr).getParameters().add(new StringExpr(str.trim()));
                                    }

                                }
                            });
                }
				list.add(exp.toString());
			}
		}catch(Exception e){
			// On any failure the combinations built so far are still returned, so the list can be
			// shorter than dimcarte.
			LOG.error("cartesianFormulaInChkCheck error!",e);
		}
		return list;
	}
}
