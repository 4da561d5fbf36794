/*
 * Two import modes, merge with code "1" and replace with code "2", each carrying a bridge for
 * display text.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum ISImpModeEnum {

    MERGEIMPORT("1", new MultiLangEnumBridge("合并模式", "ISImpModeEnum_3", "fi-bcm-common")),
    REPLACEIMPORT("2", new MultiLangEnumBridge("替换模式", "ISImpModeEnum_4", "fi-bcm-common"));
    private String code;
    private MultiLangEnumBridge bridge;

    private ISImpModeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * No null guard is needed: a null code never equals a stored code, so the scan finishes and
     * returns null, as it does for any code other than "1" or "2".
     */
    public static String getNameByCode(String code) {
        for (ISImpModeEnum impModeEnum : values()) {
            if (impModeEnum.getCode().equals(code)) {
                return impModeEnum.getBridge().loadKDString();
            }
        }
        return null;
    }
}
