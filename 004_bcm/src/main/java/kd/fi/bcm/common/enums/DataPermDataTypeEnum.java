/*
 * Three kinds of objects that permissions apply to, numbered 1 to 3, each with a localized label.
 */
package kd.fi.bcm.common.enums;

public enum DataPermDataTypeEnum {

    DIMENSION(1, new MultiLangEnumBridge("维度", "DataPermDataTypeEnum_0", "fi-bcm-common")),   // 控制维度操作(新增、修改、删除)权限
    MEMBER(2, new MultiLangEnumBridge("成员", "DataPermDataTypeEnum_1", "fi-bcm-common")),     // 控制维度成员操作(查看、编辑)权限
    REPORT(3, new MultiLangEnumBridge("报表", "DataPermDataTypeEnum_2", "fi-bcm-common"));     // 控制报表的查看权限

    /**
     * DataPermTypeEnum compares its raw switch cases and its dataType arguments against these
     * numbers, so 1, 2 and 3 must stay in step with it.
     */
    public final int dataTypeNum;
    private MultiLangEnumBridge bridge;

    DataPermDataTypeEnum(int dataTypeNum, MultiLangEnumBridge bridge) {
        this.dataTypeNum = dataTypeNum;
        this.bridge = bridge;
    }
}
