/*
 * Names four row and column operations, inserting or deleting a row or a column, each carrying a
 * camelCase method string returned by getMethod.
 */
package kd.fi.bcm.common.enums;

public enum RowColExcuteEnum {

    DELETECOL("deleteCol"),

    INSERTCOL("insertCol"),

    DELETEROW("deleteRow"),

    INSERTROW("insertRow"),

    ;

    private String method;

    RowColExcuteEnum(String method){

        this.method = method;
    }


    public String getMethod() {
        return method;
    }

}
