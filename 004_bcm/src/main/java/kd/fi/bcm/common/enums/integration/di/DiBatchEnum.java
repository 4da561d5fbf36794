/*
 * Lists the batch states START, SUCCESS and FAIL under string codes "1" to "3", each with a
 * localizable label.
 */
package kd.fi.bcm.common.enums.integration.di;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum DiBatchEnum {
    /**
     * 开始
     */
    START("1",new MultiLangEnumBridge("\u5f00\u59cb","DiBatchEnum_0","fi-bcm-common")),

    /**
     * 成功
     */
    SUCCESS("2", new MultiLangEnumBridge("\u6210\u529f","BizRuleConstant_10" ,"fi-bcm-common")),

    /**
     * 失败
     */
    FAIL("3", new MultiLangEnumBridge("\u5931\u8d25","BizRuleConstant_11","fi-bcm-common"));


    DiBatchEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    private String code;
    private MultiLangEnumBridge name;


    public String getCode() {
        return code;
    }

    /**
     * Returns the bridge itself, not its text, so callers must call loadKDString to show the
     * label.
     */
    public MultiLangEnumBridge getName() {
        return name;
    }
}
