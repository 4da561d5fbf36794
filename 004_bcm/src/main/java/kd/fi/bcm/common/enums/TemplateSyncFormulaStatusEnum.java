/*
 * Gives the four states of a template formula sync run, from not executed through ready and
 * running to executed, with char codes '0' to '3' in that order.
 */
package kd.fi.bcm.common.enums;

public enum TemplateSyncFormulaStatusEnum {
//    @formatter:off
	UNEXECUTED(new MultiLangEnumBridge("未执行", "TemplateSyncFormulaStatusEnum_0", "fi-bcm-common"), '0'),
	READYTOEXECUTE(new MultiLangEnumBridge("准备执行", "TemplateSyncFormulaStatusEnum_1", "fi-bcm-common"), '1'),
	INEXECUTION(new MultiLangEnumBridge("执行中", "TemplateSyncFormulaStatusEnum_2", "fi-bcm-common"), '2'),
	EXECUTED(new MultiLangEnumBridge("已执行", "TemplateSyncFormulaStatusEnum_3", "fi-bcm-common"), '3');
//    @formatter:on

    public char getIndex() {
        return index;
    }

    /**
     * Public and final, so callers may read it directly or through getIndex.
     */
    public final char index;

    private MultiLangEnumBridge bridge;

    TemplateSyncFormulaStatusEnum(MultiLangEnumBridge bridge, char index) {
        this.index = index;
        this.bridge = bridge;
    }
}
