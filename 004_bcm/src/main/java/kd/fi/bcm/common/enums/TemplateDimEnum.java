/*
 * Names the three dimension areas of a template (view, page and row/column), each holding only a
 * localized label that getName loads through its bridge on each call.
 */
package kd.fi.bcm.common.enums;

/**
 * 模板维度
 *
 */
public enum TemplateDimEnum {

    View(new MultiLangEnumBridge("视点维","TemplateDimEnum_0","fi-bcm-common")),

    Page(new MultiLangEnumBridge("页面维","TemplateDimEnum_1","fi-bcm-common")),

    Area(new MultiLangEnumBridge("行列维","TemplateDimEnum_2","fi-bcm-common")),

    ;

    private String name;

    private MultiLangEnumBridge bridge;

    TemplateDimEnum(MultiLangEnumBridge bridge){
        this.bridge = bridge;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }
}
