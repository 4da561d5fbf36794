/*
 * Holds the field names, dotted property paths and coded option lists used when reading and
 * handling investment worksheet template records of entity type bcm_papertemplate. The static
 * methods join chosen field constants into the comma-separated or array form a query takes, with
 * separate sets for full loads, light lookups and rule runs. Each nested enum pairs a stored code
 * with multilingual display text. Two of them also look up a constant from its code and throw
 * KDBizException when nothing matches. Nothing is kept beyond constant values, so members can be
 * called in any order.
 */
package kd.fi.bcm.common.constant.invest.invsheet;

import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public final class InvSheetTemplateConstant {

    public static final String ENTITY_TYPE = "bcm_papertemplate";
    public static final String ID = "id";
    public static final String MODIFIER = "modifier";
    public static final String MODIFY_TIME = "modifytime";
    public static final String CREATOR = "creator";
    public static final String CREATE_TIME = "createtime";
    public static final String MODEL = "model";
    public static final String VERSION_NUMBER = "versionnumber";
    public static final String SEQUENCE = "seq";
    public static final String EFFECTIVE_DATE = "effectivedate";
    public static final String EXPIRING_DATE = "expiringdate";
    public static final String NUMBER = "number";
    public static final String TEMPLATE_CATALOG = "templatecatalog";
    public static final String PERM_CLASS = "permclass";
    public static final String SCENARIO = "scenario";
    public static final String STATUS = "status";
    public static final String NAME = "name";
    public static final String MUTINAME = "mutiname";
    public static final String SPREAD_TYPE = "spreadtype";
    public static final String SHOW_TYPE = "showtype";
    public static final String INV_RELATION_TYPE = "invrelationtype";
    /**
     * Key of the sub-field under the relation type entry; the dotted constants below prefix it
     * with invrelationtype so one query can reach the referenced base data's pk, number, name and
     * categorized flag.
     */
    public static final String TYPE_BASE_DATA = "fbasedataid";
    public static final String TEMPLATE_RLT_PK = "invrelationtype.pkid";
    public static final String INV_RELATION_BASE_DATA = "invrelationtype.fbasedataid";
    public static final String RELATION_BASE_DATA_NUMBER = "invrelationtype.fbasedataid.number";
    public static final String RELATION_BASE_DATA_NAME = "invrelationtype.fbasedataid.name";
    public static final String RELATION_BASE_DATA_CATEGORIZED = "invrelationtype.fbasedataid.categorized";
    public static final String DATA = "data";
    public static final String SPREAD_JSON = "spreadjson";
    public static final String COUNT = "count";
    public static final String GROUP = "group";
    public static final String VERSION_DESCRIPTION = "versiondescription";
    public static final String EXT_DIM_ID = "extdimid";
    public static final String EXT_DIM_NUMBER="extdimid.number";//引用数据模型细账模型编码
    /**
     * Holds the same dotted path as EXT_DIM_NUMBER, so both names select the number of the record
     * referenced by extdimid.
     */
    public static final String DATA_MODEL_NUMBER = "extdimid.number";
    public static final String CB_PROCESS = "cb_process";
    public static final String CB_PROCESS_VALUE = "cb_process_value";
    public static final String PROCESS = "process";
    /**
     * PROCESS_NUM is a dotted path into the referenced process record, while PROCESS_NUMBER is a
     * separate camel-case key, not a path below process.
     */
    public static final String PROCESS_NUM = "process.number";
    public static final String PROCESS_NUMBER = "processNumber";
    public static final String EFFECTIVE_SCOPE="effectivescope";
    public static final String FLOAT_FIELD_ORDER = "floatfieldorder";

    public static final String ISNEEDREBUILD = "isNeedRebuild";

    //生效范围属性节点字段
    public static final String EFFECTIVE ="effective";
    /**
     * Paths into the effective entry; allSelectFields repeats these same texts as literals, so
     * renaming one of these constants does not change that query string.
     */
    public static final String EFFECTIVE_ID ="effective.id";
    public static final String EFFECTIVE_SEQ ="effective.seq";
    public static final String EFFECTIVE_EFFECTIVEYEAR ="effective.effectiveyear";
    public static final String EFFECTIVE_APPLYTYPE ="effective.applytype";
    public static final String EFFECTIVE_YEARSCOPE ="effective.yearscope";
    public static final String EFFECTIVE_EFFECTIVEPERIOD ="effective.effectiveperiod";

    //生效范围JSON存储
    public static final String EFFECTIVE_DATA="effectivedata";
    //生效范围文本描述
    public static final String EFFECTIVE_TEXT="effectivetext";

    /**
     * Throws on every call, so even a reflective attempt to instantiate fails; the message is
     * loaded under resource key FormPluginConstant_0 with the runtime class name filled into its
     * %s placeholder.
     */
    private InvSheetTemplateConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", new Object[] { getClass().getName() }));
    }


    /**
     * 模板查询字段，逗号分隔
     */
    public static String allSelectFields() {
        // Joins the constants with commas in the order added, giving a string that starts
        // "id,creator,createtime,model" and ends with "floatfieldorder"; MODIFIER, MODIFY_TIME,
        // MUTINAME and COUNT are not part of it.
        StringJoiner fields = new StringJoiner(",");
        return fields.add(ID)
            .add(CREATOR)
            .add(CREATE_TIME)
            .add(MODEL)
            .add(VERSION_NUMBER)
            .add(SEQUENCE)
            .add(EFFECTIVE_DATE)
            .add(EXPIRING_DATE)
            .add(NUMBER)
            .add(TEMPLATE_CATALOG)
            .add(PERM_CLASS)
            .add(SCENARIO)
            .add(STATUS)
            .add(NAME)
            .add(SPREAD_TYPE)
            .add(SHOW_TYPE)
            .add(INV_RELATION_TYPE)
            .add(DATA)
            .add(SPREAD_JSON)
            .add(GROUP)
            .add(VERSION_DESCRIPTION)
            .add(EXT_DIM_ID)
            //添加流程字段
            .add(PROCESS)
            //添加分录生效范围字段
            .add(EFFECTIVE)
            .add("effective.id")
            .add("effective.seq")
            .add("effective.effectiveyear")
            .add("effective.applytype")
            .add("effective.yearscope")
            .add("effective.effectiveperiod")
            //浮动列字段顺序
            .add(FLOAT_FIELD_ORDER)
            .toString();
    }

    /**
     * 模板查询字段数组
     */
    public static String[] getSelectFields() {
        // Returns a new array on each call, so a caller may change its elements without affecting
        // later callers; it mixes plain fields with dotted paths such as extdimid.number and
        // invrelationtype.fbasedataid.number so referenced numbers come back in the same query.
        return new String[] {ID, NUMBER, SPREAD_TYPE, SHOW_TYPE, EXT_DIM_ID, INV_RELATION_TYPE, EXT_DIM_NUMBER, INV_RELATION_BASE_DATA, RELATION_BASE_DATA_NUMBER};
    }

    /**
     * Joins the twelve fields read for running template rules; both process and process.number are
     * listed so the process reference and its number are returned together.
     */
    public static String getExcRuleFields() {
        StringJoiner fields = new StringJoiner(",");
        return fields.add(ID)
            .add(NAME)
            .add(NUMBER)
            .add(SPREAD_JSON)
            .add(DATA)
            .add(SPREAD_TYPE)
            .add(VERSION_NUMBER)
            .add(TEMPLATE_CATALOG)
            .add(EXT_DIM_ID)
            .add(PROCESS)
            .add(PROCESS_NUM)
            .add(STATUS)
            .toString();

    }

    /**
     * Layout kinds with code "1" for the floating-column variant and "2" for the floating-row one;
     * there is no lookup from code, so callers compare against getCode.
     */
    public enum SpreadTypeEnum {
        FLOAT_COL("1", new MultiLangEnumBridge("权益抵销底稿（浮动列）", "InvSheetTemplateConstant_0", "fi-bcm-common")),
        FLOAT_ROW("2", new MultiLangEnumBridge("权益抵销底稿（浮动行）", "InvSheetTemplateConstant_1", "fi-bcm-common"));
        private String code;
        private MultiLangEnumBridge desc;

        SpreadTypeEnum(String code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        /**
         * Resolves the text through the bridge on every call rather than keeping a loaded string
         * in the enum.
         */
        public String getDesc() {
            return desc.loadKDString();
        }
    }

    /**
     * Codes are not in declaration order: PRE_SAVE is declared first but has code "2", so compare
     * by getCode rather than by ordinal().
     */
    public enum BillStatusEnum {
        PRE_SAVE("2", new MultiLangEnumBridge("提前保存", "InvSheetTemplateConstant_2", "fi-bcm-common")),
        DISABLE("0", new MultiLangEnumBridge("禁用", "InvSheetTemplateConstant_3", "fi-bcm-common")),
        ENABLE("1", new MultiLangEnumBridge("启用", "InvSheetTemplateConstant_4", "fi-bcm-common"));

        private String code;
        private MultiLangEnumBridge name;

        BillStatusEnum(String code, MultiLangEnumBridge name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name.loadKDString();
        }
    }

    /**
     * These use resource keys InvSheetTemplateConstant_5 and _6, each of which picks out one text.
     */
    public enum EexcRuleTypeEnum{
        EXECWHENOPEN("execwhenopen", new MultiLangEnumBridge("打开时执行规则", "InvSheetTemplateConstant_5", "fi-bcm-common")),
        MANUAL("manual", new MultiLangEnumBridge("手工执行规则", "InvSheetTemplateConstant_6", "fi-bcm-common"));

        /**
         * Holds a lowercase mode key, execwhenopen or manual, rather than a digit as in the other
         * enums here.
         */
        private String code;
        private MultiLangEnumBridge desc;

        EexcRuleTypeEnum(String code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc.loadKDString();
        }
    }


    /**
     * 所有浮动字段
     */
    public enum FloatFeildEnum {
        /**
         * Each entry here has its own resource key, so a translation under that key replaces
         * only the Chinese text of that entry.
         */
        INVRELATIONTYPE("A", new MultiLangEnumBridge("股比类型", "InvSheetTemplateConstant_7", "fi-bcm-common")),
        HOLDER("B", new MultiLangEnumBridge("投资单位", "InvSheetTemplateConstant_8", "fi-bcm-common")),
        INVESTCOMPANY("C", new MultiLangEnumBridge("被投资单位", "InvSheetTemplateConstant_9", "fi-bcm-common"));

        /**
         * Codes are the single letters A, B and C, one per floating field.
         */
        private String code;
        private MultiLangEnumBridge desc;

        FloatFeildEnum(String code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc.loadKDString();
        }

        /**
         * Scans the three constants in declaration order comparing each code with the argument;
         * for example "B" returns HOLDER.
         */
        public static FloatFeildEnum getFloatFeildEnum(String code)
        {
            for (FloatFeildEnum obc : FloatFeildEnum.values())
            {
                // The equals call is made on the constant's code, so a null argument raises no
                // NullPointerException here; it simply matches nothing and falls through to the
                // throw.
                if (obc.getCode().equals(code))
                {
                    return obc;
                }

            }

            // Reached for any code outside A, B and C, including null and case variants such as
            // "b".
            throw new KDBizException(String.format("not fount FloatFeildEnum value %s", code));

        }
    }

    /**
     * 显示方式
     */
    public enum ShowTypeEnum {
        /**
         * Each option carries a number naming a row-display button key and a separate code from
         * "0" to "2"; the lookup below goes by code only.
         */
        NUM_AND_NAME("btn_row_numname",new MultiLangEnumBridge("编码+名称", "InvSheetTemplateConstant_10", "fi-bcm-common"), "0"),
        NAME("btn_row_name",new MultiLangEnumBridge("名称", "InvSheetTemplateConstant_11", "fi-bcm-common"), "1"),
        NUMBER("btn_row_number",new MultiLangEnumBridge("编码", "InvSheetTemplateConstant_12", "fi-bcm-common"), "2");

        private String number;
        private MultiLangEnumBridge desc;
        private String code;

        /**
         * Parameters arrive as number, desc, code, which differs from the field declaration order;
         * assignments go by name, so the order has no effect.
         */
        ShowTypeEnum(String number, MultiLangEnumBridge desc, String code) {
            this.number = number;
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        public String getNumber() {
            return number;
        }

        public String getDesc() {
            return desc.loadKDString();
        }

        /**
         * Matches on code, not number: getShowTypeEnum("1") gives NAME, while
         * getShowTypeEnum("btn_row_name") throws KDBizException.
         */
        public static ShowTypeEnum getShowTypeEnum(String code)
        {
            for (ShowTypeEnum obc : ShowTypeEnum.values())
            {
                if (obc.getCode().equals(code))
                {
                    return obc;
                }

            }

            // Same failure path as the floating-field lookup, also taken for a null code.
            throw new KDBizException(String.format("not fount ShowTypeEnum value %s", code));

        }
    }

}
