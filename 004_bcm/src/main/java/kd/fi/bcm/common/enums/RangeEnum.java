/*
 * Defines member display ranges, each with a string number key, a label and an int value. Lookups
 * resolve a range by value, by number, by label or by either of the last two. buildScopeShowName
 * turns a member name plus a range value into display text. Labels are stored in name once, at
 * class load, and getName reloads them on each call, except for VALUE_20000.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 显示范围
 */
public enum RangeEnum {
    VALUE_10("self",getVALUE_10(), 10), //自己
    VALUE_20("children",getVALUE_20(), 20),  //直接下级_不含自己
    VALUE_30("ichildren",getVALUE_30(), 30), //直接下级_含自己
    VALUE_40("descendants",getVALUE_40(), 40), //所有下级_不含自己
    VALUE_50("idescendants",getVALUE_50(), 50), //所有下级_含自己
    VALUE_60("siblings",getVALUE_60(), 60), //所有平级_不含自己
    VALUE_70("isibling",getVALUE_70(), 70), //所有平级_含自己
    VALUE_90("base",getVALUE_90(), 90), //仅包含明细成员
    VALUE_110("nonbase",getVALUE_110(), 110),  //仅非明细成员
    VALUE_10000("",getVALUE_10000(), 10000), // 列表 固定值附10000
    /**
     * Shares VALUE_10000's list label and its empty number, so lookups by either resolve to
     * VALUE_10000, which is declared first.
     */
    VALUE_20000("",getVALUE_10000(), 20000), //列表选择，不需要number
    VALUE_300("300",getVALUE_300(), 300), //所有_非独立父级节点
    VALUE_310("310",getVALUE_310(), 310),// 仅自己—非独立父级节点
    ;

    private String number;
    private String name;
    /**
     * Values are exact codes, except that getRangeByVal treats 10000–19999 as VALUE_10000 and
     * 20000 or more as VALUE_20000.
     */
    private int value;

    RangeEnum(String number, String name, int value) {
        this.number = number;
        this.name = name;
        this.value = value;
    }

    /**
     * Exact-match lookup that returns null on a miss, unlike getRangeByVal, which groups large
     * values and throws otherwise.
     */
    public static RangeEnum getTempDistributeRangeByVal(int val) {
        for(RangeEnum r : values()) {
            if (r.getValue() == val) {
                return r;
            }
        }
        return null;
    }

    public static RangeEnum getRangeByVal(int val) {
        // The 20000 test must come first, since every value it catches would also pass the 10000
        // test. Example: 25000 gives VALUE_20000, 10005 gives VALUE_10000, and 15 throws.
        if(val >= VALUE_20000.getValue()){
            return VALUE_20000;
        }
        if(val >= VALUE_10000.getValue()){
            return VALUE_10000;
        }
        for(RangeEnum r : values()) {
            if (r.getValue() == val) {
                return r;
            }
        }
        throw new RuntimeException("RangeEnum error value:" + val);
    }
    
    public String getName() {
        // VALUE_20000 is the only constant missing from this switch, so it returns the list text
        // stored at class load rather than reloading it.
        switch (this.value){
            case 10:return getVALUE_10();
            case 20:return getVALUE_20();
            case 30:return getVALUE_30();
            case 40:return getVALUE_40();
            case 50:return getVALUE_50();
            case 60:return getVALUE_60();
            case 70:return getVALUE_70();
            case 90:return getVALUE_90();
            case 110:return getVALUE_110();
            case 300:return getVALUE_300();
            case 310:return getVALUE_310();
            case 10000:return getVALUE_10000();
            default:return name;
        }
    }

    public int getValue(){
        return this.value;
    }


    public static void buildScopeShowName(StringBuilder sb, String name, int val) {
        // 仅自己的名称等于成员自己的名称，不再重复显示
        if (getRangeByVal(val) == VALUE_10) {
            sb.append(name).append(',');
        } else if (val >= RangeEnum.VALUE_10000.getValue()) {
            sb.append(name).append(RangeEnum.VALUE_10000.getName()).append(',');
        } else {
            String isStr = ResManager.loadKDString("的", "RangeEnum_10", "fi-bcm-common");
            sb.append(name).append(isStr).append(getRangeByVal(val).getName()).append(',');
        }
    }


    private static String getVALUE_10() {
        // Each helper loads its resource text, passes it to a MultiLangEnumBridge and returns that
        // bridge's loadKDString result. The helpers run while the constants are built and again on
        // every getName call.
        return new MultiLangEnumBridge(ResManager.loadKDString("仅自己", "RangeEnum_0", "fi-bcm-common")).loadKDString();
    }

    private static String getVALUE_20() {
        return new MultiLangEnumBridge(ResManager.loadKDString("直接下级_不含自己", "RangeEnum_1", "fi-bcm-common")).loadKDString();
    }

    private static String  getVALUE_30() {
        return new MultiLangEnumBridge(ResManager.loadKDString("直接下级_含自己", "RangeEnum_2", "fi-bcm-common")).loadKDString();
    }

    private static String getVALUE_40() {
        return new MultiLangEnumBridge(ResManager.loadKDString("所有下级_不含自己", "RangeEnum_3", "fi-bcm-common")).loadKDString();
    }

    /**
     *getVALUE_50代表所有下级_含自己
     */
    private static String getVALUE_50() {
        return new MultiLangEnumBridge(ResManager.loadKDString("所有下级_含自己", "RangeEnum_4", "fi-bcm-common")).loadKDString();
    }

    private static String  getVALUE_60() {
        return new MultiLangEnumBridge(ResManager.loadKDString("所有平级_不含自己", "RangeEnum_5", "fi-bcm-common")).loadKDString();
    }

    private static String  getVALUE_70() {
        return new MultiLangEnumBridge(ResManager.loadKDString("所有平级_含自己", "RangeEnum_6", "fi-bcm-common")).loadKDString();
    }

    private static String  getVALUE_90() {
        return new MultiLangEnumBridge(ResManager.loadKDString("所有_仅明细成员", "RangeEnum_7", "fi-bcm-common")).loadKDString();
    }

    private static String  getVALUE_110() {
        return new MultiLangEnumBridge(ResManager.loadKDString("所有_仅非明细成员", "RangeEnum_8", "fi-bcm-common")).loadKDString();
    }

    private static String  getVALUE_10000() {
        return new MultiLangEnumBridge(ResManager.loadKDString("列表", "RangeEnum_9", "fi-bcm-common")).loadKDString();
    }

    private static String  getVALUE_300() {
        return new MultiLangEnumBridge(ResManager.loadKDString("所有_非独立父级节点", "RangeEnum_11", "fi-bcm-common")).loadKDString();
    }

    private static String  getVALUE_310() {
        return new MultiLangEnumBridge(ResManager.loadKDString("仅自己_非独立父级节点", "RangeEnum_12", "fi-bcm-common")).loadKDString();
    }

    /**
     * 根据显示名称获取范围
     * @param name 范围名称
     */
    public  static RangeEnum getRangeByName(String name) {
        for(RangeEnum r : values()) {
            // Compares current-language labels in declaration order and throws when nothing
            // matches, including for null.
            if (r.getName().equals(name)) {
                return r;
            }
        }
        throw new RuntimeException("RangeEnum error name:" + name);
    }

    public static RangeEnum getRangeByNumber(String number) {
        for(RangeEnum r : values()) {
            // An empty number returns VALUE_10000; an unknown or null number returns null.
            if (r.getNumber().equals(number)) {
                return r;
            }
        }
        return null;
    }

    /**
     *
     * @param numberOrName 范围编码或名称
     */
    public static RangeEnum getRangeByNumberOrName(String numberOrName) {
        for(RangeEnum r : values()) {
            // Example: "children" matches VALUE_20 by number and "300" matches VALUE_300; a string
            // matching neither throws.
            if (r.getName().equals(numberOrName) || r.getNumber().equals(numberOrName)) {
                return r;
            }
        }
        throw new RuntimeException("RangeEnum error number or name:" + numberOrName);
    }

    public String getNumber() {
        return number;
    }
}
