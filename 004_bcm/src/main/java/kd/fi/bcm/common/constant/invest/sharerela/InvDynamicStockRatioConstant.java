/*
 * Names the fields of the dynamic stock ratio entity and builds comma-separated select lists for
 * queries on it. Keys with a dot, such as "shareholder.number", reach a property of a referenced
 * record, while the bare key names the reference itself. The private constructor throws, so the
 * class is only a static holder. Two nested enums carry status codes as strings and summary level
 * codes as ints, each with a multilingual description.
 */
package kd.fi.bcm.common.constant.invest.sharerela;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 动态股比表字段常量类
 *
 */
public class InvDynamicStockRatioConstant {

    public static final String ENTITY_TYPE = "bcm_dynamicstockratio";
    public static final String ID = "id";
    public static final String MODEL = "model";
    public static final String YEAR = "year";
    public static final String SCENARIO = "scenario";
    public static final String PERIOD = "period";
    /**
     * The ".number" and ".name" keys read properties of the referenced change type record, while
     * CHANGE_TYPE below is the reference field itself.
     */
    public static final String CHANGE_TYPE_NUMBER = "invchangetype.number";
    public static final String CHANGE_TYPE_NAME = "invchangetype.name";
    public static final String CHANGE_TYPE = "invchangetype";
    public static final String SHAREHOLDER = "shareholder";
    public static final String SHAREHOLDER_NUMBER = "shareholder.number";
    public static final String SHAREHOLDER_ID = "shareholder.id";
    public static final String MERGE_NUMBER = "merge.number";
    public static final String SHAREHOLDER_NAME = "shareholder.name";
    public static final String INVESTED_COMPANY = "investeecompany";
    public static final String INVESTED_COMPANY_NUMBER = "investeecompany.number";
    public static final String INVESTED_COMPANY_ID = "investeecompany.id";
    public static final String INVESTED_COMPANY_NAME = "investeecompany.name";
    public static final String MERGE = "merge";
    public static final String LEVEL = "level";
    public static final String STATUS = "status";
    /**
     * Each confirmed scale key pairs with a plain scale key declared a few lines below (open,
     * share, change), and both sets appear in the select lists.
     */
    public static final String CONFIRM_OPEN = "confirmopenscale";
    public static final String CONFIRM_SHARE = "confirmsharescale";
    public static final String CONFIRM_CHANGE = "confirmchangescale";
    public static final String OPEN = "openscale";
    public static final String SHARE = "sharescale";
    public static final String CHANGE = "changescale";
    public static final String MODIFIER = "modifierid";
    public static final String MODIFY_TIME = "modifytime";
    public static final String SEQ = "seqnum";
    public static final String TEMPLATE = "invelimtemplate";


    /**
     * Any attempt to instantiate fails with an IllegalStateException whose localized message has
     * this class name formatted into its placeholder.
     */
    private InvDynamicStockRatioConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0",
                "fi-bcm-common", getClass().getName()));
    }

    /**
     * Returns a fixed list of 18 columns, including investdate and sharecase, which have no
     * constant in this class.
     */
    public static String getSelectFields(){
        return "id,shareholder,investeecompany,invchangetype,openscale,changescale,sharescale,confirmopenscale,confirmchangescale,confirmsharescale," +
                "investdate,modifierid,modifytime,status,seqnum,sharecase,invelimtemplate,merge";
    }

    /**
     * Appends the extra keys after "merge". For example, ("model", "year") gives
     * "...,invelimtemplate,merge,model,year". A call with no arguments resolves to the fixed
     * overload above, because Java prefers a non-varargs match.
     */
    public static String getSelectFields(String... moreFields){
        return "id,shareholder,investeecompany,invchangetype,openscale,changescale,sharescale,confirmopenscale,confirmchangescale,confirmsharescale," +
                "investdate,modifierid,modifytime,status,seqnum,sharecase,invelimtemplate,merge," + String.join(",", moreFields);
    }

    /**
     * The string codes are ENABLE "0" and DISABLE "1". These are the reverse of
     * InvRelationTypeConstant.StatusEnum, so do not share code checks between the two.
     */
    public enum StatusEnum {
        /**
         * 启用
         */
        ENABLE("0",new MultiLangEnumBridge("启用","InvDynamicStockRatioConstant_0", "fi-bcm-common")),
        /**
         * 禁用
         */
        DISABLE("1",new MultiLangEnumBridge("禁用","InvDynamicStockRatioConstant_1", "fi-bcm-common"));

        /**
         * 代码
         */
        private String code;
        /**
         * 描述
         */
        private MultiLangEnumBridge desc;

        StatusEnum(String code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * The int codes run 1 to 3: summary over all change types, summary per change type, then
     * detail records.
     */
    public enum LevelEnum {
        /**
         * 全部汇总
         */
        GROUP_ALL(1, new MultiLangEnumBridge("不区分变更类型汇总","InvDynamicStockRatioConstant_2", "fi-bcm-common")),
        /**
         * 变更类型汇总
         */
        GROUP_CHANGE_TYPE(2, new MultiLangEnumBridge("区分变更类型汇总","InvDynamicStockRatioConstant_3", "fi-bcm-common")),
        /**
         * 明细
         */
        detail(3, new MultiLangEnumBridge("明细记录","InvDynamicStockRatioConstant_4", "fi-bcm-common"));


        private int code;
        private MultiLangEnumBridge desc;

        LevelEnum(int code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        /**
         * Returns an int, so compare it with numeric level values, not strings.
         */
        public int getCode() {
            return code;
        }
    }
}
