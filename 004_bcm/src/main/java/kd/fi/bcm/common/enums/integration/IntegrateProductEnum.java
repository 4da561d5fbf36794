/*
 * Lists sixteen integration source products, each with a string number used for lookup, a bridge
 * for display text and an int index. getEnumByNumber turns a stored number back into a constant,
 * after which getName and getIndex supply the label and the position.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 集成产品枚举
 */
public enum IntegrateProductEnum {

    /**
     * 金蝶星瀚报表
     */
    NGProduct("NG", new MultiLangEnumBridge("金蝶星瀚报表", "IntegrateProductEnum_0", "fi-bcm-common"),  1),
    /**
     * 金蝶星瀚核算
     */
    NGACCProduct("NGACC", new MultiLangEnumBridge("金蝶星瀚核算", "IntegrateProductEnum_1", "fi-bcm-common"),  2),

    /**
     * 金蝶EAS核算
     */
    EASACCProduct("EASACC", new MultiLangEnumBridge("金蝶EAS核算", "IntegrateProductEnum_2", "fi-bcm-common"), 3),

    /**
     * 金蝶EAS报表
     */
    EASREPProduct("EASREP", new MultiLangEnumBridge("金蝶EAS报表", "IntegrateProductEnum_3", "fi-bcm-common"), 4),

    /**
     * 数据表
     */
    MIDLIBProduct("MIDLIB", new MultiLangEnumBridge("数据表", "IntegrateProductEnum_4", "fi-bcm-common"), 5),

    /**
     * 久其单机版
     */
    JQProduct("JQ", new MultiLangEnumBridge("久其单机版", "IntegrateProductEnum_5", "fi-bcm-common"), 6),

    /**
     * EXCEL文件
     */
    EXCELIMPORTProduct("EXCEL", new MultiLangEnumBridge("EXCEL文件", "IntegrateProductEnum_7", "fi-bcm-common"), 7),

    /**
     * 金蝶星瀚全面预算
     */
    NGBGMODELProduct("NGBGMODEL", new MultiLangEnumBridge("金蝶星瀚全面预算", "IntegrateProductEnum_8", "fi-bcm-common"), 8),

    /**
     * 金蝶星瀚合并报表
     */
    NGCMMODELProduct("NGCMMODEL", new MultiLangEnumBridge("金蝶星瀚合并报表", "IntegrateProductEnum_9", "fi-bcm-common"), 9),

    /**
     * 金蝶星瀚财务报表
     */
    NGFRMODELProduct("NGFRMODEL", new MultiLangEnumBridge("金蝶星瀚财务报表", "IntegrateProductEnum_10", "fi-bcm-common"), 10),

    /**
     * 久其网络版
     */
    JQONLINEProduct("JQONLINE", new MultiLangEnumBridge("久其网络版", "IntegrateProductEnum_11", "fi-bcm-common"), 11),

    /**
     * 拓展数据表
     */
    XExtendProduct("XEXTEND", new MultiLangEnumBridge("拓展数据表", "IntegrateProductEnum_12", "fi-bcm-common"), 12),

    /**
     * 集成优化
     */
    DIProduct("DI", new MultiLangEnumBridge("集成优化", "IntegrateProductEnum_13", "fi-bcm-common"), 13),

    /**
     * 集成优化中间表
     */
    DIMIDProduct("DI_MID", new MultiLangEnumBridge("集成优化中间表", "IntegrateProductEnum_14", "fi-bcm-common"), 14),

    /**
     * 集成优化拓展中间表
     */
    DIMIDEXProduct("DI_MID_EX", new MultiLangEnumBridge("集成优化拓展中间表", "IntegrateProductEnum_15", "fi-bcm-common"), 15),

    /**
      * 集成源优化拓展
     */
    DIISCEXProduct("DI_ISC_EX", new MultiLangEnumBridge("集成源优化拓展", "IntegrateProductEnum_16", "fi-bcm-common"), 16);


    /**
     * Lookup key. Some numbers contain underscores, such as DI_MID and DI_ISC_EX, and must be
     * passed exactly.
     */
    private String number;
    private MultiLangEnumBridge name;
    /**
     * Runs from 1 to 16 in declaration order, so for every constant it equals ordinal() + 1;
     * reordering the constants changes ordinal() but not this value.
     */
    private int index;

    private IntegrateProductEnum(String number, MultiLangEnumBridge name, int index) {
        this.number = number;
        this.name = name;
        this.index = index;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The field called name holds the bridge, and the text is loaded from it on each call.
     */
    public String getName() {
        return name.loadKDString();
    }

    public int getIndex() {
        return index;
    }

    /**
     * Case-sensitive scan over all constants. A null or unknown number returns null rather than
     * throwing, because equals on a stored number is false in both cases; e.g. "DI_MID" gives
     * DIMIDProduct and "di_mid" gives null.
     */
    public static IntegrateProductEnum getEnumByNumber(String number) {
        for (IntegrateProductEnum dt : IntegrateProductEnum.values()) {
            if (dt.getNumber().equals(number)) {
                return dt;
            }
        }
        return null;
    }
}
