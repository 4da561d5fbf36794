/*
 * Defines the four account uses (main table, note, offset table and other) with codes "1" to "4",
 * and converts between a constant and its stored code.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 科目用途
 *
 */
public enum AccountUseEnum {
    MAIN(new MultiLangEnumBridge("主表", "AccountUseEnum_0", "fi-bcm-common"), "1"),
    NOTE(new MultiLangEnumBridge("附注", "AccountUseEnum_1", "fi-bcm-common"), "2"),
    OFFSET(new MultiLangEnumBridge("抵消表", "AccountUseEnum_2", "fi-bcm-common"), "3"),
    OTHER(new MultiLangEnumBridge("其他", "AccountUseEnum_3", "fi-bcm-common"), "4");

    public final String index;
    private MultiLangEnumBridge bridge;

    AccountUseEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    /**
     * Text comes from the bridge on each call rather than being fixed when the enum loads.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getOIndex() {
        return index;
    }

    /**
     * Builds a new mutable list in declaration order on each call, so callers may change it
     * without affecting the enum.
     */
    public static List<AccountUseEnum> getAccountUseEnums() {
        List<AccountUseEnum> accountUseEnums = new ArrayList<>();
        accountUseEnums.add(MAIN);
        accountUseEnums.add(NOTE);
        accountUseEnums.add(OFFSET);
        accountUseEnums.add(OTHER);
        return accountUseEnums;
    }

    /**
     * A null index throws NullPointerException from the string switch; any code other than "1" to
     * "4" returns null.
     */
    public static AccountUseEnum getEnum(String index) {
        switch (index) {
            case "1":
                return MAIN;
            case "2":
                return NOTE;
            case "3":
                return OFFSET;
            case "4":
                return OTHER;
        }
        return null;
    }

}
