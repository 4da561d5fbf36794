/*
 * Gathers constants and localized labels for intercompany transaction handling: dimension field
 * keys, business-type codes, data-type groupings, template sizes and statuses, linkage modes and
 * message placeholders. Fixed values are static final fields, while each text getter loads its
 * label through ResManager at call time from the fi-bcm-common resources. The data-type sets are
 * built once at class load from DataTypeEnum index values.
 */
package kd.fi.bcm.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * 集团内部交易常量相关
 */
public final class IntrConstant {

    /**
     * 顶层公司标识好
     */
    public static final String M_CUR = "$Cur";

    /**
     * 事务级别过程扩展
     *
     */
    public static final String INTR_EXT_GROUP = "INTR";

    /**
     * 上级组织字段标识
     */
    public static final String FIELD_PARENT_ORG_NUMBER = "org";

    /**
     * 组织维度标识
     */
    public static final String FIELD_ORG_NUMBER = "entity";

    /**
     * 往来单位标识
     */
    public static final String FIELD_IC_NUMBER = "internalcompany";

    /**
     * 币种标识
     */
    public static final String FIELD_CURRENCY_NUMBER = "currency";


    /**
     * 按业务类型区分维度标识
     */
    public static final String BIS_TYPE_NUMBER = "INTR_001";

    /**
     * 是否区分业务类型标识
     */
    public static final String DIFF_NUMBER = "INTR_000";

    /**
     * 是否区分业务类型
     *
     */
    public static String getDiffText() {
        // Returns the localized yes text, loaded on every call, with no caching in this class.
        return ResManager.loadKDString("是","IntrConstant_1", "fi-bcm-common", new Object[0]);
    }

    /**
     * 不区分业务类型
     *
     */
    public static String getBisNoDiffType() {
        return ResManager.loadKDString("不区分业务类型","IntrConstant_9", "fi-bcm-common", new Object[0]);
    }


    /**
     * Currency member numbers kept as an Object array rather than a List, with three entries.
     */
    public static final Object[] CURRENCYNUM = {"PC", "Currency", "OC"};

    /**
     * 格式模板预览时，模板明细默认加载五十行
     *
     */
    public static final Integer TMP_INIT_ROW_COUNT = 50;

    /**
     * 格式模板预览时，模板明细默认加载五十二列
     *
     */
    public static final Integer TMP_INIT_COL_COUNT = 52;

    /**
     * 过程支持的数据处理
     *
     */
    public static final List<String> SELLER_BUYER_DATA_PROCESS = Lists.newArrayList("IRpt","RAdj");

    /**
     * 特殊处理的合并节点实体过程
     */
    public static final String MERGE_NODE_PROCESS = "EJE";

    /**
     * 数字类数据类型
     */
    public static final Set<String> DIGITAL_DATA_TYPE = Sets.newHashSet(DataTypeEnum.DEFAULT.getOIndex(), DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex());


    /**
     * Holds the same three numeric types as DIGITAL_DATA_TYPE plus PROPORTION, so a proportion
     * type counts as numeric here but not in the set above.
     */
    public static final Set<String> DB_DIGITAL_DATA_TYPE = Sets.newHashSet(DataTypeEnum.DEFAULT.getOIndex(), DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(), DataTypeEnum.PROPORTION.getOIndex());

    /**
     * Text, date and enumeration types, the non-numeric counterpart of the set above.
     */
    public static final Set<String> DB_TEXT_DATA_TYPE =  Sets.newHashSet(DataTypeEnum.TXT.getOIndex(), DataTypeEnum.DATETP.getOIndex(), DataTypeEnum.ENUMTP.getOIndex());

    /**
     * 键值对文本字段支持的最大长度
     */
    public static final int TEXT_FIELD_MAX_LENGTH = 200;


    /**
     * Template usage codes are the strings 0 and 1, not integers, so comparisons against them must
     * use String values.
     */
    public static final java.lang.String INTR_TMPL_USAGE_MERGRE = "0";

    public static final java.lang.String INTR_TMPL_USAGE_INPUT = "1";


    public static final String INTR_SID_PERFIX = "AIT_";

    /**
     * A regular expression, not a literal: the backslashes escape the pipe, so String.split with
     * it turns A|B into A and B, while an unescaped pipe would split between every character.
     */
    public static final String ENTITY_SPLIT = "\\|";

    public static final String  MERGE_SPREADJSON_KEY = "#MERGE#";



    /**
     * 自动关联
     */
    public static final int ADJSETTING_ISLINKAGE_AUTO = 1;
    /**
     * 手动关联
     */
    public static final int ADJSETTING_ISLINKAGE_MANNAL = 0;

    /**
     *
     * 取消关联
     */
    public static final int ADJSETTING_ISLINKAGE_NONE = 2;



    /**
     * 调整模板扩展字段
     */
    public final static String EXT_FIELD = "ext";

    /**
     * 动态字段类型
     */
    public final static String DIM_FIELD = "dim";

    /**
     * 枚举类型属性值
     */
    public static final String SHOW_TYPE_EUNM = "eunm";

    public static final String SHOW_TYPE_F7 = "F7";


    /////////////////////交易调整模板状态开始/////////////////////////////////////////
    /**
     * 禁用
     */
    public static final String ADJSETTING_STATUS_DISABLE = "0";

    /**
     * 启用
     */
    public static final String ADJSETTING_STATUS_ENABLE = "1";


    /**
     *  消息提醒中组装的国际化参数
     */
    public static Map<String, String> getMessageParam() {
        // Builds a fresh map on each call with five entries, mcOrg, year, period, report and
        // icOrg, each mapped to a localized placeholder label. The initial capacity 5 rounds up to
        // a table of 8 with a resize threshold of 6 at the default load factor, so the five puts
        // never trigger a resize.
        Map<String, String> messageParam = new HashMap<>(5);
        messageParam.put("mcOrg",ResManager.loadKDString("【@组织】","IntrConstant_4", "fi-bcm-common", new Object[0]));
        messageParam.put("year",ResManager.loadKDString("【@财年】","IntrConstant_5", "fi-bcm-common", new Object[0]));
        messageParam.put("period",ResManager.loadKDString("【@期间】", "IntrConstant_6", "fi-bcm-common", new Object[0]));
        messageParam.put("report",ResManager.loadKDString("【@报表】", "IntrConstant_7", "fi-bcm-common", new Object[0]));
        messageParam.put("icOrg",ResManager.loadKDString("【@往来组织】", "IntrConstant_8", "fi-bcm-common", new Object[0]));
        return messageParam;
    }

    /**
     * 销售方
     */
    public static String getSellerName() {
        // The seller and buyer labels are loaded on each call, like the other text getters.
        return ResManager.loadKDString("销售方","IntrConstant_2", "fi-bcm-common", new Object[0]);
    }

    /**
     * 采购方
     *
     */
    public static String getBuyerName() {
        return ResManager.loadKDString("采购方","IntrConstant_3", "fi-bcm-common", new Object[0]);
    }
}
