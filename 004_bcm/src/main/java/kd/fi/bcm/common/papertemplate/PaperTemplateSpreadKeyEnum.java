package kd.fi.bcm.common.papertemplate;

public enum PaperTemplateSpreadKeyEnum {

    //内部交易
    INTERNAL_TRANSACTION("internal_trans_spread"),

    //投资
    INV("inv_spread"),

    /**
     * The lone semicolon ends the constant list, so more constants go above it.
     */
    ;



    private final String key;

    PaperTemplateSpreadKeyEnum(String key){
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Only the internal transaction constant's own key, "internal_trans_spread", maps to internal
     * transaction; any other value, including null, gives INV.
     */
    public static PaperTemplateSpreadKeyEnum getSpreadKeyEnumByKey(String key){
        if ("internal_trans_spread".equals(key)){
            return INTERNAL_TRANSACTION;
        }
        return INV;
    }





}
