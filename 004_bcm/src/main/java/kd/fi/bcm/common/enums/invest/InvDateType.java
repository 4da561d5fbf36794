/*
 * Describes the date ranges an investment setting can use, each constant pairing a code string "1"
 * to "8" with a multilingual label. Three static lookups convert between the stored code and the
 * constant name, and they differ only in what they return when nothing matches.
 */
package kd.fi.bcm.common.enums.invest;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum InvDateType {

    PeriodBegin("1", new MultiLangEnumBridge("当期期初", "InvDateType_0", "fi-bcm-common")),
    PeriodEnd("2", new MultiLangEnumBridge("当期期末", "InvDateType_1", "fi-bcm-common")),
    BeginYear("3", new MultiLangEnumBridge("当年年初", "InvDateType_2", "fi-bcm-common")),
    SignedDate("4", new MultiLangEnumBridge("指定日期", "InvDateType_3", "fi-bcm-common")),
    None("5", new MultiLangEnumBridge("不限", "InvDateType_4", "fi-bcm-common")),
    CurPeriod("6", new MultiLangEnumBridge("本期", "InvDateType_5", "fi-bcm-common")),
    CurYear("7", new MultiLangEnumBridge("本年", "InvDateType_6", "fi-bcm-common")),
    Total("8", new MultiLangEnumBridge("累计", "InvDateType_7", "fi-bcm-common"));

    private String type;
    private MultiLangEnumBridge desc;

    InvDateType(String type, MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    /**
     * Returns the constant name for a code, e.g. "3" gives "BeginYear"; Objects.equals lets a null
     * code match nothing, and an unknown code yields an empty string.
     */
    public static String getNumberByType(String type) {
        Optional<InvDateType> matched = Arrays.stream(InvDateType.values()).filter(s -> Objects.equals(type, s.getType())).findFirst();
        if (matched.isPresent()){
            return matched.get().name();
        }
        return "";
    }

    /**
     * Reverse of getNumberByType: "PeriodEnd" gives "2", while a differently cased name such as
     * "periodend" does not match and yields an empty string.
     */
    public static String getTypeByName(String name) {
        Optional<InvDateType> matched = Arrays.stream(InvDateType.values()).filter(s -> Objects.equals(name, s.name())).findFirst();
        if (matched.isPresent()){
            return matched.get().getType();
        }
        return "";
    }

    /**
     * Same match as getNumberByType, but an unmatched code comes back unchanged, so "99" gives
     * "99" and null gives null.
     */
    public static String getNameByType(String type) {
        Optional<InvDateType> matched = Arrays.stream(InvDateType.values()).filter(s -> Objects.equals(type, s.getType())).findFirst();
        if (matched.isPresent()){
            return matched.get().name();
        }
        return type;
    }
}
