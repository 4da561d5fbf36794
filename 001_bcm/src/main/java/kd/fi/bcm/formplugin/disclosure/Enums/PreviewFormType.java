/*
 * Lists the four kinds of report preview form, each paired with a fixed string code from "1" to
 * "4" that getType returns.
 */
package kd.fi.bcm.formplugin.disclosure.Enums;

/**
 * @description 报告预览form的类型
 */
public enum PreviewFormType {
    /**
     * 设计
     */
    Desgin("1"),
    /**
     * 模块
     */
    Module("2"),
    /**
     * 列表
     */
    List("3"),
    /**
     * 报告节点预览
     */
    Chapter("4"),
    ;

    private final String type;

    PreviewFormType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
