/*
 * Maps each axis configuration parameter to the string code that callers read through getCode.
 */
package kd.fi.bcm.business.disclosure.enums;

public enum AxisConfigParamsEnum {
    axisUnit("axis_unit"),axisUnitName("axis_unit"),axisDecimal("axis_decimal"),axisThousandEnabled("axis_thousand_enabled"),axisCurrencySign("axis_currencysign"),axisNumberType("axis_number_type");
    private final String code;
    AxisConfigParamsEnum(String _code) {
        this.code = _code;
    }
    public final String getCode() {
        return code;
    }
    /**
     * Returns only the code of axisUnit, "axis_unit", and consults no other constant.
     */
    public static String  getEnum() {
        return axisUnit.getCode();
    }
}
