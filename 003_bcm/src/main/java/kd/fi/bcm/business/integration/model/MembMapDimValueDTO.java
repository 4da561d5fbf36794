/*
 * Number and name of one dimension member in an import template row. Both are plain strings and
 * are null until set.
 */
package kd.fi.bcm.business.integration.model;

/**
 * 成员映射导入模板维度成员值
 */
public class MembMapDimValueDTO {

    private String number;

    private String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
