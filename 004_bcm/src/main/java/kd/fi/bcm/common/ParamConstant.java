/*
 * Holds the shared keys, codes, process-member lists and regular expressions that the formula
 * definition, check and batch-check code use to name parameters, cached values and form fields.
 * Most members are plain string constants. Several lists group process member numbers, and a
 * static block fills a map from each child process to its summary process. MethodEnum turns a
 * stored condition code into a method-call template. The map, the Arrays.asList lists and the
 * arrays are public and can be changed after class load; pcProList cannot.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 公式定义常量
 */
public class ParamConstant {

    public static final String FORMULASIGN_TEM = "formula_temp_";
    public static final String FORMULASIGN_FX = "formula_fx_";
    public static final String CVTFORMULATEXT = "cvtformulasettingtext";

    public static final String FORMULASIGN_EXTENDS = "formula_extends_";
    public static final String VFORMULACB = "formulacb";
    
    public static final String VFORMULACB_CHOOSETYPE = "formulacb_choosetype";//数据录入-变量或公式-下拉类型参数标识
    
    public static final String BNFORMULA = "bn"; // 平衡数公式
    public static final String CVTFORMULACV = "cvtformulacb";//公式定义-公式参数-公式类型-币种折算
    public static final String INVFORMULACB = "invformulacb";//公式定义-公式参数-公式类型-获取调查表变量
    public static final String ESPFORMULACB = "espformulacb";//公式定义-公式参数-公式类型-获取上期变量
    public static final String DESPFORMULACB = "despformulacb";//公式定义-公式参数-公式类型-获取历史变量
    public static final String GEVFORMULACB = "gevformulacb";//公式定义-公式参数-公式类型-获取参考方案变量
    public static final String LYVFORMULACB = "lyvformulacb";//公式定义-公式参数-公式类型-获取上年变量
    public static final String DVBFORMULACB = "dvbformulacb";//公式定义-公式参数-公式类型-获取默认变量
    public static final String PNFORMULACB = "pnformulacb";//公式定义-公式参数-公式类型-获取方案数据
    public static final String MFFORMULACB = "mfformulacb";//公式定义-公式参数-公式类型-模型取数
    public static final String INVPERFORMULACB = "getinvperformulacb";//公式定义-公式参数-公式类型-获取调查表方案
    public static final String INVACTFORMULACB = "getinvactformulacb";//公式定义-公式参数-公式类型-获取调查表版本
    public static final String CHOOSEVTYPE = "chooseVType";//公式设置-公式向导-公式属性-参数-公式类型
    public static final String GETRATEACB = "getratelacb";//数据录入-变量-汇率表单-获取汇率模板和汇率模式公式标识


    /**
     * Returns the display name for BNFORMULA. The name is resolved through ResManager on each call
     * from key ParamConstant_0 in the fi-bcm-common resource project, with the Chinese text as the
     * default.
     */
    public static String getBNFORMULACBName() {
        return ResManager.loadKDString("平衡数", "ParamConstant_0", "fi-bcm-common");
    }

    public static class CommonParam {
        public static final String NAME = "name";
        public static final String NUMBER = "number";
    }

    public static final String DOT = ".";

    public static final String FORMULA = "formula";
    public static final String ORIGINAL_FORMULA = "originalformula";
    public static final String FORMULA_WITHTEMP = "formula_withtemp";
    public static final String FORMULA_TEMP = "formula_temp";
    public static final String CHECKMODEL = "checkmodel";
    public static final String OLD_CHEKCMODEL = "oldCheckModel";

    public static final String CHECK_TEMP = "temp";

    public static final String BATCH_CHECK_TEMP = "batchChkTmp";

    public static final String ISMODIFER = "ismodifer";

    public static final String ISINCLUDE = "isincludeorg";

    public static final String TEMPID = "temp";

    public static final String ORGID = "org";

    public static final String CLOSED_FLAG = "closedFlag";

    public static final String ADDLEVEL_FLAG = "addlevelFlag";

    /**
     * Arrays.asList returns fixed-size lists, so add or remove throws. Their elements can still be
     * replaced with set, which is not true of the unmodifiable pcProList.
     */
    public static final List<String> ERptProcess = Arrays.asList("ERpt", "EIRpt", "ERAdj");
    public static final List<String> RptProcess = Arrays.asList("Rpt", "IRpt", "RAdj");
    /**
     * MergeProcess is the union of ERptProcess, RptProcess and eight shared members.
     * MergePcProcess is MergeProcess without the ERptProcess members, and MergeEcProcess is
     * MergeProcess without the RptProcess members, so a member such as EJE appears in all three.
     */
    public static final List<String> MergeProcess = Arrays.asList("ERpt", "EIRpt", "ERAdj", "IRpt", "RAdj", "Rpt", "ADJ", "ARPT", "CADJ", "PRPT", "EJE", "CC", "CCADJ","CCTotal");
    public static final List<String> MergePcProcess = Arrays.asList("IRpt", "RAdj", "Rpt", "ADJ", "ARPT", "CADJ", "PRPT", "EJE", "CC", "CCADJ","CCTotal");
    public static final List<String> MergeEcProcess = Arrays.asList("ERpt", "EIRpt", "ERAdj", "ADJ", "ARPT", "CADJ", "PRPT", "EJE", "CC", "CCADJ","CCTotal");
    public static final String SPLIT_FORMULA = "@@@";
    public static final String SPLIT_SYMBOL = "@";

    public static final String SKIPCHECK = "skipcheck";

    public static final String REPORT_IDS = "reportIds";

    /**
    *@Description 流程与版本的相关常量
    */
    public static final String REPORT_PROCESS = "report_process";
    public static final String REPORT_PROCESS_MODE = "report_process_mode";
    public static final String REPORT_PROCESS_LIST = "report_process_list";


    // 控制表分录表上，校验主体的字段值
    public static final Integer CHECK_ORG_ERPT = 1; //校验合并主体，一定是ERpt
    /**
     * These codes are boxed Integers, so compare them to a value read from the entry field with
     * equals.
     */
    public static final Integer CHECK_ORG_RPT = 2; //校验合并主体，一定是Rpt
    public static final Integer CHECK_PARENT_ORG_ERPT = 3; //校验合并父主体，一定是ERpt
    public static final String FILL_CURRENCY = "fillCurrency";
    /**
     * Wrapped unmodifiable, so add or set throws UnsupportedOperationException. It holds the
     * eleven MergePcProcess members in a different order, plus eight more, TARPT through EOther.
     */
    public static final List<String> pcProList = Collections.unmodifiableList(Arrays.asList("CCTotal", "CCADJ", "CC", "EJE", "PRPT", "CADJ", "ARPT", "ADJ", "Rpt", "IRpt", "RAdj","TARPT", "TADJ", "TRpt", "EIT", "ECF", "EICA","EOE", "EOther"));

    public static final String ORIGINAL_ORG_ID = "originalOrgId";

    public static final String CSL_SCHEME_ID = "cslSchemeId";

    /**
     * Matches the text Throwable.toString() gives for that class ("class name: message"). Removing
     * this prefix from such text leaves only the exception message.
     */
    public static final String INVALID_PARAM_EXCEPTION = "kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: ";

    // 以下为变量引用解析 正则表达式
    public static final Pattern PATTERN_BP = Pattern.compile("(?i)\"BP\\..*?\"");
    /**
     * Like PATTERN_BP, it matches case-insensitively from a double quote, the prefix and a dot up
     * to the nearest following double quote. For example, "at.X"+"AT.Y" gives two matches. Because
     * . does not cross a line break, a reference split over lines is not found.
     */
    public static final Pattern PATTERN_AT = Pattern.compile("(?i)\"AT\\..*?\"");

    // 以下为动态数据源变量引用正则表达式
    public static final Pattern PATTERN_C = Pattern.compile("(?i)\"C\\..*?\"");


    public static final String CHK_SOURCE_TYPE = "chksourcetype";

    // 批量校验参数-组织列表
    public static final String ORG_LIST = "chk_org_list";

    // 批量校验参数-组织对应表单编码
    public static final String ORG2TEMPNUMS = "org2TempNums";

    /**
     * Matches a single ASCII letter that does not follow a letter or a double quote and is not
     * followed by a letter, a dot or "(". In A+1 it matches A. It finds nothing in AB, F(x) or
     * "A".
     */
    public static final Pattern INVALID_FORMULA_PATTERN = Pattern.compile("(?<![a-zA-Z\"])[A-Za-z](?![a-zA-Z.(])");
    /**
     * Finds each run of uppercase ASCII letters, case-sensitively; for "Ab+CD" it yields A and CD.
     */
    public static final Pattern PATTERN_FORMULA = Pattern.compile("[A-Z]+");


    /**
     * One comma-separated field list with no spaces; a new field is appended as ",name".
     */
    public static final String OLD_CHKREPORT_PROPERTIES = "id,chkresulttype,calcresultexpr,note,leftresult,rightresult,chkformula,fulllformula,fullrformula,template,modifier,modifytime,chineseformula,process,phase,currency,forcedpasser,forcedpasstime,orgparent,resultmap,cslscheme";
    // 简版校验传递左右公式参数
    public static final String LEFTFORMULA = "leftformula";
    public static final String RIGHTFORMULA = "rightformula";

    // 校验结果“详情”查询结果，是当前和币种相同还是跨期、跨币种
    public static final String LEFT_RESULT_MAP = "leftResultMap";
    public static final String RIGHT_RESULT_MAP = "rightResultMap";


    // 定义固定维度参数标识
    public static final String SCENARIO = "scenario";
    public static final String YEAR = "year";
    public static final String PERIOD = "period";
    public static final String ENTITY = "entity";
    public static final String CURRENCY = "currency";
    public static final String PROCESS = "process";
    public static final String AUDIT_TRAIL = "audittrail";
    public static final String EXTENDS_MODEL = "extendsmodel";
    public static final String EXTENDS_FIELD = "extendsfield";
    public static final String ENTRY_EXTENDS_FIELD = "entryextendsfield";


    public static final String EXTENDS_MD_FIELD = "extendsmdfield";

    public static final String EXTENDS_MD_FIELD_VALUE = "extendsmdfieldvalue";

    public static final String TEMPLATE_NUMBER = "template";

    public static final String ADD_EXTEND_FORMULA = "addExtendFormula";

    public static final String GET_COL_SUM = "getColSum";

    public static final String XDM_SCOPE = "XDMScope";


    public static final String EXCEPT = "except";
    /**
     * CONTEXT_DIMENSIONS and CONTEXT_DIMENSIONS_ENUM are parallel arrays: entry i of one names the
     * same dimension as entry i of the other, so reorder or extend both together.
     */
    public static final String[] CONTEXT_DIMENSIONS = {SCENARIO, YEAR, PERIOD, CURRENCY, PROCESS, ENTITY, AUDIT_TRAIL};
    public static final DimTypesEnum[] CONTEXT_DIMENSIONS_ENUM = {DimTypesEnum.SCENARIO, DimTypesEnum.YEAR,
            DimTypesEnum.PERIOD, DimTypesEnum.CURRENCY, DimTypesEnum.PROCESS,DimTypesEnum.ENTITY, DimTypesEnum.AUDITTRIAL};
    // 注：扩展模型属性与维度编码不统一
    public static final String[] EXTEND_DIMENSIONS = {EXTENDS_MODEL, EXTENDS_FIELD};
    public static final String CONFIRM = "confirm";

    public static final String TEMPLATE_NAME = "templatename";

    public static final String CHILDREN = "children";
    public static final String ICHILDREN = "ichildren";
    public static final String DESCENDANTS = "descendants";
    public static final String IDESCENDANTS = "idescendants";
    public static final String SIBLINGS = "siblings";
    public static final String ISIBLINGS = "isiblings";
    public static final String BASE = "base";
    public static final String NONBASE = "nonbase";
    public static final String VALID_ORG = "ValidEntities";
    public static final String INVALID_ORG = "InvalidEntities";
    public static final String EXTENDS_FORMULA = "xdmscriptbuilder";
    public static final String ENTRY_CONDITIONS = "entryconditions";
    public static final String CHINESE_NAME = "chinesename";

    public static final String FORMULA_EXPRESSION = "extendsFormula";

    public static final String FORMULA_BUILDER = "stringBuilder";


    public static final int FIXDIM_MAX_SIZE = 500000;


    // 校验设置的类型
    public static final String CHKSETTING_SCENARIO = "1";   //按方案校验
    public static final String CHKSETTING_INBOUND_ENTITY = "2"; //按入境主体校验
    public static final String CHKSETTING_OUTBOUND_ENTITY = "3";//按出境主体校验
    public static final String CHKSETTING_PROCESS = "4"; //按流程校验

    public static final String SELECTROW = "selectrow";

    /**
     * Each constant pairs a stored condition code with a String.format-style template whose %s
     * slots take the operand and the compared value.
     */
    public enum MethodEnum {
        /**
         * INCLUDE and NOT_INCLUDE share the in(...) template, and LIKE and NOT_LIKE share
         * like(...), so only the code tells each pair apart.
         */
        INCLUDE("1", "%s.in(%s)", new MultiLangEnumBridge("包含于", "MethodEnum_0", "fi-bcm-common")),
        NOT_INCLUDE("2", "%s.in(%s)", new MultiLangEnumBridge("不包含于", "MethodEnum_1", "fi-bcm-common")),
        LIKE("3", "%s.like(%s)", new MultiLangEnumBridge("匹配字符", "MethodEnum_2", "fi-bcm-common")),
        NOT_LIKE("4", "%s.like(%s)", new MultiLangEnumBridge("不匹配字符", "MethodEnum_3", "fi-bcm-common")),
        GREATER_THAN("5", "%s.greaterThan(%s)", new MultiLangEnumBridge("大于", "MethodEnum_4", "fi-bcm-common")),
        GREATER_THAN_EQUAL("6", "%s.lessThan(%s)", new MultiLangEnumBridge("大于等于", "MethodEnum_5", "fi-bcm-common")),
        LESS_THAN("7", "%s.lessThan(%s)", new MultiLangEnumBridge("小于", "MethodEnum_6", "fi-bcm-common")),
        LESS_THAN_EQUAL("8", "%s.greaterThan(%s)", new MultiLangEnumBridge("小于等于", "MethodEnum_7", "fi-bcm-common")),

        /**
         * The empty checks have a single %s slot, for the operand only.
         */
        IS_EMPTY("9", "%s.isEmpty()", new MultiLangEnumBridge("为空", "MethodEnum_8", "fi-bcm-common")),
        IS_NOT_EMPTY("10", "%s.isNotEmpty()", new MultiLangEnumBridge("不为空", "MethodEnum_9", "fi-bcm-common"));

        /**
         * These fields are set only by the constructor, and no setters exist, so each constant
         * keeps the values it was declared with.
         */
        private String code;
        private String expression;
        private MultiLangEnumBridge description;

        MethodEnum(String code, String expression, MultiLangEnumBridge description) {
            this.code = code;
            this.expression = expression;
            this.description = description;
        }

        public String getCode() {
            return code;
        }

        public String getExpression() {
            return expression;
        }

        /**
         * Scans the constants in declaration order and compares with value.code.equals(code), so a
         * null or unknown code matches nothing. For example, "5" returns GREATER_THAN and "11"
         * returns null.
         */
        public static MethodEnum getByCode(String code) {
            for (MethodEnum value : values()) {
                if (value.code.equals(code)) {
                    return value;
                }
            }
            // Callers must handle null for a code outside "1" to "10".
            return null;
        }
    }

    // 公式前端报错提示，需要前后一致
    public static final int RANGE_TXT = 1;
    public static final int V_RANGE_TXT = 2;

    // 公式计算提示，需要前后一致
    public static final Pattern PATTERN_NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    /**
     * 当前校验公式需要基于历史（上个版本/最低版本）校验，Key为当前版本公式id，value为上个版本公式id
     */
    public static final String REPORT_FORMULAID2REPORTID = "report_formulaid2reportid";

    /**
     * 智能校验 参数名称，用来标记需要追加校验公式Id的复制/追加公式
     */
    public static final String NEEDCHECK_FORMULALIST = "needcheckformulalist";

    /**
     * 缓存需要校验的公式，以及智能校验，需要挂载/新增 的公式Id
     */
    public static final String CHKCHECK_CACHE_PREFIX = "chkcheckcache_";

    /**
     * 批量校验组织设置
     */
    public static final String BATCH_CHECK_ORG_SETTING = "batchcheckorg";

    public static final String REPORT_TYPE = "reportType";

    // 批量校验的表单，如果未设置按类型校验，则填表单
    public static final String SELECT_TEMPLATE_LIST = "selecttemplatelist";
    public static final String BATCH_TEMP_MAP = "tempmap";
    public static final String BATCH_TEMP_NUMBERS = "tempnumbers";
    public static final String BATCH_SELECT_ORGS = "selectorgids";
    public static final String BATCH_ORG_MAP = "orgmap";
    public static final String BATCH_CKMS = "ckms";
    public static final String BATCH_ORG_CURRENCY = "org2Currency";
    // 如果表单没有对应的组织已设置的文件，记录
    public static final String BATCH_NO_REPORT_SETTING = "noreportsetting";

    // 批量 - 公式id对应流程
    public static final String BATCH_FORMULAID_PROCESS = "batchformulaid2process";

    // 批量 - Key表单+流程，Value采用哪个公式id
    public static final String BATCH_TEMP_FORMULAID = "temp2formulaid";

    // 批量 - 第一次保存 Key表单 ，Value最低版本公式Id
    public static final String BATCH_FIRSTVERSION_MAP = "firstversionmap";

    // 如果有多条组织表单对应关系，记录
    public static final String BATCH_ORG_CHKTMP_MAP = "org2ChkTmpMap";


    public static final String TEMPLATE_ID = "tmpId";

    public static final String TEMPLATE_IDS = "tmpIds";

    //定义全部表单常量
    public static final String ALL_TEMPLATE = "alltemplate";
    //定义变量的具体成员参数
    public static final String MEMBER_DATA = "memberData";

    // 子流程对应的上级汇总流程，key子流程，value汇总流程
    public static final Map<String, String> CHILD_PROCESS_2_PARENT = new HashMap<>();

    /**
     * The CHILD_PROCESS_2_PARENT parents (ERpt, Rpt, ARPT, PRPT, CCTotal) all appear here, and EJE
     * has no children. This list together with the map's eight keys gives exactly the fourteen
     * MergeProcess members.
     */
    public static final List<String> MERGE_STATUS_PROCESS = Arrays.asList("ERpt", "Rpt", "ARPT", "PRPT", "CCTotal","EJE");

    static {
        // The map is declared above this block, so it exists when the puts run. Only one level is
        // stored: CC maps to CCTotal, but nothing maps to CC, and looking up a parent such as Rpt
        // returns null.
        CHILD_PROCESS_2_PARENT.put("EIRpt", "ERpt");
        CHILD_PROCESS_2_PARENT.put("ERAdj", "ERpt");
        CHILD_PROCESS_2_PARENT.put("IRpt", "Rpt");
        CHILD_PROCESS_2_PARENT.put("RAdj", "Rpt");
        CHILD_PROCESS_2_PARENT.put("ADJ", "ARPT");
        CHILD_PROCESS_2_PARENT.put("CADJ", "PRPT");
        CHILD_PROCESS_2_PARENT.put("CC", "CCTotal");
        CHILD_PROCESS_2_PARENT.put("CCADJ", "CCTotal");
    }

}
