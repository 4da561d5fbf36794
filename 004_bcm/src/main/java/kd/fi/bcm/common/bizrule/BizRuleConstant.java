/*
 * Supplies the shared keys, form ids, value lists and localized labels used by the business-rule
 * forms and services, so callers agree on the same strings. The class cannot be instantiated and
 * holds only static members. Three static blocks fill the lookup maps when the class is first
 * loaded: storage-type names, aggregation-operator names, and a map from button keys or logic-type
 * codes to logic form ids. Labels in those maps are loaded once at class initialization. The
 * getOperation* methods instead call ResManager each time they run.
 */
package kd.fi.bcm.common.bizrule;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.rule.BizRuleLogicTypeEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;

public class BizRuleConstant {
    /**
     * The private constructor blocks instantiation, so every member is reached statically.
     */
    private BizRuleConstant(){}
    /**
     * These expression fragments are plain literals, parentheses included; nothing here evaluates
     * them.
     */
    public static final String GET_LAST_YEAR_END = "getLastYearEnd()";

    public static final String FY_CTX_FY_LAST_YEAR = "FY@ctx.FY.lastYear()";

    public static final String GET_LAST_PERIOD = "getLastPeriod()";
    /**
     * 按钮 保存
     */
    public static final String BTN_SAVE = "btn_save";
    /**
     * 包含
     */
    public static final String INCLUDE = "include";
    /**
     * 不包含
     */
    public static final String EXCLUDE = "exclude";
    /**
     * 包含number
     */
    public static final String INCLUDE_NUMBER = "include_number";
    /**
     * 不包含number
     */
    public static final String EXCLUDE_NUMBER = "exclude_number";
    /**
     * number结尾
     */
    public static final String END_NUMBER = "_number";
    /**
     * 条件值2
     */
    public static final String CONDITION_VALUE_2 = "condition_value2";
    /**
     * Built from the base key plus END_HIDDEN: "condition_value2" + "_hidden" gives this value, so
     * keep it in step with CONDITION_VALUE_2.
     */
    public static final String CONDITION_VALUE_2_HIDDEN = "condition_value2_hidden";
    /**
     * Appending END_NUMBER to this key gives CHECK_CONDITION_NUMBER ("check_condition" +
     * "_number"), the companion field declared further down.
     */
    public static final String CHECK_CONDITION = "check_condition";
    /**
     * 条件值1
     */
    public static final String CONDITION_VALUE_1 = "condition_value1";
    /**
     * 条件表单
     */
    public static final String CONDITION_ENTRY = "entryentity";
    /**
     * 规则设置表单
     */
    public static final String RULE_CONFIG_ENTRY = "entryentity";
    /**
     * 作用域表单
     */
    public static final String SCOPE_ENTRY = "entryentity1";
    /**表格表单*/
    public static final String COPYSOURCE_ENTRY = "entryentity11";
    /**控件-表格面板*/
    public static final String SPREAD_PANEL = "spreadpanel";
    /**
     * 维度
     */
    public static final String DIMENSION = "dimension";
    /**
     * A control or action key, kept apart from the field keys above.
     */
    public static final String ADD_FORMULA = "addFormula";
    /**
     * 标志
     */
    public static final String SIGN = "sign";

    /**
     * Plain field name, unlike END_NUMBER, which is a suffix with a leading underscore.
     */
    public static final String NUMBER = "number";
    /**
     * 主要维度
     */
    public static final String MAIN_DIMENSION = "main_dimension";
    /**
     * 查看作用域
     */
    public static final String SHOW_SCOPES = "showScopes";
    /**
     * 属性
     */
    public static final String PROPERTIES = "properties";
    /**
     * 聚合运算
     */
    public static final String AGGOPRT = "aggOprt";
    /**
     * 存储类型
     */
    public static final String STORAGE_TYPE = "storageType";
    /**
     * 校验公式多选页面
     */
    public static final String FORM_CHECK_VALUE_MULTI = "bcm_checkvalue_multi";

    public static final String CONDITION = "condition";

    public static final String DIM_ID = "dimId";
    /**
     * 校验结果条件维度页面
     */
    public static final String FORM_CHECK_CONDITION = "bcm_checkcondition";
    /**
     * 控制主体
     */
    public static final String CONTROL_ORG = "controlOrg";

    /**
     * A form id in the same "bcm_" family as the other FORM_/FROM_ constants.
     */
    public static final String FROM_SINGLEMEMBER = "bcm_singlemember";

    public static final String ENTITY = "entity";
    public static final String MODEL_ID = "modelId";
    public static final String F7_VALUE = "f7Value";
    public static final String DSEQ = "dseq";
    /**
     * 关联交易
     */
    public static final String IS_IC = "isIC";

    /**
     * The stored value is "isDependent", which is spelled differently from the constant name, and
     * it is this value that appears in SUPPORT_EQUAL_METHOD.
     */
    public static final String IS_DEPENDANT = "isDependent";
    /**
     * 校验结果表单
     */
    public static final String FROM_CHECK_RESULT = "bcm_checkresult";
    /**
     * 校验公式表单
     */
    public static final String FORM_CHECK_VALUE = "bcm_checkvalue";

    public static final String NAME = "name";

    /**
     * A single comma separator; values that themselves contain commas cannot be told apart once
     * joined with it.
     */
    public static final String SPLIT = ",";

    public static final String ID = "id";

    public static final String SCOPE = "scope";

    public static final String PID = "pid";

    /**
     * Suffix paired with END_NUMBER: a field key plus one of these suffixes names that field's
     * companion key.
     */
    public static final String END_HIDDEN = "_hidden";

    public static final String LINK = "link";

    public static final String OP_NEW_ENTRY = "newentry";

    public static final String OP_NEW_ENTRY_1 = "newentry1";

    public static final String LEFT = "left";

    public static final String CHECK_METHOD = "check_method";

    public static final String PRIORITY = "priority";

    /**
     * Each of these three keys is a base key plus END_NUMBER, e.g. "condition_value1" + "_number"
     * = "condition_value1_number".
     */
    public static final String CHECK_CONDITION_NUMBER = "check_condition_number";

    public static final String CONDITION_VALUE_1_NUMBER = "condition_value1_number";

    public static final String CONDITION_VALUE_2_NUMBER = "condition_value2_number";
    /**
     * 首行下标
     */
    public static final int FIRST_ROW = 0;
    /**
     * 常用比较方法
     */
    public static final List<CheckMethodEnum> COMMON_METHOD = Arrays.asList(CheckMethodEnum.EQUAL,
            CheckMethodEnum.NOT_EQUAL,
            CheckMethodEnum.MORE,
            CheckMethodEnum.LESS,
            CheckMethodEnum.MORE_OR_EQUAL,
            CheckMethodEnum.LESS_OR_EQUAL);

    /**
     * Key for the formula text; JSFORMULA below is a separate key.
     */
    public static final String BIZCONFIGFORMULATEXT = "bizconfigformulatext";

    public static final String JSFORMULA = "jsFormula";
    /**
     * 序号字段
     */
    public static final String LOGIC_NUMBER = "logic_number";

    /**
     * The logic_* keys name columns of the rule-logic entry, next to LOGIC_NUMBER and LOGIC_TYPE.
     */
    public static final String LOGIC_NAME = "logic_name";

    public static final String LOGIC_SCOPE = "logic_scope";

    public static final String LOGIC_EXPRESSION = "logic_expression";

    public static final String LOGIC_LOG = "logic_log";
    /**
     * 逻辑类型
     */
    public static final String LOGIC_TYPE = "logic_type";
    /**
     * 业务规则ID
     */
    public static final String BIZRULEID = "bizRuleId";
    /**按钮 新增*/
    public static final String BTN_ADD = "btn_add";
    /**
     * BTN_ADD, BTN_COPY and BTN_CLEAR are also keys of LOGIC_FORM_MAP, while BTN_DELETE,
     * BTN_PREVIEW and BTN_REFRESH are not.
     */
    public static final String BTN_COPY = "btn_copy";
    public static final String BTN_CLEAR = "btn_clear";

    public static final String BTN_DELETE = "btn_delete";

    public static final String BTN_PREVIEW = "btn_preview";
    /**刷新*/
    public static final String BTN_REFRESH = "btn_refresh";
    /**单据分录*/
    public static final String ENTRY_ENTITY = "entryentity";
    /**工具条*/
    public static final String TOOL_BAR = "toolbarap";
    /**新增明细*/
    public static final String ACTION_ADD_LOGIC = "add_logic";
    /**
     * 修改前的公式数据
     */
    public static final String OLD_FORMULDATA = "oldformuldata";
    /**
     * Keys for flags carried between form actions; their values are set elsewhere.
     */
    public static final String ISACTIONSAVE = "isActionSave";
    public static final String GETNEWFORMULA = "getNewFormudata";
    public static final String ISFIRSTSAVE = "isfirstSave";
    /**
     * 支持==比较符的常量值
     */
    public static final List<String> SUPPORT_EQUAL_METHOD = Arrays.asList("EC", "PC", IS_IC, CONTROL_ORG, IS_DEPENDANT);
    /**
     * 支持==和包含比较符的常量值
     */
    public static final List<String> SUPPORT_EQUAL_AND_INCLUDE_METHOD = Arrays.asList(AGGOPRT, STORAGE_TYPE, PROPERTIES);

    /**
     * 支持==比较符过滤集合
     */
    public static final List<CheckMethodEnum> EQUAL_METHOD = Arrays.asList(CheckMethodEnum.EQUAL, CheckMethodEnum.NOT_EQUAL);

    /**
     * 支持==和包含比较符过滤集合
     */
    public static final List<CheckMethodEnum> EQUAL_AND_INCLUDE_METHOD = Arrays.asList(CheckMethodEnum.EQUAL, CheckMethodEnum.NOT_EQUAL, CheckMethodEnum.INCLUDE, CheckMethodEnum.NOT_INCLUDE);

    /**
     * A field key; it sets no numeric limit.
     */
    public static final String MAX_NUMBER = "max_number";

    /**
     * With MAX_PRIORITY this spans the values 1 to 4.
     */
    public static final int MIN_PRIORITY = 1;

    public static final int MAX_PRIORITY = 4;

    /**
     * An initial capacity of 8 gives a resize threshold of 6 at the default 0.75 load factor, so
     * the five entries added below fit without rehashing; the same holds for AGG_NUMBER_NAME.
     */
    public static final Map<String, String> STORAGE_NUMBER_NAME = new HashMap<>(8);

    public static final Map<String, String> AGG_NUMBER_NAME = new HashMap<>(8);

    static {
        // Maps storage-type codes to display names; HashMap.get returns null for any code not
        // listed here.
        STORAGE_NUMBER_NAME.put("LABEL", ResManager.loadKDString("标签", "BizRuleConstant_28", "fi-bcm-common"));
        STORAGE_NUMBER_NAME.put("STORAGE", ResManager.loadKDString("存储", "BizRuleConstant_29", "fi-bcm-common"));
        STORAGE_NUMBER_NAME.put("UNSHARE", ResManager.loadKDString("不共享", "BizRuleConstant_30", "fi-bcm-common"));
        STORAGE_NUMBER_NAME.put("SHARE", ResManager.loadKDString("共享", "BizRuleConstant_31", "fi-bcm-common"));
        STORAGE_NUMBER_NAME.put("DYNAMIC", ResManager.loadKDString("动态计算", "BizRuleConstant_32", "fi-bcm-common"));
        // Maps aggregation operator symbols to display names, with "~" meaning ignore; lookups are
        // by the exact one-character symbol.
        AGG_NUMBER_NAME.put("+", ResManager.loadKDString("加", "BizRuleConstant_23", "fi-bcm-common"));
        AGG_NUMBER_NAME.put("-", ResManager.loadKDString("减", "BizRuleConstant_24", "fi-bcm-common"));
        AGG_NUMBER_NAME.put("*", ResManager.loadKDString("乘", "BizRuleConstant_25", "fi-bcm-common"));
        AGG_NUMBER_NAME.put("/", ResManager.loadKDString("除", "BizRuleConstant_26", "fi-bcm-common"));
        AGG_NUMBER_NAME.put("~", ResManager.loadKDString("忽略", "BizRuleConstant_27", "fi-bcm-common"));
    }

    /**
     * Generic keys for a value and for the multi-select flag.
     */
    public static final String VALUE = "value";

    public static final String MULTI = "multi";
    /**
     * 自身主体不执行的流程
     */
    public static final List<String> NO_EXECUTE_PROCESS_IN_EC = Arrays.asList("IRpt", "RAdj");

    /**
     * 仅在自身主体执行的流程
     */
    public static final List<String> ONLY_EXECUTE_PROCESS_IN_EC = Arrays.asList("EIRpt", "ERAdj", "CSTE", "DADJ", "DEJE");
    /**
     * 仅在合并主体执行的流程
     */
    public static final List<String> ONLY_EXECUTE_PROCESS_IN_MERGE_ORG = Arrays.asList("CSTE", "DADJ", "DEJE");

    /**
     * 有效子级、叶子、下级之类的比较方法
     */
    public static final List<CheckMethodEnum> VALID_METHOD = Arrays.asList(CheckMethodEnum.VALID_CHILD,
            CheckMethodEnum.NOT_VALID_CHILD,
            CheckMethodEnum.VALID_LEAF,
            CheckMethodEnum.NOT_VALID_LEAF,
            CheckMethodEnum.VALID_SUBORDINATE,
            CheckMethodEnum.NOT_VALID_SUBORDINATE);

    /**
     * 扩展方法服务类
     */
    public static final String EXTEND_SERVICE = "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper";

    /**
     * Arrays.asList lists like this one are fixed-size: add or remove throws
     * UnsupportedOperationException. Its order (entity, year, scenario…) differs from
     * CONTEXT_DIMENSIONS (entity, scenario, year…), so code must not pair the two by index.
     */
    public static final List<String> CONTEXT_DIMS = Arrays.asList(
            DimTypesEnum.ENTITY.getShortNumber(),
            DimTypesEnum.YEAR.getShortNumber(),
            DimTypesEnum.SCENARIO.getShortNumber(),
            DimTypesEnum.PERIOD.getShortNumber(),
            DimTypesEnum.CURRENCY.getShortNumber(),
            DimTypesEnum.PROCESS.getShortNumber());

    /**
     * A plain array, so its elements can be reassigned by any caller.
     */
    public static final DimTypesEnum[] CONTEXT_DIMENSIONS = new DimTypesEnum[]{
            DimTypesEnum.ENTITY, DimTypesEnum.SCENARIO, DimTypesEnum.YEAR,
            DimTypesEnum.PERIOD, DimTypesEnum.CURRENCY, DimTypesEnum.PROCESS};

    /**
     * Button keys and logic-type codes share this one map. A button and its matching logic type
     * land on the same form id, e.g. BTN_COPY and COPY's code both give "bcm_bizrulelogicalcopy".
     * Six entries fit in HashMap's default capacity of 16.
     */
    public static final Map<String, String> LOGIC_FORM_MAP = new HashMap<>();
    static {
        LOGIC_FORM_MAP.put(BTN_ADD, "bcm_bizrulelogicalcal");
        LOGIC_FORM_MAP.put(BTN_COPY, "bcm_bizrulelogicalcopy");
        LOGIC_FORM_MAP.put(BTN_CLEAR, "bcm_bizrulelogicalclear");

        LOGIC_FORM_MAP.put(BizRuleLogicTypeEnum.CALCULATE.getCode(), "bcm_bizrulelogicalcal");
        LOGIC_FORM_MAP.put(BizRuleLogicTypeEnum.COPY.getCode(), "bcm_bizrulelogicalcopy");
        LOGIC_FORM_MAP.put(BizRuleLogicTypeEnum.CLEAR.getCode(), "bcm_bizrulelogicalclear");
    }

    /**
     * Key for the copy source; COPYSOURCE_ENTRY is the related entry key.
     */
    public static final String COPYSOURCE = "copysource";
    /**
     * 业务规则公式前缀
     */
    public static final String FORMULA_PREFIX = "bizruleformula_";

    /**
     * The marker is two characters; splitting or searching on it must use the whole "##".
     */
    public static final String EXTENDS_SYMBOL = "##";

    /**
     * Unlike CONTEXT_DIMS, this set uses getNumber rather than getShortNumber and has no order; it
     * is a mutable HashSet, so test membership with contains.
     */
    public static  final Set<String> ExecuteDims = Sets.newHashSet(
            DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber(),
            DimTypesEnum.CURRENCY.getNumber(),
            DimTypesEnum.PROCESS.getNumber(),
            DimTypesEnum.SCENARIO.getNumber()
            );

    /**业务规则逻辑类型*/
    public static final String CALCULATE = "1";
    /**
     * CALCULATE, COPY and CLEAR are "1" to "3", and NORMAL_TEMPLATE_TYPE is also "1", so the value
     * alone does not show which group a string belongs to.
     */
    public static final String COPY = "2";
    public static final String CLEAR = "3";
    public static final String NORMAL_TEMPLATE_TYPE = "1";
    /**投融资模板*/
    public static final String INV_TEMPLATE_TYPE = "2";
    /**调用服务类*/
    public static final String INVOKE_SERVICE = "kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper";
    /**方法允许的最大参数个数*/
    public static final int MAX_PARAM_TWO = 2;
    /**
     * Limits on method parameter counts, one constant per count from 2 to 6.
     */
    public static final int MAX_PARAM_THREE = 3;
    public static final int MAX_PARAM_FOUR = 4;
    public static final int MAX_PARAM_FIVE = 5;
    public static final int MAX_PARAM_SIX = 6;


    /**
     * The label is looked up through ResManager on each call, under resource key
     * BizRuleConstant_10.
     */
    public static String getOperationStatusSuccess(){
        return ResManager.loadKDString("成功", "BizRuleConstant_10", "fi-bcm-common");
    }

    public static String getOperationStatusFail(){
        return ResManager.loadKDString("失败", "BizRuleConstant_11", "fi-bcm-common");
    }

    public static String getOperationDisable() {
        return ResManager.loadKDString("失效", "BizRuleConstant_12", "fi-bcm-common");
    }

    public static String getOperationEnable(){
        return ResManager.loadKDString("生效", "BizRuleConstant_13", "fi-bcm-common");
    }

    public static String getOperationExportDetail(){
        // The default text ends with a full-width comma, so it reads as the opening clause of a
        // longer message.
        return ResManager.loadKDString("导出全部有运行版内容的业务规则，", "BizRuleConstant_14", "fi-bcm-common");
    }

    public static String getOperationExport(){
        return ResManager.loadKDString("导出完整规则", "BizRuleConstant_15", "fi-bcm-common");
    }

    /**
     * getOperationSubmit and getOperationCommit carry the same default text under different keys
     * (_16 and _22), so their translations can differ.
     */
    public static String getOperationSubmit(){
        return ResManager.loadKDString("提交", "BizRuleConstant_16", "fi-bcm-common");
    }
    public static String getOperationDel(){
        return ResManager.loadKDString("删除", "BizRuleConstant_17", "fi-bcm-common");
    }
    public static String getOperationAdd(){
        return ResManager.loadKDString("新增", "BizRuleConstant_18", "fi-bcm-common");
    }
    public static String getOperationEdit(){
        return ResManager.loadKDString("编辑", "BizRuleConstant_19", "fi-bcm-common");
    }
    public static String getOperationView(){
        return ResManager.loadKDString("查看", "BizRuleConstant_20", "fi-bcm-common");
    }
    public static String getOperationSave(){
        return ResManager.loadKDString("保存", "BizRuleConstant_21", "fi-bcm-common");
    }
    public static String getOperationCommit(){
        return ResManager.loadKDString("提交", "BizRuleConstant_22", "fi-bcm-common");
    }

    /**
     * Add-save and update-save use separate keys (_35 and _34), so the two cases can be worded
     * apart.
     */
    public static String getOperationAddSave(){
        return ResManager.loadKDString("新增保存", "BizRuleConstant_35", "fi-bcm-common");
    }

    public static String getOperationUpdateSave(){
        return ResManager.loadKDString("修改保存", "BizRuleConstant_34", "fi-bcm-common");
    }
    /**
     * The copy label uses key _36.
     */
    public static String getOperationCopy(){
        return ResManager.loadKDString("复制", "BizRuleConstant_36", "fi-bcm-common");
    }
}
