/*
 * Lists the sources an elimination entry can have, each with an integer code, a string key and a
 * localized name. It adds helpers that return fixed groups of those codes. getEnum resolves a
 * stored integer. getLinkList and its string variants give the linkage codes, and getEntrySources
 * gives the remaining codes as strings.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

public enum EntrySourceEnum {

    CHECKAUTOCREATE(1,"checkautocreate", new MultiLangEnumBridge("对账自动生成","EntrySourceEnum_1", "fi-bcm-common")),
    CHECKLINKAGECREATE(2,"checklinkagecreate", new MultiLangEnumBridge("对账联动生成","EntrySourceEnum_2", "fi-bcm-common")),
    MANUALCREATE(3,"manualcreate",new MultiLangEnumBridge("手工生成","EntrySourceEnum_3", "fi-bcm-common")),
    MANUALLINKAGECREATE(4,"manuallinkagecreate", new MultiLangEnumBridge("手工联动生成","EntrySourceEnum_4", "fi-bcm-common")),
    INVAUTOCREATE(5,"invautocreate", new MultiLangEnumBridge("权益自动生成","EntrySourceEnum_5", "fi-bcm-common")),
    INVLINKAGECREATE(6,"invlinkagecreate", new MultiLangEnumBridge("权益联动生成","EntrySourceEnum_6", "fi-bcm-common")),
    IMPORTCREATE(7,"importcreate", new MultiLangEnumBridge("导入生成","EntrySourceEnum_7", "fi-bcm-common")),
    RULECREATE(8,"rulecreate", new MultiLangEnumBridge("业务规则生成","EntrySourceEnum_8", "fi-bcm-common")),
    AUTOLINKCREATE(9,"autolinkcreate", new MultiLangEnumBridge("自动联动生成","EntrySourceEnum_9", "fi-bcm-common")),
    INVSHEETCREATE(0,"autolinkcreate", new MultiLangEnumBridge("权益底稿生成","EntrySourceEnum_10", "fi-bcm-common")),
    AUTOCREATE(10,"autocreate",new MultiLangEnumBridge("自动生成","EntrySourceEnum_10", "fi-bcm-common"));

    private EntrySourceEnum(int value,String number,MultiLangEnumBridge bridge){
        this.value = value;
        this.number = number;
        this.bridge = bridge;
    }

    private int value;

    private String number;

    private String name;

    private MultiLangEnumBridge bridge;

    /**
     * Compile-time int copies of the codes. The group helpers below build their lists from these,
     * so a changed code must be updated both here and in the constructor arguments.
     */
    public static final int CHECKAUTO_VAL= 1;
    public static final int CHECKLINKAGE_VAL= 2;
    public static final int MANUAL_VAL= 3;
    public static final int MANUALLINKAGE_VAL= 4;
    public static final int INVAUTO_VAL= 5;
    public static final int INVLINKAGE_VAL= 6;
    public static final int IMPORT_VAL= 7;
    public static final int RULE_VAL= 8;
    public static final int AUTOLINKAGE_VAL= 9;
    public static final int INVSHEETCREATE_VAL= 0;
    public static final int AUTOCREATE_VAL= 10;

    public int getValue() { return this.value; }

    public String getNumber(){

        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * The first constant whose code equals the argument wins. Any code outside 0 to 10 throws a
     * RuntimeException.
     */
    public static EntrySourceEnum getEnum(int value) {
        EntrySourceEnum[] values = values();
        for (EntrySourceEnum singleValue:values) {
            if (singleValue.getValue() == value) return singleValue;
        }
        throw new RuntimeException(EntrySourceEnum.class.getName() + "error value:" + value);
    }

    /**
     * Returns linkage codes 2, 4, 6 and 9 as boxed Integers in a fixed-size list from
     * Arrays.asList, so add or remove on the result throws UnsupportedOperationException.
     */
    public static List<Integer> getLinkList(){
        return Arrays.asList(CHECKLINKAGE_VAL, MANUALLINKAGE_VAL, INVLINKAGE_VAL, AUTOLINKAGE_VAL);
    }

    /**
     * Builds a new array on each call holding "1", "3", "5", "7", "8", "0" and "10", which is
     * every code that is not in getLinkList.
     */
    public static String[] getEntrySources(){
        return new String[]{String.valueOf(CHECKAUTO_VAL), String.valueOf(MANUAL_VAL), String.valueOf(INVAUTO_VAL), String.valueOf(IMPORT_VAL), String.valueOf(RULE_VAL), String.valueOf(INVSHEETCREATE_VAL), String .valueOf(AUTOCREATE_VAL)};
    }

    /**
     * Gives the same four linkage codes as getLinkList, as strings: "2", "4", "6" and "9".
     */
    public static List<String> getLinkListToString(){
        return Arrays.asList(String.valueOf(CHECKLINKAGE_VAL), String.valueOf(MANUALLINKAGE_VAL),
                String.valueOf(INVLINKAGE_VAL), String.valueOf(AUTOLINKAGE_VAL));
    }

    /**
     * Leaves out AUTOLINKAGE_VAL (9), so the list holds only "2", "4" and "6".
     */
    public static List<String> getLinkListToStringNotRule(){
        return Arrays.asList(String.valueOf(CHECKLINKAGE_VAL), String.valueOf(MANUALLINKAGE_VAL),
                String.valueOf(INVLINKAGE_VAL));
    }

}
