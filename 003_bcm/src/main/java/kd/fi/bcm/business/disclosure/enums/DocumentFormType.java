/*
 * Gives each custom form mode a one-character code from "0" to "7" and resolves a code back to its
 * mode through getByType.
 */
package kd.fi.bcm.business.disclosure.enums;

/**
 * 自定义表单类型
 */
public enum DocumentFormType {

	Default("0"),
    /**
     * 设计界面
     */
    DesginEdit("1"),
    /**
     * 设计预览
     */
    DesginPreview("2"),
    /**
     * 模板预览
     */
    TemplatePreview("3"),
    /**
     * 报表编辑界面
     */
    RpeortEdit("4"),
    /**
     * 报表预览界面
     */
    RpeortPreview("5"),
    /**
     * 模块预览
     */
    ModulePreview("6"),
    /**
     * 章节预览
     */
    ChapterPreview("7");


    private final String type;

    private DocumentFormType(String type) {
        this.type = type;
    }
    
    public String getType() {
        return this.type;
    }


    /**
     * Compares codes exactly in declaration order; an unknown code or null returns null rather
     * than Default, so callers must handle a null result.
     */
    public static DocumentFormType getByType(String type) {
        DocumentFormType[] datas = values();
        int length = datas.length;

        for (int i = 0; i < length; ++i) {
        	DocumentFormType value = datas[i];
            if (value.getType().equals(type)) {
                return value;
            }
        }
        return null;
    }
}
