/*
 * Backs the script built-in functions that read and write equity-ownership ratios. getOwnership
 * resolves a scenario, year, period and entity scope, either from its arguments or from the
 * outline's computing context. It then queries static ratio rows (bcm_invrelation) or dynamic
 * ratio rows (bcm_dynamicstockratio) and turns them into JSON, dividing the stored percentages by
 * 100. setOwnership and delOwnership validate their arguments and build an InvRelationScaleInfo
 * from the current scope, which they pass to InvRelationScaleHelper to save or delete.
 * getInvestInfo lists the share relations of a named case, and getOwnershipMap reads cached
 * holding walk paths.
 */
package kd.fi.bcm.business.bizrule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationScaleHelper;
import kd.fi.bcm.business.invest.invratio.model.InvRelationScaleInfo;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.shareholder.model.HoldingCalcContext;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.ChangeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Every member is static, and the private constructor keeps the class from being instantiated.
 */
public class ScriptBuiltinInvokeHelper {

    private ScriptBuiltinInvokeHelper() {
    }

    /**
     * Maps the short type codes that scripts pass to the InvRelaTypeEnum type values. The static
     * block fills it with 25 entries: D, A, M, SLU, DLU and UD1 to UD20. getOwnership checks
     * static codes against its keys, and getInvRelations uses the mapped value as the invrelatype
     * query filter.
     */
    public static final Map<String, String> OWNER_TYPE_MAP = new HashMap<>(8);
    public static final String OWNER_TYPE_D = "D";
    public static final String OWNER_TYPE_A = "A";
    public static final String OWNER_TYPE_M = "M";
    public static final String OWNER_TYPE_SLU = "SLU";
    public static final String OWNER_TYPE_DLU = "DLU";
    public static final String OWNER_TYPE_UD1 = "UD1";
    public static final String OWNER_TYPE_UD2 = "UD2";
    public static final String OWNER_TYPE_UD3 = "UD3";
    public static final String OWNER_TYPE_UD4 = "UD4";
    public static final String OWNER_TYPE_UD5 = "UD5";
    public static final String OWNER_TYPE_UD6 = "UD6";
    public static final String OWNER_TYPE_UD7 = "UD7";
    public static final String OWNER_TYPE_UD8 = "UD8";
    public static final String OWNER_TYPE_UD9 = "UD9";
    public static final String OWNER_TYPE_UD10 = "UD10";
    public static final String OWNER_TYPE_UD11 = "UD11";
    public static final String OWNER_TYPE_UD12 = "UD12";
    public static final String OWNER_TYPE_UD13 = "UD13";
    public static final String OWNER_TYPE_UD14 = "UD14";
    public static final String OWNER_TYPE_UD15 = "UD15";
    public static final String OWNER_TYPE_UD16 = "UD16";
    public static final String OWNER_TYPE_UD17 = "UD17";
    public static final String OWNER_TYPE_UD18 = "UD18";
    public static final String OWNER_TYPE_UD19 = "UD19";
    public static final String OWNER_TYPE_UD20 = "UD20";
    /**
     * The default target field of setOwnership when no fourth argument is given. Comparing
     * pownCode with it is what decides between static and dynamic mode.
     */
    public static final String STATIC_STATE_FIELD = "FinPOWN";
    /**
     * The three fields a fourth setOwnership argument may name. createJsonArray also uses them as
     * the keys of the confirmed dynamic ratios.
     */
    public static final String DYNAMIC_STATE_FIELD_BOP = "FinBegPOWN";
    public static final String DYNAMIC_STATE_FIELD_ENDING_BALANCE = "FinEndPOWN";
    public static final String DYNAMIC_STATE_FIELD_CHANGE = "FinMovPOWN";

    /**
     * The only dimensions, by full number, that a string scope passed to getOwnership may name. A
     * short number is also accepted if it maps to one of them.
     */
    public static final List<String> OWNER_SHIP_DIM_LIST = Arrays.asList(DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.SCENARIO.getNumber());
    /**
     * Wildcard on either side of an investor_investee pair in getOwnership and getInvestInfo. The
     * match is case-sensitive there, whereas delOwnership compares "all" ignoring case.
     */
    public static final String ALL = "All";

    static {
        OWNER_TYPE_MAP.put(OWNER_TYPE_D, InvRelaTypeEnum.DirectRelaType.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_A, InvRelaTypeEnum.INDirectRelaType.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_M, InvRelaTypeEnum.MultiRelaType.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_SLU, InvRelaTypeEnum.SameLevelRelaType.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_DLU, InvRelaTypeEnum.MinRelaType.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD1, InvRelaTypeEnum.CustomRelaType1.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD2, InvRelaTypeEnum.CustomRelaType2.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD3, InvRelaTypeEnum.CustomRelaType3.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD4, InvRelaTypeEnum.CustomRelaType4.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD5, InvRelaTypeEnum.CustomRelaType5.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD6, InvRelaTypeEnum.CustomRelaType6.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD7, InvRelaTypeEnum.CustomRelaType7.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD8, InvRelaTypeEnum.CustomRelaType8.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD9, InvRelaTypeEnum.CustomRelaType9.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD10, InvRelaTypeEnum.CustomRelaType10.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD11, InvRelaTypeEnum.CustomRelaType11.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD12, InvRelaTypeEnum.CustomRelaType12.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD13, InvRelaTypeEnum.CustomRelaType13.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD14, InvRelaTypeEnum.CustomRelaType14.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD15, InvRelaTypeEnum.CustomRelaType15.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD16, InvRelaTypeEnum.CustomRelaType16.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD17, InvRelaTypeEnum.CustomRelaType17.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD18, InvRelaTypeEnum.CustomRelaType18.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD19, InvRelaTypeEnum.CustomRelaType19.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD20, InvRelaTypeEnum.CustomRelaType20.getType());
    }

    /**
     * Arguments are: [0] the type code, [1] an optional dimension scope (string or ScopeInfo), [2]
     * an optional "investor_investee" pair, and [3] an optional "true" or "false" dynamic flag.
     * The result holds one JSON object per matching ratio row.
     */
    public static JSONArray getOwnership(IOutline outline, Object[] customParams) {
        // 动态设置控制
        boolean isDynamic = false;
        // The flag is read only when a fourth argument exists and is non-empty. It must be exactly
        // "true" or "false" in lower case; "TRUE" is rejected.
        if (customParams.length > 3 && customParams[3] != null && StringUtils.isNotEmpty(customParams[3].toString())) {
            // 第四个参数只能是 true 或 false
            if (!"false".equals(customParams[3].toString()) && !"true".equals(customParams[3].toString())) {
                throw new BizRuleException(
                        ResManager.loadKDString("第四个参数请填入布尔类型！", "ScriptBuiltinInvokeHelper_0", "fi-bcm-business", new Object[0]));
            }
            isDynamic = Boolean.parseBoolean(customParams[3].toString());
        }

        Object ownType = customParams[0];
        // The type must be a String. In static mode it must also be a key of OWNER_TYPE_MAP. In
        // dynamic mode the check is deferred to getInvRelations, which looks the code up among the
        // model's change types.
        if ((!(ownType instanceof String) || !(isDynamic || OWNER_TYPE_MAP.containsKey(ownType.toString())))) {
            throw new BizRuleException(ResManager.loadKDString(
                    "getOwnership函数必须指定股权数据类型参数，且只能是“D”（获取直接持股）、“A”（等效持股加法）、“M”（等效持股乘法）、“SLU”（本级联合持股）、“DLU”（跨级联合持股）、“UD1~UD20”（自定义股权1~20）、及动态股比类型编码！",
                    "ScriptBuiltinInvokeHelper_1", "fi-bcm-business", new Object[0]));
        }
        // key:投资公司 value:被投资公司
        Pair<String, String> investAndInvestedPair;
        DynamicObjectCollection invRelations;
        // With one argument the whole scope comes from the computing context. Passing false here
        // loses nothing, because isDynamic can only be true when a fourth argument is given.
        if (customParams.length == 1) {
            investAndInvestedPair = Pair.onePair("", "");
            // getOwnership("D")
            invRelations = getInvRelations(ownType.toString(), null, outline, false);
        } else if (customParams.length == 2) {
            // 只指定维度组合，不过滤投资公司
            investAndInvestedPair = Pair.onePair("", "");
            invRelations = getInvRelations(ownType.toString(), customParams[1], outline, false);
        } else {
            // 第三个参数为投资对，格式为 投资公司_被投资公司
            investAndInvestedPair = checkParameter(customParams[2] == null ? "" : customParams[2].toString(), outline,
                    "getOwnership");
            invRelations = getInvRelations(ownType.toString(), customParams[1], outline, isDynamic);
        }
        // Without a pair, every row of the scope is returned unfiltered.
        if (customParams.length == 1 || customParams.length == 2 || customParams[2] == null
                || StringUtils.isEmpty(customParams[2].toString())) {
            return createJsonArray(ownType.toString(), invRelations, isDynamic);
        }
        String filterInvestOrg = investAndInvestedPair.p1;
        String filterInvestedOrg = investAndInvestedPair.p2;
        // An "All" side matches any number, and the other side must match exactly. For example,
        // "All_B" keeps every row whose investee number is B, whatever the investor.
        DynamicObjectCollection filterInvestAndInvestedOrg = invRelations.stream()
                .filter(invrelation -> {
                    String investOrg = invrelation.getString("shareholder.number");
                    String investedOrg = invrelation.getString("investeecompany.number");
                    return ((ALL.equals(filterInvestOrg) || filterInvestOrg.equals(investOrg))
                            && (ALL.equals(filterInvestedOrg) || filterInvestedOrg.equals(investedOrg)));
                })
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        return createJsonArray(ownType.toString(), filterInvestAndInvestedOrg, isDynamic);
    }

    /**
     * Arguments are: [0] the ratio as a fraction, [1] the ratio type code, [2] the
     * "investor_investee" pair, and [3] an optional dynamic target field. The ratio is written for
     * the scenario, year, period and entity of the current computing context.
     */
    public static void setOwnership(IOutline outline, Object[] params) {
        Object pownCode = STATIC_STATE_FIELD;
        // The target field is read only when there are exactly four arguments, and it must be one
        // of the three dynamic fields. Passing "FinPOWN" explicitly is therefore rejected; a
        // static write simply omits the fourth argument.
        if (params.length == 4) {
            pownCode = params[3];
            if (!Arrays.asList(DYNAMIC_STATE_FIELD_BOP, DYNAMIC_STATE_FIELD_ENDING_BALANCE, DYNAMIC_STATE_FIELD_CHANGE).contains(pownCode)) {
                throw new BizRuleException(ResManager.loadKDString(
                        "setOwnership函数未指定正确的目标比例字段，静态股比不需要指定，动态股比类型可指定：'FinBegPOWN':确认期初持股比例,'FinEndPOWN':确认期末持股比例,'FinMovPOWN':确认变动持股比例",
                        "ScriptBuiltinInvokeHelper_11", "fi-bcm-business", new Object[0]));
            }
        }
        // 动态设置控制
        boolean isDynamic = !STATIC_STATE_FIELD.equals(pownCode);
        Object value = params[0];
        // The value must be a Number. Static ratios must lie in [0, 1] and dynamic ones in [-1,
        // 1]. For example, 0.6 is accepted in both modes, -0.2 only as a dynamic change, and 1.2
        // in neither.
        if ((!(value instanceof Number) || (!isDynamic && new BigDecimal(value.toString()).compareTo(new BigDecimal(0)) < 0) || (
                isDynamic && new BigDecimal(value.toString()).compareTo(new BigDecimal(-1)) < 0)
                || new BigDecimal(value.toString()).compareTo(BigDecimal.ONE) > 0)) {
            throw new BizRuleException(ResManager.loadKDString(
                    "setOwnership函数指定的股权比例值，若是静态股比必须是介于0到1之间的小数，若是动态股比必须是介于-1到1之间的小数",
                    "ScriptBuiltinInvokeHelper_6", "fi-bcm-business", new Object[0]));
        }
        // 计算方式为静态持股调用静态持股  动态持股调用动态持股
        Object calcTypeWay = outline.getBuiltin().getArgs().get("calcTypeWay");
        if (calcTypeWay != null) {
            if (isDynamic && "0".equals(calcTypeWay.toString())) {
                return;
            }
            if (!isDynamic && "1".equals(calcTypeWay.toString())) {
                return;
            }
        }

        Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
        Object type = params[1];
        // A static type must be a code known to InvRelationTypeConstant.
        if (!isDynamic && !code2InvRelaTypeEnum.containsKey(type)) {
            throw new BizRuleException(ResManager.loadKDString(
                    "setOwnership函数未指定正确的股比类型编码，请到合并所有权设置页面查看",
                    "ScriptBuiltinInvokeHelper_8", "fi-bcm-business", new Object[0]));
        }
        // A dynamic type must instead exist in bcm_invrelatype for this model, with the
        // change-type category. Both failures use the same message.
        if (isDynamic) {
            Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("number", "=", type);
            qFilter.and("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
            if (!QueryServiceHelper.exists("bcm_invrelatype", new QFilter[] {qFilter})) {
                throw new BizRuleException(ResManager.loadKDString(
                        "setOwnership函数未指定正确的股比类型编码，请到合并所有权设置页面查看",
                        "ScriptBuiltinInvokeHelper_8", "fi-bcm-business", new Object[0]));
            }
        }
        Object invest = params[2];
        // For setOwnership only the pair's format is checked; the two member numbers are not
        // looked up.
        checkInvestAndInvested(outline, invest, "setOwnership");

        InvRelationScaleInfo invRelationScaleInfo = new InvRelationScaleInfo();
        invRelationScaleInfo.setModel(MemberReader.findModelIdByNum(outline.getModelNum()));
        // Scenario, year and period take p1 of their scope items, while the org unit takes p2 of
        // the entity item.
        invRelationScaleInfo.setScenario(outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1);
        invRelationScaleInfo.setYear(outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1);
        invRelationScaleInfo.setPeriod(outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1);
        invRelationScaleInfo.setRelationType(type.toString());
        invRelationScaleInfo.setCategorized(isDynamic ? "1" : "0");
        invRelationScaleInfo.setOrgUnit(outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);
        // Safe to index [0] and [1], because checkInvestAndInvested has already required exactly
        // two non-empty parts.
        invRelationScaleInfo.setShareholder(invest.toString().split("_")[0]);
        invRelationScaleInfo.setInvestCompany(invest.toString().split("_")[1]);
        Map<String, BigDecimal> confirmScaleMap = new HashMap<>(16);
        // The fraction is stored as a percentage under the target field name. For example, 0.35 is
        // stored as 35.00, and createJsonArray divides it back by 100 when reading.
        confirmScaleMap.put(pownCode.toString(), new BigDecimal(value.toString()).multiply(new BigDecimal(100)));
        invRelationScaleInfo.setConfirmScaleMap(confirmScaleMap);

        InvRelationScaleHelper.saveScale(invRelationScaleInfo);
    }

    /**
     * Arguments are: [0] the ratio type code, [1] an optional pair (default "all_all"), and [2] an
     * optional dynamic flag. The deletion is scoped to the current context's scenario, year,
     * period and entity.
     */
    public static void delOwnership(IOutline outline, Object[] params) {
        boolean isDynamic = false;
        // The flag is read only when there are exactly three arguments and the third is non-null.
        // Unlike getOwnership, it is compared ignoring case.
        if (params.length == 3 && params[2] != null) {
            if (!params[2].toString().equalsIgnoreCase("true") && !params[2].toString().equalsIgnoreCase("false")) {
                throw new BizRuleException(ResManager.loadKDString("第3个参数请填入布尔类型！", "ScriptBuiltinInvokeHelper_12", "fi-bcm-business", new Object[0]));
            }
            isDynamic = Boolean.parseBoolean(params[2].toString());
        }
        Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
        Object type = params[0];
        if (!isDynamic && !code2InvRelaTypeEnum.containsKey(type)) {
            throw new BizRuleException(ResManager.loadKDString(
                    "delOwnership函数未指定正确的股比类型编码，请到合并所有权设置页面查看",
                    "ScriptBuiltinInvokeHelper_13", "fi-bcm-business", new Object[0]));
        }
        if (isDynamic) {
            Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("number", "=", type);
            qFilter.and("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
            if (!QueryServiceHelper.exists("bcm_invrelatype", new QFilter[] {qFilter})) {
                throw new BizRuleException(ResManager.loadKDString(
                        "delOwnership函数未指定正确的股比类型编码，请到合并所有权设置页面查看",
                        "ScriptBuiltinInvokeHelper_13", "fi-bcm-business", new Object[0]));
            }
        }
        // With only the type given, both sides become "all", so no investor or investee is set on
        // the info object.
        Object invest = params.length == 1 ? "all_all" : params[1];
        checkInvestAndInvested(outline, invest, "delOwnership");

        InvRelationScaleInfo invRelationScaleInfo = new InvRelationScaleInfo();
        invRelationScaleInfo.setModel(MemberReader.findModelIdByNum(outline.getModelNum()));
        invRelationScaleInfo.setScenario(outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1);
        invRelationScaleInfo.setYear(outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1);
        invRelationScaleInfo.setPeriod(outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1);
        invRelationScaleInfo.setRelationType(type.toString());
        invRelationScaleInfo.setCategorized(isDynamic ? "1" : "0");
        invRelationScaleInfo.setOrgUnit(outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);
        // A side equal to "all" in any letter case is left unset rather than filled with a number.
        String shareHolder = invest.toString().split("_")[0];
        //传入的all_all为批量删除
        if (!shareHolder.equalsIgnoreCase("all")) {
            invRelationScaleInfo.setShareholder(shareHolder);
        }
        String investCompany = invest.toString().split("_")[1];
        if (!investCompany.equalsIgnoreCase("all")) {
            invRelationScaleInfo.setInvestCompany(investCompany);
        }
        InvRelationScaleHelper.deleteScale(invRelationScaleInfo);
    }

    /**
     * 校验投资对参数格式为 投资公司编码_被投资公司编码；
     * 删除时支持all，并校验编码存在且为明细成员
     */
    private static void checkInvestAndInvested(IOutline outline, Object invest, String method) {
        // The pair must be non-null, contain "_" and split into exactly two parts. Because split
        // drops trailing empty strings, "A_" yields one part and fails, and "A_B_C" yields three
        // parts and also fails.
        if (invest == null || !invest.toString().contains("_") || invest.toString().split("_").length != 2) {
            throw new BizRuleException(String.format(ResManager.loadKDString(
                    "函数未指定正确的股比类型编码，%s函数指定的投资对儿参数格式必须是‘投资公司编码_被投资公司编码",
                    "ScriptBuiltinInvokeHelper_14", "fi-bcm-business", new Object[0]), method));
        }
        String[] splits = invest.toString().split("_");
        // Member lookups happen only for delOwnership. The investor is looked up in the
        // intercompany dimension and the investee in the entity dimension. Each must be found and
        // be a leaf; "all" skips the lookup for that side.
        if ("delOwnership".equals(method) && !"all".equalsIgnoreCase(splits[0])) {
            IDNumberTreeNode investOrg = MemberReader.findMemberByNumber(outline.getModelNum(), DimEntityNumEnum.INTERCOMPANY.getNumber(), splits[0]);
            if (investOrg == IDNumberTreeNode.NotFoundTreeNode || !investOrg.isLeaf()) {
                throw new BizRuleException(
                        ResManager.loadKDString("无效的投资单位编码或被投资单位编码", "ScriptBuiltinInvokeHelper_10", "fi-bcm-business", new Object[0]));
            }
        }
        if ("delOwnership".equals(method) && !"all".equalsIgnoreCase(splits[1])) {
            IDNumberTreeNode investedOrg = MemberReader.findEntityMemberByNum(outline.getModelNum(), splits[1]);
            if (investedOrg == IDNumberTreeNode.NotFoundTreeNode || !investedOrg.isLeaf()) {
                throw new BizRuleException(
                        ResManager.loadKDString("无效的投资单位编码或被投资单位编码", "ScriptBuiltinInvokeHelper_10", "fi-bcm-business", new Object[0]));
            }
        }
    }

    /**
     * 校验投资对参数是否合法
     */
    private static Pair<String, String> checkParameter(String investAndInvestedPair, IOutline outline, String methodName) {
        if (StringUtils.isEmpty(investAndInvestedPair)) {
            return Pair.onePair("", "");
        }
        // The limit of 2 keeps everything after the first "_" on the investee side. "A_B_C"
        // becomes A and B_C, and B_C must then exist as an entity.
        String[] pair = investAndInvestedPair.split("_", 2);

        // The exact string "All_All" is rejected, while "All_B" or "A_All" pass. A string without
        // "_" gives one part and raises the parameter error naming the method and the raw string.
        boolean valid = !investAndInvestedPair.equals("All_All")
                && pair.length == 2
                && isValidInternalCompany(outline, pair[0])
                && isValidOrg(outline, pair[1]);
        if (!valid) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptfunctionParameterError"), new Object[] {methodName, investAndInvestedPair});
        }
        return Pair.onePair(pair[0], pair[1]);
    }

    /**
     * Accepts "All" or any number found in the intercompany dimension. Unlike the delOwnership
     * check, the member need not be a leaf.
     */
    private static boolean isValidInternalCompany(IOutline outline, String org) {
        return ALL.equals(org)
                || MemberReader.findMemberByNumber(outline.getModelNum(), DimEntityNumEnum.INTERCOMPANY.getNumber(),
                org) != IDNumberTreeNode.NotFoundTreeNode;
    }

    private static boolean isValidOrg(IOutline outline, String org) {
        return ALL.equals(org)
                || MemberReader.findEntityMemberByNum(outline.getModelNum(), org) != IDNumberTreeNode.NotFoundTreeNode;
    }

    /**
     * Null or empty input yields an empty array. Stored percentages are divided by 100 and
     * stripped of trailing zeros, so a confirmscale of 60.0000 becomes 0.6000 and is output as
     * 0.6. Dividing by 100 always terminates, so the unrounded divide cannot throw.
     */
    private static JSONArray createJsonArray(String ownType, DynamicObjectCollection invrelations, boolean isDynamic) {
        JSONArray array = new JSONArray();
        if (CollectionUtils.isEmpty(invrelations)) {
            return array;
        }
        BigDecimal divide = new BigDecimal("100");
        if (!isDynamic) {
            invrelations.forEach(e -> {
                JSONObject jsonOb = new JSONObject();
                jsonOb.put("Entity", e.get("orgunit.number"));
                jsonOb.put("Invest", e.get("shareholder.number"));
                jsonOb.put("Invested", e.get("investeecompany.number"));
                jsonOb.put("CalcPOWN", e.getBigDecimal("equvscale").divide(divide).stripTrailingZeros());
                jsonOb.put("FinPOWN", e.getBigDecimal("confirmscale").divide(divide).stripTrailingZeros());
                jsonOb.put("PMIN", e.getBigDecimal("minconfirmscale").divide(divide).stripTrailingZeros());
                // Only direct holdings carry the equity-method flag (EQMethod) and the INVPL flag.
                if ("D".equals(ownType)) {
                    jsonOb.put("EQMethod", e.get("isusedinvrule"));
                    jsonOb.put("INVPL", e.get("isconfirmed"));
                }
                array.add(jsonOb);
            });
        } else {
            // Dynamic rows take the entity from merge.number. They carry both the raw begin, end
            // and movement ratios and the confirmed ones, and the confirmed ones use the same
            // names that setOwnership accepts as target fields.
            invrelations.forEach(e -> {
                JSONObject jsonOb = new JSONObject();
                jsonOb.put("Entity", e.get("merge.number"));
                jsonOb.put("Invest", e.get("shareholder.number"));
                jsonOb.put("Invested", e.get("investeecompany.number"));
                jsonOb.put("BegPOWN", e.getBigDecimal("openscale").divide(divide).stripTrailingZeros());
                jsonOb.put("EndPOWN", e.getBigDecimal("sharescale").divide(divide).stripTrailingZeros());
                jsonOb.put("MovPOWN", e.getBigDecimal("changescale").divide(divide).stripTrailingZeros());
                jsonOb.put(DYNAMIC_STATE_FIELD_BOP, e.getBigDecimal("confirmopenscale").divide(divide).stripTrailingZeros());
                jsonOb.put(DYNAMIC_STATE_FIELD_ENDING_BALANCE, e.getBigDecimal("confirmsharescale").divide(divide).stripTrailingZeros());
                jsonOb.put(DYNAMIC_STATE_FIELD_CHANGE, e.getBigDecimal("confirmchangescale").divide(divide).stripTrailingZeros());
                array.add(jsonOb);
            });
        }
        return array;
    }

    /**
     * 解析维度范围参数并查询股权关系
     */
    private static DynamicObjectCollection getInvRelations(String ownType, Object dimScope, IOutline outline, boolean isDynamic) {
        // Collects requested members per dimension number. A string scope looks like
        // "Entity@E1,Entity@E2,Scenario.S1": each item is split at its first "@" or ".", and the
        // dimension part may be a short number.
        Map<String, List<String>> dimMaps = new HashMap<>(4);
        if (dimScope != null && StringUtils.isNotEmpty(dimScope.toString())) {
            if (dimScope instanceof java.lang.String) {
                //模型内的维度短编码与编码的对应关系
                Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
                String ctxDimStr = dimScope.toString();
                if (StringUtils.isNotEmpty(ctxDimStr)) {
                    String[] dims = ctxDimStr.split(",");
                    for (String dimStr : dims) {
                        String[] split = dimStr.split("[@.]", 2);
                        String dim = split[0];
                        //支持短编码传入
                        if (!OWNER_SHIP_DIM_LIST.contains(dim) && !OWNER_SHIP_DIM_LIST.contains(shortNums.get(dim))) {
                            throw new BizRuleException(ResManager.loadKDString(
                                    "getOwnership函数维度组合参数只能指定情景、财年、期间和组织！",
                                    "ScriptBuiltinInvokeHelper_2", "fi-bcm-business", new Object[0]));
                        }
                        // Short numbers are normalised to full numbers, so "Entity" and its short
                        // number fill the same list.
                        String key = shortNums.get(dim) == null ? dim : shortNums.get(dim);
                        dimMaps.putIfAbsent(key, new ArrayList<>(10));
                        dimMaps.get(key).add(split[1]);
                    }
                }
            } else if (dimScope instanceof ScopeInfo && !(dimScope instanceof XDMScopeInfo)) {
                ScopeInfo scopeInfo = (ScopeInfo)dimScope;
                Collection<DimensionFilterItem> filters = scopeInfo.getFilters();
                for (DimensionFilterItem filter : filters) {
                    dimMaps.putIfAbsent(filter.getName(), new ArrayList<>(10));
                    dimMaps.get(filter.getName()).addAll(filter.getValues());
                }
            } else {
                throw new BizRuleException(ResManager.loadKDString(
                        "getOwnership函数的维度范围参数错误",
                        "ScriptBuiltinInvokeHelper_15", "fi-bcm-business", new Object[0]));
            }
        }
        //判断函数上指定的参数是否合法
        boolean isMatch = dimMaps.keySet().stream().anyMatch(
                dim -> OWNER_SHIP_DIM_LIST.contains(dim) && !DimTypesEnum.ENTITY.getNumber().equals(dim) && dimMaps.get(dim).size() > 1);
        if (isMatch) {
            throw new BizRuleException(ResManager.loadKDString(
                    "当指定scope范围作为getOwnership函数的上下文维度组合参数时，只允许组织可以指定层级，情景、财年和期间只能设置单一成员",
                    "ScriptBuiltinInvokeHelper_16", "fi-bcm-business", new Object[0]));
        }

        String modelNum = outline.getModelNum();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Set<Long> orgIds = new HashSet<>();
        // Without an entity in the scope, the context entity is used and must be a non-leaf,
        // consolidated org. Given entities that are missing or are leaves are dropped silently,
        // and the error is raised only if none remain. For example, E1 and leaf L1 keep only E1.
        if (dimMaps.get(DimTypesEnum.ENTITY.getNumber()) == null) {
            Long orgId = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1;
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNum, orgId);
            if (orgNode.isLeaf()) {
                throw new BizRuleException(
                        ResManager.loadKDString("getOwnership函数只能获取合并组织的所有权设置！", "ScriptBuiltinInvokeHelper_4", "fi-bcm-business", new Object[0]));
            }
            orgIds.add(orgId);
        } else {
            dimMaps.get(DimTypesEnum.ENTITY.getNumber()).forEach(entity -> {
                IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNum, entity);
                if (node != IDNumberTreeNode.NotFoundTreeNode && !node.isLeaf()) {
                    orgIds.add(node.getId());
                }
            });
            if (CollectionUtils.isEmpty(orgIds)) {
                throw new BizRuleException(
                        ResManager.loadKDString("getOwnership函数只能获取合并组织的所有权设置！", "ScriptBuiltinInvokeHelper_4", "fi-bcm-business", new Object[0]));
            }
        }

        // Dimensions absent from the scope fall back to the context's p1 ids, and given ones use
        // the first member's id. An id of -1 from either source is rejected below.
        Long scenarioId =
                dimMaps.get(DimTypesEnum.SCENARIO.getNumber()) == null ? outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1
                        : MemberReader.findScenaMemberByNum(modelNum, dimMaps.get(DimTypesEnum.SCENARIO.getNumber()).get(0)).getId();
        Long fyId = dimMaps.get(DimTypesEnum.YEAR.getNumber()) == null ? outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1
                : MemberReader.findFyMemberByNum(modelNum, dimMaps.get(DimTypesEnum.YEAR.getNumber()).get(0)).getId();
        Long periodId =
                dimMaps.get(DimTypesEnum.PERIOD.getNumber()) == null ? outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1
                        : MemberReader.findPeriodMemberByNum(modelNum, dimMaps.get(DimTypesEnum.PERIOD.getNumber()).get(0))
                        .getId();
        if (scenarioId == -1L || fyId == -1L || periodId == -1L) {
            throw new BizRuleException(ResManager.loadKDString("getOwnership函数指定的上下文维度或维度成员无效！", "ScriptBuiltinInvokeHelper_3", "fi-bcm-business", new Object[0]));
        }
        QFilter qf = new QFilter("model", "=", modelId).and(new QFilter("scenario", "=", scenarioId)).and(new QFilter("year", "=", fyId))
                .and(new QFilter("period", "=", periodId));

        // In dynamic mode the code must be a key of the model's change-type map. Rows are then
        // limited to the resolved merge orgs, that change type, the group change-type level and
        // status "0".
        if (isDynamic) {
            Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(modelId);
            if (!invChangetypeModel.containsKey(ownType)) {
                throw new BizRuleException(ResManager.loadKDString(
                        "getOwnership函数必须指定股权数据类型参数，且只能是“D”（获取直接持股）、“A”（等效持股加法）、“M”（等效持股乘法）、“SLU”（本级联合持股）、“DLU”（跨级联合持股）、“UD1~UD20”（自定义股权1~20）、及动态股比类型编码！",
                        "ScriptBuiltinInvokeHelper_1", "fi-bcm-business", new Object[0]));
            }
            qf.and(new QFilter("merge", "in", orgIds)).and(
                    new QFilter("invchangetype.number", "=", ownType).and("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode())
                            .and(new QFilter("status", "=", "0")));
            return QueryServiceHelper.query("bcm_dynamicstockratio",
                    "shareholder.number,investeecompany.number,openscale,sharescale,changescale,confirmopenscale,confirmsharescale,confirmchangescale,merge.number",
                    qf.toArray());
        }
        // In static mode, rows are limited to the resolved org units, the invrelatype mapped from
        // the short code, and rows whose isdelete is "0".
        qf.and(new QFilter("orgunit", "in", orgIds))
                .and(new QFilter("invrelatype", "=", OWNER_TYPE_MAP.get(ownType)).and(new QFilter("isdelete", "=", "0")));
        return QueryServiceHelper.query("bcm_invrelation",
                "shareholder.number,investeecompany.number,equvscale,confirmscale,invrelatype,minconfirmscale,isusedinvrule,isconfirmed,orgunit.number",
                new QFilter[] {qf});
    }

    /**
     * Arguments are: solution, the number of a bcm_invsharecase in this model, customParams[0], an
     * optional investor_investee pair, and customParams[1], "true", "false" or empty to filter on
     * the isout flag. The result holds one JSON object per matching share relation.
     */
    public static JSONArray getInvestInfo(String solution, IOutline outline, String[] customParams) {
        long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        long invCaseId = checkSolution(solution, modelId, "getInvestInfo");
        // key:投资公司 value:被投资公司
        Pair<String, String> investAndInvestedPair = checkParameter(customParams[0], outline, "getInvestInfo");
        Boolean isInternal = checkInternal(customParams[1]);

        String filterInvestOrg = investAndInvestedPair.p1;
        String filterInvestedOrg = investAndInvestedPair.p2;
        DynamicObjectCollection invShareRelations = InvestServiceHelper.queryInvShareRelaByModelID(modelId, invCaseId);
        // Enabled change types of this model and of model 0 are mapped from id to number. If the
        // same id appears twice, the last row wins instead of throwing.
        QFilter filter = new QFilter("enable", "=", "1").and("model", "in", new Long[] {0L, modelId});
        DynamicObjectCollection invChangeTypes =
                QueryServiceHelper.query("bcm_invchangetype", "id,number", filter.toArray());
        Map<Long, String> invChangeMap =
                invChangeTypes.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("number"), (v1, v2) -> v2));
        JSONArray jsonArray = new JSONArray();
        invShareRelations.stream().filter(invShare -> {
            // The investor filter compares the intercompany member number found for the
            // shareholder id, and the investee filter the entity member number. An empty or "All"
            // side does not filter.
            if (StringUtils.isNotEmpty(filterInvestOrg) && !StringUtils.equals(ALL, filterInvestOrg)
                    && !StringUtils
                    .equals(filterInvestOrg, MemberReader.findMemberById(outline.getModelNum(), DimEntityNumEnum.INTERCOMPANY.getEntityNum(),
                            invShare.getLong("shareholder")).getNumber())) {
                return false;
            }
            if (StringUtils.isNotEmpty(filterInvestedOrg) && !StringUtils.equals(ALL, filterInvestedOrg)
                    && !StringUtils
                    .equals(filterInvestedOrg,
                            MemberReader.findEntityMemberById(outline.getModelNum(), invShare.getLong("investeecompany")).getNumber())) {
                return false;
            }
            // A null flag keeps every relation. Otherwise the flag must equal isout, which is also
            // what the output reports as isInternal.
            if (isInternal != null && isInternal != invShare.getBoolean("isout")) {
                return false;
            }
            return true;
        }).forEach(invShare -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("invest",
                    MemberReader.findMemberById(outline.getModelNum(), DimEntityNumEnum.INTERCOMPANY.getEntityNum(), invShare.getLong("shareholder"))
                            .getNumber());
            jsonObject.put("invested",
                    MemberReader.findEntityMemberById(outline.getModelNum(), invShare.getLong("investeecompany")).getNumber());
            jsonObject.put("isInternal", invShare.getBoolean("isout") ? "Y" : "N");
            // A change type that is not in the enabled map is output as an empty string.
            jsonObject.put("changeType", invChangeMap.containsKey(invShare.getLong("invchangetype")) ? invChangeMap.get(invShare.getLong("invchangetype")) : "");
            jsonObject.put("currency", MemberReader.findCurrencyMemberById(outline.getModelNum(), invShare.getLong("holderec")).getNumber());
            // The date is re-parsed and reformatted as yyyy-MM-dd. A ParseException yields an
            // empty string rather than failing the whole call.
            try {
                Date investdate = DateTimeUtils.parseDate(invShare.getString("investdate"), "yyyy-MM-dd");
                jsonObject.put("investDate", DateTimeUtils.format(investdate, "yyyy-MM-dd"));
            } catch (ParseException e) {
                jsonObject.put("investDate", "");
            }
            // Empty values become empty strings. The others are divided by 100 without stripping
            // zeros, so "25.5000" is output as 0.2550, unlike the stripped values of
            // createJsonArray.
            jsonObject.put("changePOWN", StringUtils.isEmpty(invShare.getString("changescale")) ? "":
                    new BigDecimal(invShare.getString("changescale")).divide(new BigDecimal(100)));
            jsonObject.put("endPOWN", StringUtils.isEmpty(invShare.getString("sharescale")) ? "":
                    new BigDecimal(invShare.getString("sharescale")).divide(new BigDecimal(100)));
            jsonObject.put("isControled", invShare.getBoolean("iscontrol") ? "Y" : "N");
            jsonObject.put("amount", invShare.getString("investamount"));
            jsonObject.put("remark", invShare.getString("remark"));
            jsonArray.add(jsonObject);
        });

        return jsonArray;
    }

    /**
     * Exactly "true" or "false" gives a Boolean. Null or empty gives null, which means no filter.
     * Any other text raises the internal-flag error.
     */
    private static Boolean checkInternal(String internal) {
        Boolean isInternal;
        if (!"true".equals(internal) && !"false".equals(internal)) {
            isInternal = null;
            if (StringUtils.isNotEmpty(internal)) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptfunctionInternalError"), new Object[] {"getInvestInfo"});
            }
        } else {
            isInternal = Boolean.parseBoolean(internal);
        }
        return isInternal;
    }

    /**
     * The case is found by model and number. If none is found the solution error is raised, so
     * callers always get a real id.
     */
    private static long checkSolution(String solution, long modelId, String methodName) {
        DynamicObject invCase = QueryServiceHelper.queryOne("bcm_invsharecase", "id,number",
                new QFilter("model", "=", modelId).and("number", "=", solution).toArray());
        if (invCase == null) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptfunctionSolutionError"), new Object[] {methodName});
        }
        return invCase.getLong("id");
    }

    /**
     * Maps ChangeEnum index strings to N (no change), A (increase) or D (decrease). Any other
     * value, including null, maps to an empty string.
     */
    private static String formatChangeWay(String changeWay) {
        if (ChangeEnum.NoChange.getIndex().equals(changeWay)) {
            return "N";
        } else if (ChangeEnum.Increase.getIndex().equals(changeWay)) {
            return "A";
        } else if (ChangeEnum.Decrease.getIndex().equals(changeWay)) {
            return "D";
        } else {
            return "";
        }
    }

    /**
     * Restricts share relations to the model and case. It keeps same-month rows, and other rows
     * only when their share scale is non-zero. It then bounds investdategroup according to the
     * report type, reading year and period from ctxDims by short number.
     */
    private static QFilter initQFilter(long modelId, long invCaseId, String reportType, Map<String, String> ctxDims) {
        QFilter filter = new QFilter("model", "=", modelId).and("sharecase", "=", invCaseId);
        //剔除非同月且股比为0的数据
        QFilter notzeroFilter = new QFilter("issamemon", "=", Boolean.TRUE);
        QFilter notzeroFilter1 = new QFilter("issamemon", "=", Boolean.FALSE).and("sharescale", "!=", BigDecimal.ZERO);
        QFilter mergeFilter = notzeroFilter.or(notzeroFilter1);
        filter.and(mergeFilter);
        //按财年、期间过滤投资日期范围
        String year = ctxDims.get(DimTypesEnum.YEAR.getShortNumber());
        String period = ctxDims.get(DimTypesEnum.PERIOD.getShortNumber());
        //时点
        if (ReportTypeEnum.ALL.getValue().equals(reportType)) {
            Date endDate = PeriodUtils.calcStartAndEndDate(modelId, year, period)[1];
            filter.and("investdategroup", "<=", endDate);
            //年度增量
        } else if (ReportTypeEnum.YEAR.getValue().equals(reportType)) {
            // Year increment applies only to years written as "FY" plus digits. The cleared
            // calendar with only YEAR set gives January 1 at midnight of that year, and the upper
            // bound is the period end. Any other year form adds no date bound.
            if (year.startsWith("FY")) {
                int realYear = Integer.parseInt(year.substring(2));
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set(Calendar.YEAR, realYear);
                // 取财年区间 【beginDate,endDate】，查询业务期间上区间包含的投资关系
                Date beginDate = calendar.getTime();
                filter.and("investdategroup", ">=", beginDate);
                Date endDate = PeriodUtils.calcStartAndEndDate(modelId, year, period)[1];
                filter.and("investdategroup", "<=", endDate);
            }
            //期间增量
        } else if (ReportTypeEnum.MONTH.getValue().equals(reportType)) {
            // Period increment: investments dated within the period's start and end dates, both
            // inclusive. An unrecognised report type adds no date bound at all.
            Date[] datearr = PeriodUtils.calcStartAndEndDate(modelId, year, period);
            // 取业务期间 【startDate,endDate】，查询业务期间上区间包含的投资关系
            Date endDate = datearr[1];
            Date startDate = datearr[0];
            filter.and("investdategroup", ">=", startDate);
            filter.and("investdategroup", "<=", endDate);
        }
        return filter;
    }

    /**
     * True when the report type is none of the year, month or point-in-time values.
     */
    private static boolean invalidReportType(String reportType) {
        return !ReportTypeEnum.YEAR.getValue().equals(reportType) && !ReportTypeEnum.MONTH.getValue().equals(reportType) && !ReportTypeEnum.ALL.getValue().equals(reportType);
    }

    /**
     * getOrLoad returns the table cached under key, or an empty HashBasedTable when none is
     * cached. Paths are found by row parent and column "start->end". Each path becomes one array
     * of member numbers followed by its scale, so "A->B->C" with a scale of 0.48 gives
     * ["A","B","C",0.48]. A missing entry gives an empty array.
     */
    public static JSONArray getOwnershipMap(String key, String parent, String startEntity, String endEntity){
        Table<String, String, Object> holderWalkPaths = CacheGenFactory.getCommonCache().getOrLoad(key, HashBasedTable::create);
        List<HoldingCalcContext.WalkPath> walkPaths = (List<HoldingCalcContext.WalkPath>) holderWalkPaths.get(parent, startEntity + "->" + endEntity);
        JSONArray pathArray = new JSONArray();
        //输出所有步骤 路径->比例
        if (CollectionUtils.isNotEmpty(walkPaths)) {
            walkPaths.forEach(walkPath -> {
                // Walk paths with an empty path string are skipped, so the output may have fewer
                // arrays than the cached list.
                if (StringUtils.isNotEmpty(walkPath.getPath())) {
                    String[] split = walkPath.getPath().split("->");
                    JSONArray onePath = new JSONArray();
                    Collections.addAll(onePath, split);
                    // Rebuilding from toPlainString avoids exponent form: 100.00 strips to 1E+2,
                    // and toPlainString turns it back into 100 with scale 0. A null scale is
                    // output as an empty string.
                    onePath.add(walkPath.getScale() == null ? "" : new BigDecimal(walkPath.getScale().stripTrailingZeros().toPlainString()));
                    pathArray.add(onePath);
                }
            });
        }
        return pathArray;
    }
}
