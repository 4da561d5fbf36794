/*
 * Enumerates ten dimension types, each with a string number, an int code and display text. Callers
 * resolve a constant with either getEnum overload, from the int code or from the number string,
 * and then read getNumber, getValue or getName. getName switches on the number and hands off to
 * one private static getter per constant. Each getter calls ResManager.loadKDString when invoked,
 * passing the Chinese default text, a resource key and the fi-bcm-common project.
 */
package kd.fi.bcm.common.enums.integration;

import kd.bos.dataentity.resource.ResManager;

public enum EASCslDimTypesEnum {
    /**
     * Codes run 1 to 8 and then jump to 11 and 12 for CUSTOMER and SUPPLIER, so 9 and 10 belong to
     * no constant and make getEnum(Integer) throw.
     */
    ENTITY("Entity", 1, ResManager.loadKDString("组织", "EASCslDimTypesEnum_0", "fi-bcm-common", new Object[0])),
    YEAR("Year", 2, ResManager.loadKDString("年度", "EASCslDimTypesEnum_1", "fi-bcm-common", new Object[0])),
    PERIOD("Period", 3, ResManager.loadKDString("期间", "EASCslDimTypesEnum_2", "fi-bcm-common", new Object[0])),
    CURRENCY("Currency", 4, ResManager.loadKDString("币别", "EASCslDimTypesEnum_3", "fi-bcm-common", new Object[0])),
    RPTITEM("RptItem", 5, ResManager.loadKDString("报表项目", "EASCslDimTypesEnum_4", "fi-bcm-common", new Object[0])),
    DATAELEMENT("DataElement", 6, ResManager.loadKDString("取数类型", "EASCslDimTypesEnum_5", "fi-bcm-common", new Object[0])),
    REPORTTYPE("ReportType", 7, ResManager.loadKDString("报表类型", "EASCslDimTypesEnum_6", "fi-bcm-common", new Object[0])),
    REPORTPERIOD("ReportPeriod", 8, ResManager.loadKDString("报表周期", "EASCslDimTypesEnum_7", "fi-bcm-common", new Object[0])),
    CUSTOMER("Customer", 11, ResManager.loadKDString("客户", "EASCslDimTypesEnum_8", "fi-bcm-common", new Object[0])),
    SUPPLIER("Supplier", 12, ResManager.loadKDString("供应商", "EASCslDimTypesEnum_9", "fi-bcm-common", new Object[0]));

    private String number;
    private int value;

    private EASCslDimTypesEnum(String number, int value, String name) {
        this.number = number;
        this.value = value;
    }

    public String getNumber() {
        return this.number;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Text is resolved on every call rather than held in a field: the switch picks the private
     * getter whose resource key matches this constant, e.g. PERIOD has number "Period" and gets
     * key EASCslDimTypesEnum_2.
     */
    public String getName() {
        switch (this.number) {
            case "Entity":
                return getENTITY();
            case "Year":
                return getYEAR();
            case "Period":
                return getPERIOD();
            case "Currency":
                return getCURRENCY();
            case "RptItem":
                return getRPTITEM();
            case "DataElement":
                return getDATAELEMENT();
            case "ReportType":
                return getREPORTTYPE();
            case "ReportPeriod":
                return getREPORTPERIOD();
            case "Customer":
                return getCUSTOMER();
            case "Supplier":
                return getSUPPLIER();
        }
        // Each of the ten constants has a case above, so null comes back only for a constant whose
        // number is missing from the switch.
        return null;
    }


    /**
     * Linear scan over values() comparing the unboxed int; the null check comes first so that
     * intValue() is never called on null. Example: getEnum(11) returns CUSTOMER, while getEnum(9)
     * matches nothing and throws a RuntimeException naming this class and the value.
     */
    public static EASCslDimTypesEnum getEnum(Integer type) {
        if (type == null) {
            return null;
        }

        for (EASCslDimTypesEnum e : EASCslDimTypesEnum.values()) {
            if (e.getValue() == type.intValue()) {
                return e;
            }
        }

        throw new RuntimeException(EASCslDimTypesEnum.class.getName() + "error value:" + type);
    }

    /**
     * Matching uses String.equals, so it is case-sensitive: "RptItem" finds RPTITEM but "rptitem"
     * throws, and null returns null. A bare null literal passed to getEnum does not compile,
     * because both overloads accept it.
     */
    public static EASCslDimTypesEnum getEnum(String number) {
        if (number == null) {
            return null;
        }

        for (EASCslDimTypesEnum e : EASCslDimTypesEnum.values()) {
            if (e.getNumber().equals(number)) {
                return e;
            }
        }

        throw new RuntimeException(EASCslDimTypesEnum.class.getName() + "error value:" + number);
    }

    /**
     * The key and default text repeat those given for ENTITY in the constant list; getName reaches
     * this getter through the "Entity" case.
     */
    private static String getENTITY() {
        return ResManager.loadKDString("组织", "EASCslDimTypesEnum_0", "fi-bcm-common", new Object[0]);
    }

    private static String getYEAR() {
        return ResManager.loadKDString("年度", "EASCslDimTypesEnum_1", "fi-bcm-common", new Object[0]);
    }

    private static String getPERIOD() {
       return ResManager.loadKDString("期间", "EASCslDimTypesEnum_2", "fi-bcm-common", new Object[0]);
    }

    private static String getCURRENCY() {
        return ResManager.loadKDString("币别", "EASCslDimTypesEnum_3", "fi-bcm-common", new Object[0]);
    }

    private static String getRPTITEM() {
        return ResManager.loadKDString("报表项目", "EASCslDimTypesEnum_4", "fi-bcm-common", new Object[0]);
    }

    private static String getDATAELEMENT() {
        return ResManager.loadKDString("取数类型", "EASCslDimTypesEnum_5", "fi-bcm-common", new Object[0]);
    }

    private static String getREPORTTYPE() {
        return ResManager.loadKDString("报表类型", "EASCslDimTypesEnum_6", "fi-bcm-common", new Object[0]);
    }

    private static String getREPORTPERIOD() {
        return ResManager.loadKDString("报表周期", "EASCslDimTypesEnum_7", "fi-bcm-common", new Object[0]);
    }

    private static String getCUSTOMER() {
        return ResManager.loadKDString("客户", "EASCslDimTypesEnum_8", "fi-bcm-common", new Object[0]);
    }

    private static String getSUPPLIER() {
        return ResManager.loadKDString("供应商", "EASCslDimTypesEnum_9", "fi-bcm-common", new Object[0]);
    }

}
