/*
 * Classifies extended dimension groups by a string index "0" to "3" with a localized name.
 * getEnumByIndex maps a stored index back to its constant.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;

public enum ExtendDimGroupType {

    UNKNOWN(new MultiLangEnumBridge("未知类", "ExtendDimGroupType_0", "fi-bcm-common"), "0"),
    COMMON(new MultiLangEnumBridge("常规类", "ExtendDimGroupType_1", "fi-bcm-common"), "1"),
    TRANSACTION(new MultiLangEnumBridge("交易类", "ExtendDimGroupType_2", "fi-bcm-common"), "2"),
    EQUITY(new MultiLangEnumBridge("权益类", "ExtendDimGroupType_3", "fi-bcm-common"), "3");

    /**
     * 枚举显示名
     */
    private MultiLangEnumBridge bridge;

    private String index;

    ExtendDimGroupType(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Unknown indexes fall back to UNKNOWN, so "9" returns UNKNOWN. A null index throws
     * NullPointerException, because index.equals is called on it inside the filter.
     */
    public static ExtendDimGroupType getEnumByIndex(String index){
        return Arrays.stream(ExtendDimGroupType.values())
                .filter(extendDimGroupType -> index.equals(extendDimGroupType.getIndex()))
                .findFirst().orElse(UNKNOWN);
    }
}
