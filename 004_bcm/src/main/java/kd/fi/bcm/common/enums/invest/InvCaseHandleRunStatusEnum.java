/*
 * Lists case run outcomes with string indexes from "0" for FAIL to "3" for NOHANDLE. There is no
 * lookup from index back to a constant.
 */
package kd.fi.bcm.common.enums.invest;

public enum InvCaseHandleRunStatusEnum {

    FAIL("0"),

    SUCCESS("1"),

    RECALL("2"),

    NOHANDLE("3");

    private String index;

    InvCaseHandleRunStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return this.index;
    }

}
