/*
 * Represents task completion, with index "1" for COMPLETE and "0" for UNDO; getTaskStatus parses a
 * stored index, and getName loads the localized label from the bridge.
 */
package kd.fi.bcm.common.enums;

import kd.bos.exception.KDBizException;

public enum TaskStatusEnum {

    COMPLETE(new MultiLangEnumBridge("完成", "TaskStatusEnum_0", "fi-bcm-common"),"1"),
    UNDO(new MultiLangEnumBridge("未完成", "TaskStatusEnum_1", "fi-bcm-common"),"0");

    public final String index;//标记
    private MultiLangEnumBridge bridge;

    TaskStatusEnum(MultiLangEnumBridge bridge,String index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getOIndex() {
        return index;
    }

    /**
     * The constant's index is the receiver of equals, so a null status does not throw
     * NullPointerException; it falls through to KDBizException, as does any value other than "0"
     * or "1".
     */
    public static TaskStatusEnum getTaskStatus(String status){
        for(TaskStatusEnum s : TaskStatusEnum.values()){
            if(s.getOIndex().equals(status)){
                return s;
            }
        }
        throw new KDBizException("task status error code: " + status);
    }
}
