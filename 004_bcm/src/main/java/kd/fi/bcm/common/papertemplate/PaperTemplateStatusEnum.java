/*
 * Two-state template status stored as "1" for enabled and "0" for disabled.
 */
package kd.fi.bcm.common.papertemplate;

/**
 * 底稿模板状态；启用、禁用
 */
public enum PaperTemplateStatusEnum {
    ENABLE("1"),
    DISABLE("0"),
    ;

    private final String statusValue;

    PaperTemplateStatusEnum(String statusValue) {
        this.statusValue = statusValue;
    }

    public String getStatusValue() {
        return statusValue;
    }

    /**
     * Only "1" maps to ENABLE; any other value, including null, gives DISABLE.
     */
    public static PaperTemplateStatusEnum getStatus(String statusValue){
        if ("1".equals(statusValue)){
            return ENABLE;
        }
        return DISABLE;
    }


}
