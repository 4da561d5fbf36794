/*
 * Pairs three weave fields (unit, date and currency) with a formula prefix ending in an open
 * parenthesis and a string code from "1" to "3".
 */
package kd.fi.bcm.common.enums;

public enum WeaveInfoEnum {

    UNIT("unit(","1"),
    DATE("date(","2"),
    CURRENCY("currency(","3");

    private String formlua;

    private String weavefiled;

    WeaveInfoEnum(String formlua,String weavefiled){
        this.formlua = formlua;
        this.weavefiled = weavefiled;
    }

    public String getFormlua() {
        return formlua;
    }

    public String getWeavefiled() {
        return weavefiled;
    }
}
