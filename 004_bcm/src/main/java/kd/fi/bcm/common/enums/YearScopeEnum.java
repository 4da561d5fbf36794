/*
 * Maps four fiscal-year scope choices to a name key, a numeric string code and a localized label,
 * with lookups by code or by key. Both lookups return null for null input and throw
 * RuntimeException for an unknown value.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum YearScopeEnum {

    ALLYEAR("AllYear", "1", getAllYear()),
    THISYEAR("ThisYear", "2", getThisYear()),
    BEFOREYEAR("BeforeYear", "3", getBeforeYear()),
    AFTERYEAR("AfterYear", "4", getAfterYear());

    private String number;
    private String value;
    private String name;

    YearScopeEnum(String number, String value, String name) {
        this.number = number;
        this.value = value;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getValue() {
        return value;
    }

    /**
     * Switches on the code, not the key. All four codes have cases, so each label is reloaded from
     * resources; the stored name is reached only by default.
     */
    public String getName() {
        switch (value){
            case "1":return getAllYear();
            case "2":return getThisYear();
            case "3":return getBeforeYear();
            case "4":return getAfterYear();
            default:return name;
        }
    }

    /**
     * type is a code from "1" to "4": for example, "3" returns BEFOREYEAR, while "5" throws with
     * the class name and the bad value in the message.
     */
    public static YearScopeEnum getEnumByType(String type) {
        if (type == null)
            return null;
        for (YearScopeEnum e : YearScopeEnum.values()) {
            if (e.getValue().equals(type)) {
                return e;
            }
        }
        throw new RuntimeException(YearScopeEnum.class.getName() + "error value:" + type);
    }

    /**
     * Case-sensitive match on the key: "ThisYear" returns THISYEAR, while "thisyear" throws.
     */
    public static YearScopeEnum getEnumByNumber(String number) {
        if (number == null)
            return null;
        for (YearScopeEnum e : YearScopeEnum.values()) {
            if (e.getNumber().equals(number)) {
                return e;
            }
        }
        throw new RuntimeException(YearScopeEnum.class.getName() + "error value:" + number);
    }
    private static String getAllYear(){
        return  ResManager.loadKDString("所有财年","YearScopeEnum_0","fi-bcm-common", new Object[0]);
    }
    private static String getThisYear(){
        return  ResManager.loadKDString("仅已选财年","YearScopeEnum_1","fi-bcm-common", new Object[0]);
    }
    private static String getBeforeYear(){
        return ResManager.loadKDString("已选及之前财年","YearScopeEnum_2","fi-bcm-common", new Object[0]);
    }
    private static String getAfterYear(){
        return ResManager.loadKDString("已选及之后财年","YearScopeEnum_3","fi-bcm-common", new Object[0]);
    }

}
