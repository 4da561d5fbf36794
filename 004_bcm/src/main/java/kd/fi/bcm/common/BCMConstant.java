/*
 * Holds the shared constants of this module: form and parameter keys, codes for preset rules and
 * report templates, fixed BigDecimal values, a database route, and display names for the preset
 * rule scripts. Every member is static, and the class cannot be instantiated. PRESET_CREATE_TIME
 * and DBROUTE are built once, when the class is loaded. The rule-script names come from getter
 * methods rather than fields, so ResManager.loadKDString runs each time a name is requested, not
 * once at class load. The BigDecimal constants have scale 1 (for example "0.0"), so
 * Zero.equals(BigDecimal.ZERO) is false while Zero.compareTo(BigDecimal.ZERO) returns 0.
 */
package kd.fi.bcm.common;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.fi.bcm.common.util.DateUtils;

/**
 * Declared final with a private constructor, so it can be neither subclassed nor instantiated, and
 * every member is reached through the class name.
 */
public final class BCMConstant {

    /** 维度表单中用来标识是否是维度模型的固定标识 */
    public static final String KEY_DIM_FLAG = "KEY_DIM_FLAG";
    /** 维度表单扩展属性中用来标识是否是维度模型的固定标识 */
    public static final String KEY_EXT_FLAG = "KEY_EXT_FLAG";
    /** 维度表单扩展属性中，且是浮动属性用来标识是否是维度模型的固定标识 */
    public static final String KEY_EXT_FLOAT_FLAG = "KEY_EXT_FLOAT_FLAG";
    /** 辅助维度独立模式*/
    public static final String KEY_DIM_FLAG_ASSIST ="DIM_ASSIST";
    /** 维度成员表单中用来标识是否是重定向点的固定标识 */
    public static final String KEY_MEMB_HASREDIRECT = "MEMB_HASREDIRECT";
    /** 母公司的根节点的默认层级*/
    public static final int rootLevel = 1;
    /** 预制模型的创建人*/
    public static final long PRESET_CREATOR = 1L;
    /** 预制模型的创建时间*/
    public static final Date PRESET_CREATE_TIME = DateUtils.getPresetTime();

    /** 流程审批通知管理员表单参数标识 */
    public static final String ORGREALNAMES = "orgrealnames";

    /**
     * Private, so code outside the class cannot call new BCMConstant().
     */
    private BCMConstant() {

        // Throws even when the constructor is reached by reflection; the message is looked up
        // under key BCMConstant_0 in the fi-bcm-common resource project.
        throw new IllegalStateException(
                ResManager.loadKDString("BCMConstant类为常量类，无法继承和实例化。", "BCMConstant_0", "fi-bcm-common", new Object[0]));
    }

    /** BCM库 */
    public static final DBRoute DBROUTE = new DBRoute("bcm");

    /** 维度的最大数量*/
    public static final int MAX_DIMENSION_COUNT = 6;

    /** "系统起始"年份*/
    public static final int FIRST_YEAR =1997;

    /** 规则和模板的分类编码---begin*/
    /**
     * 预制模型的前端业务规则的分类编码
     */
    public static final String FRONT_RULE_CAT_NUMBER = "FrontRuleCat";

    /**
     * 预制模型的后台脚本的分类编码
     */
    public static final String BACK_SCRIPT_CAT_NUMBER = "BackScriptCat";

    /**
     * 预制模型的从报表模板引入的分类编码
     */
    public static final String FROM_TEMPLATE_CAT_NUMBER = "FromTemplateCat";
    /** 规则和模板的分类编码---end*/

    /** 规则类型---begin*/
    /** 资产负债表业务规则编码*/
    public static final String BS_BIZRULE_NUMBER = "PresetRule01";

    /** 利润表业务规则编码*/
    public static final String PL_BIZRULE_NUMBER = "PresetRule02";

    /** 现金流量表业务规则编码*/
    public static final String CF_BIZRULE_NUMBER = "PresetRule03";

    /** 资产负债结构计算规则-已执行新准则-携带取数公式-业务规则*/
    public static final String BS_FORMULA_EXECUTE_BIZRULE_NUMBER = "PresetRule04";

    /** 资产负债结构计算规则-未执行新准则-携带取数公式-业务规则*/
    public static final String BS_FORMULA_UNEXECUTE_BIZRULE_NUMBER = "PresetRule05";

    /** 现金流量结构计算规则-携带取数公式-业务规则*/
    public static final String CF_FORMULA_BIZRULE_NUMBER = "PresetRule06";

    /** 利润表结构计算规则-已执行新准则-携带取数公式-业务规则*/
    public static final String PL_FORMULA_EXECUTE_BIZRULE_NUMBER = "PresetRule07";

    /** 利润表结构计算规则-未执行新准则-携带取数公式-业务规则*/
    public static final String PL_FORMULA_UNEXECUTE_BIZRULE_NUMBER = "PresetRule08";
    /** 规则类型---end*/

    /** 规则名称---begin*/
    /** 资产负债表业务规则脚本名称*/
    public static String getBS_BIZRULE_NAME(){
        // Each getter passes the Chinese text, a key (BCMConstant_1 to BCMConstant_8) and the
        // fi-bcm-common project to loadKDString; the empty Object array means no placeholder
        // arguments are filled in. This one covers the balance sheet script, whose rule code is
        // PresetRule01 according to the field comments.
        return ResManager.loadKDString("资产负债表业务规则脚本", "BCMConstant_1", "fi-bcm-common", new Object[0]);
    }

    /** 利润表业务规则脚本名称*/
    public static String getPL_BIZRULE_NAME(){
        // Key BCMConstant_2, for the profit statement script (rule code PresetRule02 according to
        // the field comments).
        return ResManager.loadKDString("利润表业务规则脚本", "BCMConstant_2", "fi-bcm-common", new Object[0]);
    }

    /** 现金流量表业务规则脚本名称*/
    public static String getCF_BIZRULE_NAME(){
        // Key BCMConstant_3, for the cash flow statement script (rule code PresetRule03 according
        // to the field comments).
        return ResManager.loadKDString("现金流量表业务规则脚本", "BCMConstant_3", "fi-bcm-common", new Object[0]);
    }

    /** 资产负债结构计算规则-已执行新准则-携带取数公式-业务规则脚本名称*/
    public static String getBS_FORMULA_EXECUTE_BIZRULE_NAME(){
        // Key BCMConstant_4, for the balance sheet variant that has executed the new standard and
        // carries fetch formulas (PresetRule04).
        return ResManager.loadKDString("资产负债表（已执行新准则-携带取数公式）业务规则脚本", "BCMConstant_4", "fi-bcm-common", new Object[0]);
    }

    /** 资产负债结构计算规则-未执行新准则-携带取数公式-业务规则脚本名称*/
    public static String getBS_FORMULA_UNEXECUTE_BIZRULE_NAME(){
        // Key BCMConstant_5, for the balance sheet variant that has not executed the new standard
        // (PresetRule05); its text differs from key 4 only by 未 in place of 已.
        return ResManager.loadKDString("资产负债表（未执行新准则-携带取数公式）业务规则脚本", "BCMConstant_5", "fi-bcm-common", new Object[0]);
    }

    /** 现金流量表结构计算规则-携带取数公式-业务规则脚本名称*/
    public static String getCF_FORMULA_BIZRULE_NAME(){
        // Key BCMConstant_6, for the cash flow variant with fetch formulas (PresetRule06), which
        // has no executed or unexecuted split.
        return ResManager.loadKDString("现金流量表（携带取数公式）业务规则脚本", "BCMConstant_6", "fi-bcm-common", new Object[0]);
    }

    /** 利润表结构计算规则-已执行新准则-携带取数公式-业务规则脚本名称*/
    public static String getPL_FORMULA_EXECUTE_BIZRULE_NAME(){
        // Key BCMConstant_7, for the profit statement variant that has executed the new standard
        // (PresetRule07).
        return ResManager.loadKDString("利润表（已执行新准则-携带取数公式）业务规则脚本", "BCMConstant_7", "fi-bcm-common", new Object[0]);
    }

    /** 利润表结构计算规则-未执行新准则-携带取数公式-业务规则脚本名称*/
    public static String getPL_FORMULA_UNEXECUTE_BIZRULE_NAME(){
        // Key BCMConstant_8, for the profit statement variant that has not executed the new
        // standard (PresetRule08); every key from 1 to 8 is used exactly once across these
        // getters.
        return ResManager.loadKDString("利润表（未执行新准则-携带取数公式）业务规则脚本", "BCMConstant_8", "fi-bcm-common", new Object[0]);
    }
    /** 规则名称---end*/

    /** 模板类型---begin*/
    /** 资产负债表报表模板编码*/
    public static final String BS_TEMPLATE_NUMBER = "BS";

    /** 现金流量表报表模板编码*/
    public static final String CF_TEMPLATE_NUMBER = "CF";

    /** 利润表报表模板编码*/
    public static final String PL_TEMPLATE_NUMBER = "PL";

    /** 资产负债表结构计划规则模板编码*/
    public static final String BS_FORMULA_EXECUTE_TEMPLATE_NUMBER = "BS_FORMULA_EXECUTE";

    /** 资产负债表结构计划规则模板编码*/
    public static final String BS_FORMULA_UNEXECUTE_TEMPLATE_NUMBER = "BS_FORMULA_UNEXECUTE";

    /** 现金流量表结构计划规则模板编码*/
    public static final String CF_FORMULA_TEMPLATE_NUMBER = "CF_FORMULA";

    /** 利润表结构计划规则模板编码*/
    public static final String PL_FORMULA_EXECUTE_TEMPLATE_NUMBER = "PL_FORMULA_EXECUTE";

    /** 利润表结构计划规则模板编码*/
    public static final String PL_FORMULA_UNEXECUTE_TEMPLATE_NUMBER = "PL_FORMULA_UNEXECUTE";
    /** 模板类型---end*/


    /** 数值0,BigDecimal类型*/
    public static final BigDecimal Zero = new BigDecimal("0.0");
    /** 数值100*/
    public static final BigDecimal Hundred = new BigDecimal("100.0");
    /** 数值1*/
    public static final BigDecimal One = new BigDecimal("1.0");

    /** 检查项中简易检查项和临时检查项用于区分参数的key*/
    public static final String CHECK_TEMP = "temp";

    /**检查模板中的检查项 临时项编码*/
    public static final String CHECK_TEMP_NUMBER = "@TMP";
    /** 过滤条件--key*/
    public static final String FILTER = "filter";
    /** 选择application数据--key*/
    public static final String FSP_APPNUM = "FormShowParam_appNum";

    /**
     * 选择运行环境维度App
     */
    public static final String FSP_DIM = "FormShowParam_dimension";
    /**
     * 是否对特定用户显示
     */
    public static final String FSP_SHOWFORSPECIAL = "FormShowParam_ShowForSpecialUser";

    /**
     *  控制范围维ID控制
     * */
    public static final String CUSTOM_QFILTER_DIMOBJ = "CustomQFilter_DimObjIds";
    /**
     * 控制字段名称
     */
    public static final String CTRLTYPE_NAME = "FormShowParam_CtrlType_Name";
    /**
     * 角色id控制
     */
    public static final String CUSTOMFILTER_ROLEIDS = "CustomFilter_RoleIds";

    /** 调整操作面板相关参数--begin*/
    /** 调整界面业务模式--计算调整*/
    public static final String MERGE_DIALOGTYPE_CAL = "CAL";
    /** 调整界面业务模式--折算调整*/
    public static final String MERGE_DIALOGTYPE_CONVERT = "CONVERT";
    /** 调整界面业务模式--合计*/
    public static final String MERGE_DIALOGTYPE_SUM = "SUM";
    /** 调整界面业务模式--按投资比例合并*/
    public static final String MERGE_DIALOGTYPE_CONTRIBUTE = "CONTRIBUTE";
    /** 调整界面业务模式--内部企业*/
    public static final String MERGE_DIALOGTYPE_MERGEONE = "MERGEONE";
    /** 取消合并*/
    public static final String MERGE_DIALOGTYPE_BACK = "BACK";

    /**
     * 操作面板：所选年、期间、模型、模板对应的基准币别
     */
    public static final String BASECURRENCY = "BaseCurrency";

    /**
     * 操作面板：所选年
     */
    public static final String BASEYEARVAR = "varbaseforeb";
    /**
     * 操作面板：json
     */
    public static final String CON_HEADJSON = "varjsonforeb";

    /**
     * First of three operation-panel prefixes. All three start with '@' and differ only in the
     * second character, so code that tells them apart has to look at that character.
     */
    public static final String CON_YEARVARPREFIX = "@Y";

    /**
     * Same '@' form as the year prefix, with D as the distinguishing letter.
     */
    public static final String CON_TYPEVARPREFIX = "@D";

    /**
     * Same '@' form, with V as the distinguishing letter.
     */
    public static final String CON_VERSTIONVARPREFIX = "@V";
    /** 调整界面业务模式--结束*/


    /** 缓存服务器节点缓存的前缀*/
    public static final String CACHE_NODE_PREFIX = "cache_node_prefix";

    /**
     * The key on the next line is this value followed by "_invest", so a startsWith test on this
     * key also matches that one; only an equals test separates them.
     */
    public static final String ALL_IN_ONE_THREAD = "all_in_one_thread";
    /**
     * Extends the key above with the suffix "_invest".
     */
    public static final String ALL_IN_ONE_THREAD_INVEST = "all_in_one_thread_invest";


    /**
     * 强制取数
     */
    public static final String ISFORCEEXEC = "isForceExec";

    /**
     * 空的报表模板字符串
     */
    public static final String EMPTY_SPREADJSON =
            "base64H4sIAAAAAAAAA6VSTUsDMRD9KzLnUtKilxxtES9aUPSe7s62wWlSkmw/KD0WQenJXyB4EITePPpvXMF/4STd1oMeBC9J5k3y3sybLGCCzmtrQEKr3RRNAQ1QRHZ65dF1nRp0nR2DLBR5rDMdawLOwhmacp8Iqn8ZnB5fa6/7hHvcDxGDB7mAj9dNdff8ebuuntbV40u1WkXUqBFf/i3ZABelShNAtoUQDcgslSNTQ0dtriYLeoIXdgqytYs6lkAeckFDTMy9otAZMluugoqKORaqpNDl8NzmGCEf5pQOhY3UbMR4dlBt7t/fHqBmOtlmjm0+Z4hsdoN53eRyuUy1nqLK2bI/yPxgTBTc3n8pPBKyC9Ykx0VcXO3Ot5mtJJVM4n0H8mtCMwjD7Xk7aCTq8f8oKJLUE9UmxxlIwYJfmMo91j0CAAA=";


    /**
     * 取数作用点固定类型编码
     */
    public static final List<String> FETCHTYPE_NUMBER = Collections
            .unmodifiableList(Arrays.asList("CY", "JFCY", "DFCY", "C", "AC", "JC", "DC", "Y", "AY", "JY", "DY", "QMJF", "QMDF", "FS",
                    "SY", "JF", "DF", "LJ", "SL", "JL", "DL", "QC", "QY", "QJF", "QDF", "QJL", "QDL"));

    /**
     * 投资变动表的投资变动项公式配置
     */
    public static final String INVCHANGEFORMULACACHE = "invchangeformulacache";

    /**
     * BCM配置在bos_olap_server表版的uri
     */
    public static final String OLAP_URI = "/bos-olap-webserver/services/httpolap";


    /**
     * traceId
     */
    public static final String TRACE_ID = "traceId:";


    /**
     * 公式cellid
     */
    public static final String CELL_ID = "cid";

    /**
     * 是否变更报表公式
     */
    public static final String IS_CHANGEFORMULA = "c_f";

    /**
     * recoverOrgTemplate
     */
    public static final String RECOVER_ORG_TEMPLATE = "recoverOrgTemplate";

    /**
     * rptignorerror
     */
    public static final String RPT_IGNORE_ERROR = "rptignorerror";

    /**
     * 判断报表权限是哪张表
     */
    public static final String TEMPLATE_DIS_PERMCLASS = "template_dis_permclass";

    /**
     * noMergeNodeIds
     */
    public static final String NO_MERGE_NODE_IDS = "noMergeNodeIds";

    /**
     * noPermNodeIds
     */
    public static final String NO_PERM_NODE_IDS = "noPermNodeIds";
    
    /**
     * filterVersionNodeIds
     */
    public static final String FILTER_VERSION_NODE_IDS = "filterVersionNodeIds";

    /**
     * 全空
     */
    public static final String ALLNULL = "allnull";

    /**
     * A compile-time int constant, so its value 5 is inlined into the classes that read it;
     * changing it means recompiling those callers.
     */
    public static final int dcpoolsize = 5;

    /**
     * 维度对象的辅助属性编码的唯一key
     */
    public static final String COMMON_ASSIST_NUMBER = "commonAssistNumber";

    /**
     * 维度对象的辅助属性名称的唯一key
     */
    public static final String COMMON_ASSIST_NAME = "commonAssistName";

    /**
     * 维度对象的会计科目编码的唯一key
     */
    public static final String ACCOUNT_TABLE_NUMBER = "accountTableNumber";

    /**
     * 维度对象的会计科目名称的唯一key
     */
    public static final String ACCOUNT_TABLE_NAME = "accountTableName";

    /**
     * 维度对象的辅助属性key
     */
    public static final String COMMON_ASSIST_KEY = "commonAssistKey";

    /** 反写公式字典*/
    public static final String LOCK_FORMULA = "lockFormula";
    
    /** 是否支持浮动属性控制参数*/
    public static final String IS_SUPPORT_FLOAT = "isSupportFloat"; 

    /**
     * 浮动属性组织管理缓存对应Key
     */
    public static final String FLOAT_PARAM = "floatParam";
   
}
