/*
 * Lists the data integration operations, each with a number equal to its constant name, a
 * localizable label and an int index. There is no lookup from index or number back to a constant.
 */
package kd.fi.bcm.common.enums.integration.di;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum DIOperationEnum {

    /**
     * 执行采集
     */
    OpExecuteAll("OpExecuteAll",new MultiLangEnumBridge("\u6267\u884c\u91c7\u96c6","DIOperationEnum_1","fi-bcm-common"),0),

    /**
     *导入
     */
    OpImport("OpImport",new MultiLangEnumBridge("\u5bfc\u5165","DIOperationEnum_2","fi-bcm-common"),1),

    /**
     * 转换
     */
    OpConvert("OpConvert",new MultiLangEnumBridge("\u8f6c\u6362","DIOperationEnum_3","fi-bcm-common"),2),

    /**
     * 导出
     */
    OpExport("OpExport",new MultiLangEnumBridge("\u5bfc\u51fa","DIOperationEnum_4","fi-bcm-common"),3);

    DIOperationEnum(String number, MultiLangEnumBridge name, int index){
        this.number = number;
        this.name = name;
        this.index = index;
    }

    private String number;
    private MultiLangEnumBridge name;
    /**
     * The index is an int from 0 for OpExecuteAll to 3 for OpExport, in declaration order, unlike
     * the string codes in the sibling enums.
     */
    private int index;

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public int getIndex() {
        return index;
    }

}
