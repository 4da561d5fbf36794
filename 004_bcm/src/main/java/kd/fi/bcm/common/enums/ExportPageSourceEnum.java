/*
 * Names the page an import or export was opened from, pairing an integer index 2 to 5 with a
 * display name. A private static helper calls ResManager to resolve each name while the constant
 * is built, and getName returns that stored string.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 导入导出的入口来源
 */
public enum ExportPageSourceEnum {
    /**
     * The helpers are static methods, so they can be called inside the constant arguments before
     * any instance exists.
     */
    DEFAULT(getReportList(),2), // 编制页面
    WORKPAPER(getWorkPaperList(),3),// 底稿页面
    RPA(getRPAList(),4), //方案页面
    INTR(getIntrList(),5); //内部交易页面

    private String name;
    private int index;

    ExportPageSourceEnum(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    private static String getWorkPaperList() {
        return ResManager.loadKDString("工作底稿页面", "ExportPageSourceEnum_0", "fi-bcm-common", new Object[0]);
    }

    private static String getReportList() {
        return ResManager.loadKDString("报表编制页面", "ExportPageSourceEnum_1", "fi-bcm-common", new Object[0]);
    }

    private static String getRPAList() {
        return ResManager.loadKDString("机器人方案页面", "ExportPageSourceEnum_2", "fi-bcm-common", new Object[0]);
    }

    private static String getIntrList() {
        return ResManager.loadKDString("内部交易页面", "ExportPageSourceEnum_3", "fi-bcm-common", new Object[0]);
    }


}
