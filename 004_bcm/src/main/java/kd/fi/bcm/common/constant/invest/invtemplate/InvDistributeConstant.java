/*
 * Gathers entity names and field keys used when assigning investment elimination templates, plus a
 * two-option member-range list whose codes are taken from RangeEnum.
 */
package kd.fi.bcm.common.constant.invest.invtemplate;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.RangeEnum;

public final class InvDistributeConstant  {

    public static final String INV_TEMPLATE_ASSIGN_DETAIL = "bcm_invelimtplassigndetail";//分配明细
    public static final String INV_TEMPLATE_BASE = "bcm_invelimtemplatebase";//分配模板
    public static final String INV_TEMPLATE_CATALOG = "bcm_invtemplatecatalog";//模板目录
    public static final String INV_TEMPLATE_DISTRIBUTION = "bcm_invelim_distribution";//分配
    public static final String ENTITY_TYPE = "bcm_invelimtplassign";
    public static final String ID = "id";
    public static final String MODEL = "model";//模型
    public static final String ENTITY = "entity";//实体
    public static final String MEM_RANGE_COMBO = "range";//获取成员范围
    public static final String PROPERTY = "property";//获取属性
    public static final String PROPERTY_VALUE = "propertyvalue";//获取属性值
    public static final String SCENARIO = "scenario";//情景
    public static final String TEMPLATE = "template";//模板

    /**
     * Always throws, using the same resource key and class-name message as the other constant
     * classes.
     */
    private InvDistributeConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", new Object[] { getClass().getName() }));
    }

    /**
     * Offers just two range choices; their int codes are read from RangeEnum.VALUE_10 and
     * VALUE_110 when this enum loads, and their texts use RangeEnum_ resource keys rather than
     * keys named after this class.
     */
    public enum MemRangeComboEnum {
        ONLY_SELF(RangeEnum.VALUE_10.getValue(), new MultiLangEnumBridge("仅自己", "RangeEnum_0", "fi-bcm-common")),
        ALL_SUB_NONBASE(RangeEnum.VALUE_110.getValue(), new MultiLangEnumBridge("所有_仅非明细成员", "RangeEnum_8", "fi-bcm-common"));

        private int code;
        private MultiLangEnumBridge name;

        MemRangeComboEnum(int code, MultiLangEnumBridge name) {
            this.code = code;
            this.name = name;
        }

        public int getCode() {
            return code;
        }

        /**
         * Loads the localized text on each call instead of caching it.
         */
        public String getName() {
            return name.loadKDString();
        }
    }
}
