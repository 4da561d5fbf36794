/*
 * Lists the source types of working-paper entries, each with an integer code 1 to 8, a lowercase
 * key and a localized name. getEnum turns a stored integer back into a constant. getValue and
 * getNumber give the code and the key, and getName calls the bridge's loadKDString each time to
 * get the display text. The *_VAL fields repeat the integer codes as compile-time constants.
 */
package kd.fi.bcm.common.enums;

/**
 * 工作底稿分录类型
 */
public enum  ElimEntryEnum {

    CHECKAUTOCREATE(1,"checkautocreate", new MultiLangEnumBridge("对账自动生成","ElimEntryEnum_0", "fi-bcm-common")),
    CHECKLINKAGECREATE(2,"checklinkagecreate", new MultiLangEnumBridge("对账联动生成","ElimEntryEnum_1", "fi-bcm-common")),
    MANUALCREATE(3,"manualcreate",new MultiLangEnumBridge("手工生成","ElimEntryEnum_2", "fi-bcm-common")),
    MANUALLINKAGECREATE(4,"manuallinkagecreate", new MultiLangEnumBridge("手工联动生成","ElimEntryEnum_3", "fi-bcm-common")),
    INVAUTOCREATE(5,"invautocreate", new MultiLangEnumBridge("权益自动生成","ElimEntryEnum_4", "fi-bcm-common")),
    INVLINKAGECREATE(6,"invlinkagecreate", new MultiLangEnumBridge("权益联动生成","ElimEntryEnum_5", "fi-bcm-common")),
    IMPORTCREATE(7,"importcreate", new MultiLangEnumBridge("导入生成","ElimEntryEnum_6", "fi-bcm-common")),
    RULECREATE(8,"rulecreate", new MultiLangEnumBridge("业务规则生成","ElimEntryEnum_7", "fi-bcm-common"));

    private ElimEntryEnum(int value,String number,MultiLangEnumBridge bridge){
        this.value = value;
        this.number = number;
        this.bridge = bridge;
    }

    private int value;

    private String number;

    private String name;

    private MultiLangEnumBridge bridge;

    /**
     * Plain int copies of the codes, so they can be used in case labels and other constant
     * expressions. Keep them in step with the constructor arguments above.
     */
    public static final int CHECKAUTO_VAL= 1;
    public static final int CHECKLINKAGE_VAL= 2;
    public static final int MANUAL_VAL= 3;
    public static final int MANUALLINKAGE_VAL= 4;
    public static final int INVAUTO_VAL= 5;
    public static final int INVLINKAGE_VAL= 6;
    public static final int IMPORT_VAL= 7;
    public static final int RULE_VAL= 8;

    public int getValue() {
        return this.value;
    }

    public String getNumber(){

        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Scans the constants in declaration order and returns the first whose code matches. A code
     * with no match, such as 0 or 9, throws a RuntimeException instead of returning null.
     */
    public static ElimEntryEnum getEnum(int value) {
        ElimEntryEnum[] values = values();
        for (ElimEntryEnum singleValue:values) {
            if (singleValue.getValue() == value)
                return singleValue;
        }
        throw new RuntimeException(ElimEntryEnum.class.getName() + "error value:" + value);
    }
}
