/*
 * Lists data-set variable types with int codes 1 to 5. getStringCode gives the same code as text,
 * so DIM gives "4".
 */
package kd.fi.bcm.business.faranalysis.enums;

/**
 * @description:数据集变量类型
 */
public enum VariableTypeEnum {

    TEXT(1),NUMBER(2),DATE(3),DIM(4),ENUM(5);

    private int code;
    VariableTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getStringCode() {
        return String.valueOf(code);
    }
}
