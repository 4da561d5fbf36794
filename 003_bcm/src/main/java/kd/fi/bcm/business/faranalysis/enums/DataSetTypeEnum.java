/*
 * Maps the data-set value kinds (single value, multiple rows, multiple values) to the string codes
 * "1" to "3".
 */
package kd.fi.bcm.business.faranalysis.enums;

import kd.bos.exception.KDBizException;

/**
 * @description:数据集取值类型
 */
public enum DataSetTypeEnum {

    SINGLE_VALUED("1"),MULTIPLE_ROW("2"),MULTIPLE_VALUED("3");

    private String type;

    DataSetTypeEnum(String type){
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matches the code exactly and case-sensitively. A null or unknown code throws KDBizException,
     * so this never returns null.
     */
    public static DataSetTypeEnum getEnumByType(String type){
        for (DataSetTypeEnum value : DataSetTypeEnum.values()) {
           if(value.type.equals(type)){
               return value;
           }
        }
        throw new KDBizException("");
    }

}
