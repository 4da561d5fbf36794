/*
 * Enumerates nine holder types numbered "0" to "8", each with a localizable label. The only public
 * lookup is getNameByNumber, which delegates to the private getEnumByNumber and maps a miss to
 * null.
 */
package kd.fi.bcm.common.enums.invest;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum HolderTypeEnum {
    //确定等效持股比例
    equivalentAdd(new MultiLangEnumBridge("\u786e\u5b9a\u7b49\u6548\u6301\u80a1\u6bd4\u4f8b\uff08\u52a0\u6cd5\uff09", "HolderTypeEnum_0", "fi-bcm-common"), "0"),
    //少数股东持股比例
    littleAdd(new MultiLangEnumBridge("\u5c11\u6570\u80a1\u4e1c\u6301\u80a1\u6bd4\u4f8b\uff08\u52a0\u6cd5\uff09", "HolderTypeEnum_1", "fi-bcm-common"), "1"),

    //直接持股比例
    direct(new MultiLangEnumBridge("\u76f4\u63a5\u6301\u80a1\u6bd4\u4f8b", "HolderTypeEnum_2", "fi-bcm-common"), "2"),

    //确定等效持股比例
    equivalentMulti(new MultiLangEnumBridge("\u786e\u5b9a\u7b49\u6548\u6301\u80a1\u6bd4\u4f8b\uff08\u4e58\u6cd5\uff09", "HolderTypeEnum_3", "fi-bcm-common"), "3"),

    //少数股东持股比例
    littleMulti(new MultiLangEnumBridge("\u5c11\u6570\u80a1\u4e1c\u6301\u80a1\u6bd4\u4f8b\uff08\u4e58\u6cd5\uff09", "HolderTypeEnum_4", "fi-bcm-common"), "4"),

    //少数股东持股比例
    little(new MultiLangEnumBridge("\u5c11\u6570\u80a1\u4e1c\u6301\u80a1\u6bd4\u4f8b", "HolderTypeEnum_5", "fi-bcm-common"), "5"),

    //确定期末股比
    PeriodEndScale(new MultiLangEnumBridge("\u786e\u5b9a\u671f\u672b\u80a1\u6bd4", "HolderTypeEnum_6", "fi-bcm-common"), "6"),

    // 确定变动股比
    ChangeScale(new MultiLangEnumBridge("\u786e\u5b9a\u53d8\u52a8\u80a1\u6bd4", "HolderTypeEnum_7", "fi-bcm-common"), "7"),

    // 确定期初股比
    PeriodBeginScale(new MultiLangEnumBridge("\u786e\u5b9a\u671f\u521d\u80a1\u6bd4", "HolderTypeEnum_8", "fi-bcm-common"), "8");

    HolderTypeEnum(MultiLangEnumBridge bridge, String number) {
        this.name = bridge;
        this.number = number;
    }

    /**
     * These fields are package-private, so other classes in this package can read them directly
     * without the getters.
     */
    MultiLangEnumBridge name;
    String number;

    public String getNumber() {
        return this.number;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    /**
     * Returns null, not an empty string, for an unknown number. For example, "6" gives the
     * PeriodEndScale label and "9" gives null.
     */
    public static String getNameByNumber(String number) {
        HolderTypeEnum e = getEnumByNumber(number);
        return (e == null) ? null : e.getName();
    }

    /**
     * Objects.equals means a null number does not throw and simply matches nothing. findFirst
     * takes the first match in declaration order.
     */
    private static HolderTypeEnum getEnumByNumber(String number) {
        Optional<HolderTypeEnum> first = Stream.of(values()).filter(e -> Objects.equals(number, e.getNumber())).findFirst();
        return first.orElse(null);
    }
}
