/*
 * Maps account data type codes 0 to 6 to constants carrying display text, and turns a stored
 * integer code back into its constant.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 科目数据类型
 */
public enum AccountDataTypeEnum {
    /**
     * Each name comes from a private loader called as a constructor argument, so the resource text
     * is read once when the enum class initializes, and getName returns that same string from then
     * on.
     */
    DEFAULT(getDEFAULT(), 0), CURRENCY(getCURRENCY(), 1), NOCURRENCY(getNOCURRENCY(), 2), TEXT(getTEXT(), 3), DATE(getDATE(), 4), RATIO(getRATIO(), 5), ENUM(getENUM(), 6);


    private String name;

    private int index;

    AccountDataTypeEnum(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /**
     * Scans values() in order; for example, index 5 returns RATIO, while any code outside 0 to 6
     * ends in a KDBizException carrying the bad code rather than returning null.
     */
    public static AccountDataTypeEnum getAccountDataTypeEnumByIndex(int index) {
        for (AccountDataTypeEnum accountDataTypeEnum : AccountDataTypeEnum.values()) {
            if (accountDataTypeEnum.index == index) {
                return accountDataTypeEnum;
            }
        }
        throw new KDBizException("error account data type : " + index);
    }


    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    private static String getDEFAULT() {
        return ResManager.loadKDString("默认", "AccountDataTypeEnum_0", "fi-bcm-common", new Object[0]);
    }

    private static String getCURRENCY() {
        return ResManager.loadKDString("货币", "AccountDataTypeEnum_1", "fi-bcm-common", new Object[0]);
    }

    private static String getNOCURRENCY() {
        return ResManager.loadKDString("数值", "AccountDataTypeEnum_2", "fi-bcm-common", new Object[0]);
    }

    private static String getTEXT() {
        return ResManager.loadKDString("文本", "AccountDataTypeEnum_3", "fi-bcm-common", new Object[0]);
    }

    private static String getDATE() {
        return ResManager.loadKDString("日期", "AccountDataTypeEnum_4", "fi-bcm-common", new Object[0]);
    }

    private static String getRATIO() {
        return ResManager.loadKDString("比例", "AccountDataTypeEnum_5", "fi-bcm-common", new Object[0]);
    }

    private static String getENUM() {
        return ResManager.loadKDString("枚举", "AccountDataTypeEnum_6", "fi-bcm-common", new Object[0]);
    }
}
