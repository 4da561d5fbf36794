/*
 * Maps the two paper-template spread types, internal transaction and equity, to their string keys,
 * with a lookup back from key to constant.
 */
package kd.fi.bcm.common.enums.papertemplate;

public enum PaperTemplateSpreadKeyEnum {

    /**
     * 内部交易
     */
    INTERNAL_TRANSACTION("internal_trans_spread"), 
    /**
     * 股权
     */
    INV("inv_spread");


    private final String key;

    PaperTemplateSpreadKeyEnum(String key) {
        this.key = key;
    }

    public String getKey(){
        return key;
    }

    /**
     * Any input other than the exact internal-transaction key yields INV, including null, since
     * the literal is the receiver of equals. For example, "inv_spread" and "foo" both return INV.
     */
    public static PaperTemplateSpreadKeyEnum getSpreadKeyEnumByKey(String key) {
        //非内部交易的key均视为股权
        if ("internal_trans_spread".equals(key)){
            return INTERNAL_TRANSACTION;
        }
        return INV;
    }

}
