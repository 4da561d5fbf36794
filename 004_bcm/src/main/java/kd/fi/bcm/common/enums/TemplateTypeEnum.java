/*
 * Lists report template types with integer codes 0 to 4 and localized labels, and offers lookup by
 * code plus string code lists for work paper and common templates.
 */
package kd.fi.bcm.common.enums;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 报表模板类型
 *
 */
public enum TemplateTypeEnum {

    /** 固定模板；动态模板；合并工作底稿模板；其余工作底稿模板*/
    FIX(new MultiLangEnumBridge("固定模板", "TemplateTypeEnum_0","fi-bcm-common"), 0),

    DYNA(new MultiLangEnumBridge("动态模板","TemplateTypeEnum_1","fi-bcm-common"), 1),

    MSN(new MultiLangEnumBridge("合并工作底稿模板","TemplateTypeEnum_3","fi-bcm-common"), 2),

    OTHERWP(new MultiLangEnumBridge("其余工作底稿模板","TemplateTypeEnum_4","fi-bcm-common"), 3),

    DYNAMICREPORT(new MultiLangEnumBridge("动态报表","TemplateTypeEnum_5","fi-bcm-common"), 4);

    private int type;

    private String name;

    private MultiLangEnumBridge bridge;

    TemplateTypeEnum(MultiLangEnumBridge bridge, int type) {
        this.type = type;
        this.bridge = bridge;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public int getType() {
        return type;
    }

    /**
     * Overloads the generated valueOf(String); it scans the constants for the code and throws
     * RuntimeException for any other value, such as 5, instead of returning null.
     */
    public static TemplateTypeEnum valueOf(int type){
        for (TemplateTypeEnum t : TemplateTypeEnum.values()) {
            if (t.getType() == type)
                return t;
        }
        throw new RuntimeException("not found TemplateTypeEnum :" + type);
    }

    /**
     * 获取工作底稿模板类型
     */
    public static List<String> getWPTypes(){
        // Gives ["2", "3"], while getCommonTemplateType gives ["0", "1"]; DYNAMICREPORT's 4 is in
        // neither list.
        return Lists.newArrayList(MSN.type +"",OTHERWP.type+"");
    }


    /**
     * 获取普通的模板类型
     */
    public static List<String> getCommonTemplateType(){
        return Lists.newArrayList(FIX.type +"",DYNA.type+"");
    }

}
