/*
 * Value kinds for custom dimension members, coded "1" text, "2" number, "3" date, "4" dimension
 * and "5" enum, each with a localized label.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * desc: 自定义维度维度值类型
 */
public enum DmVariableTypeEnum {
    /**
     * 自定义维度：构建维值类型：=文本=数值=日期=维度=枚举
     */
    TEXT("1", getTextName()),
    NUM("2", getNumName()),
    DATE("3", getDateName()),
    DIM("4", getDimName()),
    ENUM("5", getEnumName());

    public final String index;
    /**
     * name holds the label loaded when the constants were built; getName returns that stored
     * string without loading it again.
     */
    public final String name;

    DmVariableTypeEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getIndex() {
        return index;
    }

    /**
     * These run during constant construction, before other static fields are set, so they rely
     * only on ResManager.
     */
    private static String getTextName(){
        return ResManager.loadKDString("文本","DmVariableTypeEnum_1","fi-bcm-common");
    }

    private static String getNumName(){
        return ResManager.loadKDString("数值","DmVariableTypeEnum_2","fi-bcm-common");
    }

    private static String getDateName(){
        return ResManager.loadKDString("日期","DmVariableTypeEnum_3","fi-bcm-common");
    }

    private static String getDimName(){
        return ResManager.loadKDString("维度","DmVariableTypeEnum_4","fi-bcm-common");
    }

    private static String getEnumName(){
        return ResManager.loadKDString("枚举","DmVariableTypeEnum_5","fi-bcm-common");
    }
}
