/*
 * Lists where an elimination header comes from, keyed by a string code "0" to "3" with a localized
 * name. getEnum maps a stored code back to its constant, and getValue returns the code.
 */
package kd.fi.bcm.common.enums;

/**
 * @Descriotion 合并抵销单表头来源
 */
public enum ElimHeaderSourceEnum {

    //"0"：源,"1"：共享, "2"：源-联动分录,"3"：共享-联动分录
    SOURCE("0",new MultiLangEnumBridge("源","ElimHeaderSourceEnum_0", "fi-bcm-common")),
    SHARE("1",new MultiLangEnumBridge("共享","ElimHeaderSourceEnum_1", "fi-bcm-common")),
    SOURCE_LINKAGE("2",new MultiLangEnumBridge("源-联动分录","ElimHeaderSourceEnum_2", "fi-bcm-common")),
    SHARE_LINKAGE("3",new MultiLangEnumBridge("共享-联动分录","ElimHeaderSourceEnum_3", "fi-bcm-common"));


    private ElimHeaderSourceEnum(String value,MultiLangEnumBridge bridge){
        this.value = value;
        this.bridge = bridge;
    }

    private String value;

    private String name;

    private MultiLangEnumBridge bridge;

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Calls equals on each constant's code, so a null argument finds no match. Like any unknown
     * code such as "4", it ends in a RuntimeException.
     */
    public static ElimHeaderSourceEnum getEnum(String value) {
        ElimHeaderSourceEnum[] values = values();
        for (ElimHeaderSourceEnum singleValue:values) {
            if (singleValue.getValue().equals(value))
                return singleValue;
        }
        throw new RuntimeException(ElimHeaderSourceEnum.class.getName() + "error value:" + value);
    }
}
