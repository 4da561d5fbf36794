/*
 * Enumerates what an investment fetch reads: begin, change and end share ratios, their confirmed
 * counterparts, and the investment amount, each with a code string "1" to "7" and a multilingual
 * label. Static lookups translate between code, constant name and label, all by exact match.
 */
package kd.fi.bcm.common.enums.invest;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum InvFetchType {

    EndScale("1", new MultiLangEnumBridge("期末股比", "InvFetchType_0", "fi-bcm-common")),
    ChangeScale("2", new MultiLangEnumBridge("变动股比", "InvFetchType_1", "fi-bcm-common")),
    BeginScale("3", new MultiLangEnumBridge("期初股比", "InvFetchType_2", "fi-bcm-common")),
    InvestAmount("4", new MultiLangEnumBridge("投资金额", "InvFetchType_3", "fi-bcm-common")),

    ConfirmEndScale("5", new MultiLangEnumBridge("确定期末股比", "InvFetchType_4", "fi-bcm-common")),
    ConfirmChangeScale("6", new MultiLangEnumBridge("确定变动股比", "InvFetchType_5", "fi-bcm-common")),
    ConfirmBeginScale("7", new MultiLangEnumBridge("确定期初股比", "InvFetchType_6", "fi-bcm-common"));

    private String type;
    private MultiLangEnumBridge desc;

    InvFetchType(String type, MultiLangEnumBridge desc) {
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
     * Code to constant name, e.g. "5" gives "ConfirmEndScale"; no match, null included, gives an
     * empty string.
     */
    public static String getNumberByType(String type) {
        Optional<InvFetchType> matched = Arrays.stream(InvFetchType.values()).filter(s -> Objects.equals(type, s.getType())).findFirst();
        if (matched.isPresent()){
            return matched.get().name();
        }
        return "";
    }

    public static String getTypeByName(String name) {
        Optional<InvFetchType> matched = Arrays.stream(InvFetchType.values()).filter(s -> Objects.equals(name, s.name())).findFirst();
        if (matched.isPresent()){
            return matched.get().getType();
        }
        return "";
    }

    /**
     * Name to label: the label is loaded through the bridge of the matched constant, and an
     * unknown name gives an empty string, so callers cannot tell a missing name from an empty
     * label.
     */
    public static String getDescByName(String name) {
        Optional<InvFetchType> matched = Arrays.stream(InvFetchType.values()).filter(s -> Objects.equals(name, s.name())).findFirst();
        if (matched.isPresent()){
            return matched.get().getDesc();
        }
        return "";
    }
}
