/*
 * Defines the task tree node types, each pairing a display name with an integer code; six codes
 * run 0 to 5, with 9 for report units, 100 for organizations and -1 for the virtual parent. Each
 * name is loaded through ResManager by a private static helper called from the constant's
 * initializer. The name is therefore fetched once, when the enum class initializes, and getName
 * returns that stored text afterwards.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 任务类型枚举
 *
 */
public enum TaskTypeEnum {

    /**
     * 根节点(0);
     * 任务参数(1);
     * 任务说明(2);
     * 报表编制(3);
     * 标签(4);
     * 非财务信息任务(5);
     * <p>
     * 报表编制单元(9);
     * <p>
     * 组织(100);
     * <p>
     * 虚根(-1);
     */
    ROOT(getROOT(), 0),
    PARAM(getPARAM(), 1),
    EXPLAIN(getEXPLAIN(), 2),
    REPORT(getREPORT(), 3),
    LABEL(getLABEL(), 4),
    UNFITASK(getUNFITASK(), 5),
    REPORT_UNIT(getREPORT_UNIT(), 9),
    ORG_DISPLAY(getORG_DISPLAY(), 100),
    // 虚父级节点
    VIRTUAL(getVIRTUAL(), -1),
    ;
    private String name;

    private int value;

    TaskTypeEnum(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    /**
     * 根据值获取枚举，未找到时返回 null
     */
    public static TaskTypeEnum getTaskTypeByVal(int val) {
        // Scans values() in declaration order and returns the first constant whose code matches:
        // 100 gives ORG_DISPLAY and -1 gives VIRTUAL. A code with no constant, such as 6 or 8,
        // gives null, so callers must check.
        for (TaskTypeEnum t : TaskTypeEnum.values()) {
            if (t.getValue() == val)
                return t;
        }
        return null;
    }


    private static String getROOT() {
        return ResManager.loadKDString("根节点","TaskTypeEnum_0","fi-bcm-common", new Object[0]);
    }

    private static String getPARAM() {
        return ResManager.loadKDString("任务参数","TaskTypeEnum_1","fi-bcm-common", new Object[0]);
    }

    private static String getEXPLAIN() {
        return ResManager.loadKDString("任务说明","TaskTypeEnum_2","fi-bcm-common", new Object[0]);
    }

    private static String getREPORT() {
        return ResManager.loadKDString("报表编制","TaskTypeEnum_3","fi-bcm-common", new Object[0]);
    }

    private static String getLABEL() {
        return ResManager.loadKDString("标签","TaskTypeEnum_4","fi-bcm-common", new Object[0]);
    }

    private static String getUNFITASK() {
        return ResManager.loadKDString("非财务信息任务","TaskTypeEnum_5","fi-bcm-common", new Object[0]);
    }

    /**
     * Resource keys follow helper order, not codes: REPORT_UNIT, code 9, uses TaskTypeEnum_6.
     */
    private static String getREPORT_UNIT() {
        return ResManager.loadKDString("报表编制单元","TaskTypeEnum_6","fi-bcm-common", new Object[0]);
    }

    private static String getORG_DISPLAY() {
        return ResManager.loadKDString("组织","TaskTypeEnum_7","fi-bcm-common", new Object[0]);
    }

    private static String getVIRTUAL() {
        return ResManager.loadKDString("虚根","TaskTypeEnum_8","fi-bcm-common", new Object[0]);
    }

}
