/*
 * Field keys of bcm_templateassignrecord, which records a template assigned by model, entity,
 * scenario, member range, property and property value. It also holds an enum of the two
 * member-range choices for that assignment.
 */
package kd.fi.bcm.common.constant.invest.invsheet;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.RangeEnum;

public final class InvSheetDistributeConstant {

    public static final String ENTITY_TYPE = "bcm_templateassignrecord";

    public static final String ID = "id";

    /**
     * 维度的模型
     **/
    public static final String MODEL = "model";

    public static final String ENTITY = "entity";

    /**
     * 成员范围
     **/
    public static final String MEM_RANGE_COMBO = "range";

    /**
     * 勾选属性
     **/
    public static final String PROPERTY = "property";

    /**
     * 属性值
     **/
    public static final String PROPERTY_VALUE = "propertyvalue";

    public static final String SCENARIO = "scenario";

    /**
     * 模板
     **/
    public static final String TEMPLATE = "template";


    private InvSheetDistributeConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", getClass().getName()));
    }

    /**
     * Each constant copies its number and name from RangeEnum when this enum is first initialised:
     * INDEPENDENT_LEGAL_PERSON_SELF from VALUE_310 and INDEPENDENT_LEGAL_PERSON_ALL_SUB from
     * VALUE_300. Both values are stored, so getName returns the text read at that moment instead
     * of asking RangeEnum again.
     */
    public enum MemRangeComboEnum {

        INDEPENDENT_LEGAL_PERSON_SELF(RangeEnum.VALUE_310.getNumber(), RangeEnum.VALUE_310.getName()),

        INDEPENDENT_LEGAL_PERSON_ALL_SUB(RangeEnum.VALUE_300.getNumber(), RangeEnum.VALUE_300.getName());

        private String code;
        private String name;

        MemRangeComboEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

    }
}
