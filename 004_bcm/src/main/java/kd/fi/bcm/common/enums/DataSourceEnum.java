/*
 * Where a piece of data was entered, each source holding a string index and its parsed int code
 * (1, 3, 4, 5; there is no 2). Lookups compare parsed ints, so "03" matches "3".
 */
package kd.fi.bcm.common.enums;

import kd.bos.exception.KDBizException;

/**
 * @Description 数据源枚举
 **/
public enum DataSourceEnum {

    REPORTENTRY(new MultiLangEnumBridge("报表录入", "DataSourceEnum_0", "fi-bcm-common"),"1"), // 报表录入
    ENTRYADJUSTMENT(new MultiLangEnumBridge("分录调整", "DataSourceEnum_1", "fi-bcm-common"), "3"), // 分录调整
    TABLEADJUSTMENT( new MultiLangEnumBridge("表式调整", "DataSourceEnum_2", "fi-bcm-common"), "4"), // 表式调整
    AUTOMATICCALCULATION( new MultiLangEnumBridge("自动计算", "DataSourceEnum_3", "fi-bcm-common"), "5"); // 自动计算

    public final String index;
    private int code;
    private MultiLangEnumBridge bridge;


    DataSourceEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
        // Parsed once at construction; every index above is a plain integer, so this cannot fail
        // for the current constants.
        this.code = Integer.parseInt(index);
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public final String getOIndex() {
        return index;
    }

    public int getCode() {
        return code;
    }

    /**
     * Lenient lookup: text that is not a number or matches no code returns REPORTENTRY. "2" and "
     * 3" both give REPORTENTRY, because Integer.parseInt does not trim spaces.
     */
    public static DataSourceEnum getDataSourceEnumByIndex(String index) {
        int lookupCode;
        try {
            lookupCode = Integer.parseInt(index);
        } catch (Exception ex) {
            return REPORTENTRY;
        }
        for (DataSourceEnum dt : values()) {
            if (dt.getCode() == lookupCode) {
                return dt;
            }
        }
        return REPORTENTRY;
    }

    /**
     * Strict counterpart: non-numeric text throws NumberFormatException from parseInt, and a
     * number with no constant, such as "2", throws KDBizException.
     */
    public static DataSourceEnum valueOfBy(String index) {
        int lookupCode = Integer.parseInt(index);
        for (DataSourceEnum dt : DataSourceEnum.values()) {
            if (dt.getCode() == lookupCode) {
                return dt;
            }
        }
        throw new KDBizException(String.format("not fount dataType %s", index));
    }
}
