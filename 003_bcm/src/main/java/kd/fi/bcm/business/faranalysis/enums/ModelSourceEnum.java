/*
 * Lists the analysis source types, each with a string code from "1" to "4" that getType returns.
 */
package kd.fi.bcm.business.faranalysis.enums;

/**
 * @description:分析源类型：统合/EB/报表
 */
public enum ModelSourceEnum {

    CM("1"),EB("2"),RPT("3"),SELF("4");

    private String type;

    ModelSourceEnum(String type){
        this.type = type;
    }

    public String getType() {
        return type;
    }

}
