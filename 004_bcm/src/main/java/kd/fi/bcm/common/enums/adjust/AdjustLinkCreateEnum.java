/*
 * Codes how an adjustment entry came about, as a plain entry, a manually created linked entry or
 * an automatically linked entry, using the string statuses "0", "1" and "2".
 */
package kd.fi.bcm.common.enums.adjust;

public enum AdjustLinkCreateEnum {

    /**
     * 普通调整分录
     */
    COMMONADJUST("0"),
    /**
     * 手工生成联动分录
     */
    MANUALCREATEADJUST("1"),
    /**
     * 自动联动分录
     */
    AUTOCREATEADJUST("2");

    private String status;

    private AdjustLinkCreateEnum (String status){
        this.status=status;
    }

    public String getStatus(){
        return this.status;
    }

    /**
     * Returns null instead of throwing when no status matches, and a null status also gives null.
     */
    public static AdjustLinkCreateEnum searchByStatus(String status){
        for (AdjustLinkCreateEnum value:AdjustLinkCreateEnum.values()){
            if(value.status.equals(status)){
                return value;
            }
        }
        return null;

    }

}
