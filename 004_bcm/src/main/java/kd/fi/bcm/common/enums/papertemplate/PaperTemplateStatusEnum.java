/*
 * Maps a paper template's enabled flag, stored as "1" or "0", to a constant and back.
 */
package kd.fi.bcm.common.enums.papertemplate;

public enum PaperTemplateStatusEnum {
    ENABLE("1"),
    DISABLE("0");
    private final String statusValue;

    PaperTemplateStatusEnum(String statusValue){
        this.statusValue = statusValue;
    }

    public String getStatusValue(){
        return statusValue;
    }

    /**
     * Only the exact string "1" gives ENABLE. Null, "0", "2" or " 1" all give DISABLE, so unknown
     * values read as disabled.
     */
    public static PaperTemplateStatusEnum getStatus(String statusValue){
        //值转换为枚举
        if ("1".equals(statusValue)){
            return ENABLE;
        }
        return DISABLE;
    }
}
