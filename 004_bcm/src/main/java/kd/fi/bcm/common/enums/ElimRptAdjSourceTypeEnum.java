/*
 * Lists the source types of report adjustment entries, each with an integer code 0 to 9, a string
 * key and a localized name. getEnum resolves an integer read from storage. getValue, getNumber and
 * getName expose the parts of a constant, and getName loads the name through the bridge on each
 * call.
 */
package kd.fi.bcm.common.enums;

/**
 * @Descriotion 报表调整单分录来源类型 枚举类
 */
public enum ElimRptAdjSourceTypeEnum {
    //来源类型:0:手工,1:共享,2:延续,3:导入,4:联动,5:复制,6:自动,7:冲销,8:权益抵销底稿,9:普通分录底稿
    MANUAL(0,"manual", new MultiLangEnumBridge("手工","ElimRptAdjSourceTypeEnum_0", "fi-bcm-common")),
    SHARE(1,"share", new MultiLangEnumBridge("共享","ElimRptAdjSourceTypeEnum_1", "fi-bcm-common")),
    CONTINUE(2,"continue", new MultiLangEnumBridge("延续","ElimRptAdjSourceTypeEnum_2", "fi-bcm-common")),
    IMPORT(3,"import", new MultiLangEnumBridge("导入","ElimRptAdjSourceTypeEnum_3", "fi-bcm-common")),
    LINK(4,"link", new MultiLangEnumBridge("联动","ElimRptAdjSourceTypeEnum_4", "fi-bcm-common")),
    COPY(5,"copy", new MultiLangEnumBridge("复制","ElimRptAdjSourceTypeEnum_5", "fi-bcm-common")),
    AUTO(6,"auto", new MultiLangEnumBridge("自动","ElimRptAdjSourceTypeEnum_6", "fi-bcm-common")),
    CHARGE(7,"charge", new MultiLangEnumBridge("冲销","ElimRptAdjSourceTypeEnum_7", "fi-bcm-common")),
    SHEETINV(8,"sheetinv", new MultiLangEnumBridge("权益抵销底稿","ElimRptAdjSourceTypeEnum_8", "fi-bcm-common")),
	COMMON_PAPER(9,"charge", new MultiLangEnumBridge("普通分录底稿","ElimRptAdjSourceTypeEnum_9", "fi-bcm-common"));

    private ElimRptAdjSourceTypeEnum(int value, String number, MultiLangEnumBridge bridge){
        this.value = value;
        this.number = number;
        this.bridge = bridge;
    }

    /**
     * Each constant's integer code here is distinct, so the first match in getEnum is the only
     * match.
     */
    private int value;

    private String number;

    private String name;

    private MultiLangEnumBridge bridge;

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
     * Checks the constants in declaration order and returns the first whose integer matches.
     * getEnum(10) or a negative code throws a RuntimeException naming this class and the value.
     */
    public static ElimRptAdjSourceTypeEnum getEnum(int value) {
        ElimRptAdjSourceTypeEnum[] values = values();
        for (ElimRptAdjSourceTypeEnum singleValue:values) {
            if (singleValue.getValue() == value)
                return singleValue;
        }
        throw new RuntimeException(ElimRptAdjSourceTypeEnum.class.getName() + "error value:" + value);
    }
}
