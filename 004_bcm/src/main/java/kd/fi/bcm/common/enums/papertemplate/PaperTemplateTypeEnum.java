/*
 * Links each paper-template type code ("1" to "3") to the long number of its TemplateCatalogEnum
 * catalog, and looks types up by code.
 */
package kd.fi.bcm.common.enums.papertemplate;

import kd.fi.bcm.common.enums.TemplateCatalogEnum;

public enum PaperTemplateTypeEnum {
    /**
     * The catalog long number is read from TemplateCatalogEnum once, when this enum initialises.
     */
    INVELIM("1", TemplateCatalogEnum.INVELIM.getLongnumber()),
    INNERTRADE("2", TemplateCatalogEnum.INNERTRADE.getLongnumber()),
    PRTADJUST("3", TemplateCatalogEnum.PRTADJUST.getLongnumber())
    ;

    private final String code;

    private final String catalogLongNumber;

    PaperTemplateTypeEnum(String code, String catalogLongNumber) {
        this.code = code;
        this.catalogLongNumber = catalogLongNumber;
    }

    public String getCode(){
        return code;
    }
    public String getCatalogLongNumber(){
        return catalogLongNumber;
    }


    /**
     * Scans the constants in declaration order and returns the first whose code equals the
     * argument. For example, "2" gives INNERTRADE. Null or an unknown code returns null, so
     * callers must check for it.
     */
    public static PaperTemplateTypeEnum getType(String code){
        for (PaperTemplateTypeEnum en : values()){
            if (en.code.equals(code)){
                return en;
            }
        }
        return null;
    }


}
