/*
 * Dispatch task types, each with a localized label held in a MultiLangEnumBridge and a string
 * code. Codes run from "0" to "10" but not in declaration order; for example, MERGE is "5" and
 * COPYINVEST is "0". getDispatchTypeEnum maps a stored code back to its constant.
 */
package kd.fi.bcm.common.enums;

/***
 * 调度事务类型
 *
 */
public enum DispatchTypeEnum {
    /**
     * 合并调度
     */
    MERGE(new MultiLangEnumBridge("智能合并", "DispatchTypeEnum_0", "fi-bcm-common"), "5"),
    /**
     * 规则计算
     */
    CALCULATE(new MultiLangEnumBridge("规则计算", "DispatchTypeEnum_1", "fi-bcm-common"), "4"),
    /**
     * 数据集成
     */
    INTEGRATION(new MultiLangEnumBridge("数据集成", "DispatchTypeEnum_2", "fi-bcm-common"), "2"),
    /**
     * 公式取数
     */
    FOMULAR(new MultiLangEnumBridge("公式取数", "DispatchTypeEnum_3", "fi-bcm-common"), "3"),
    /**
     * 期间管理
     */
    PERIODMANAGE(new MultiLangEnumBridge("期间管理", "DispatchTypeEnum_4", "fi-bcm-common"), "1"),
    /**
     * 报表批导
     */
    BATCHEXPORT(new MultiLangEnumBridge("报表批导", "DispatchTypeEnum_5", "fi-bcm-common"), "6"),

    /**
     * 基础资料
     */
    BASEDATA(new MultiLangEnumBridge("基础资料", "DispatchTypeEnum_6", "fi-bcm-common"), "7"),
    /**
     * 勾稽检查
     */
    MERGETASK(new MultiLangEnumBridge("勾稽检查", "DispatchTypeEnum_7", "fi-bcm-common"), "8"),
    /**
     * 合并流程
     */
    MERGEFLOW(new MultiLangEnumBridge("合并流程", "DispatchTypeEnum_8", "fi-bcm-common"), "9"),
    /**
     * 复制股权
     */
    COPYINVEST(new MultiLangEnumBridge("复制股权", "DispatchTypeEnum_9", "fi-bcm-common"), "0"),
    /**
     * 股权重算
     */
    SHAREHOLDINGCALC(new MultiLangEnumBridge("股权重算","DispatchTypeEnum_10","fi-bcm-common"),"10");
    DispatchTypeEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * name is a bridge, not a string; getName loads the label from it on each call.
     */
    private MultiLangEnumBridge name;
    private String value;

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Compares the whole code with equals, so "1" gives PERIODMANAGE and "10" gives
     * SHAREHOLDINGCALC. A null or unknown code returns null, unlike DispatchStrategyEnum's
     * fallback to NONE, so callers must check.
     */
    public static DispatchTypeEnum getDispatchTypeEnum(String value) {
        for (DispatchTypeEnum t : DispatchTypeEnum.values()) {
            if (t.value.equals(value)) {
                return t;
            }
        }
        return null;
    }

}
