/*
 * Maps OLAP result descriptions to string indexes "1" to "3", each with a localizable message.
 * getNameByIndex turns a stored index back into readable text.
 */
package kd.fi.bcm.common.enums.integration.di;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum DIOlapDescEnum {

    /**
     * 唯一性校验重复
     */
    EXTEND_UNIQUE("1",new MultiLangEnumBridge("\u552f\u4e00\u6027\u6821\u9a8c\u91cd\u590d","DIOlapDescEnum_1","fi-bcm-common")),

    /**
     * 其他
     */
    OTHER("2", new MultiLangEnumBridge("\u5176\u4ed6","DIOlapDescEnum_2","fi-bcm-common")),

    /**
     * 自动折算币别不能保存
     */
    CONVERT_ERROR("3", new MultiLangEnumBridge("\u81ea\u52a8\u6298\u7b97\u5e01\u522b\u4e0d\u80fd\u4fdd\u5b58","DIOlapDescEnum_3","fi-bcm-common"));

    DIOlapDescEnum(String index,MultiLangEnumBridge msg){
        this.index = index;
        this.msg = msg;
    }

    private String index;
    private MultiLangEnumBridge msg;

    public String getIndex() {
        return index;
    }

    public String getMsg() {
        return msg.loadKDString();
    }

    /**
     * Scans the constants in declaration order and calls equals on each constant's index, so a
     * null argument matches nothing. For example, "3" returns the CONVERT_ERROR message, while "4"
     * or null falls through to an empty string rather than null.
     */
    public static String getNameByIndex(String indexStr){
        for (DIOlapDescEnum desc : DIOlapDescEnum.values()) {
            if (desc.getIndex().equals(indexStr)){
                return desc.getMsg();
            }
        }
        return "";
    }
}
