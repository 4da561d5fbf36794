/*
 * Offers two version filters, latest and all, with string codes "1" and "2". getIndex returns the
 * code, while getValue returns the localized label from the bridge, not a code.
 */
package kd.fi.bcm.common.enums;

public enum TemplateVersionStatusEnum {
//    @formatter:off
    NEW(new MultiLangEnumBridge("最新版本", "TemplateVersionStatusEnum_0", "fi-bcm-common"), "1"),
    ALL(new MultiLangEnumBridge("所有版本", "TemplateVersionStatusEnum_1", "fi-bcm-common"), "2");
//    @formatter:on

    private String value;
    private String index;
    private MultiLangEnumBridge bridge;

    TemplateVersionStatusEnum(MultiLangEnumBridge bridge,String index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getValue() {
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }
}
