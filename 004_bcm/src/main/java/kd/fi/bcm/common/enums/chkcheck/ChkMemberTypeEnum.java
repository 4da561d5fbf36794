/*
 * Tags a check member as an ordinary dimension ("1") or a property ("2") through an immutable
 * string code.
 */
package kd.fi.bcm.common.enums.chkcheck;

public enum ChkMemberTypeEnum {
    DIMENSION("1"),//普通维度
    PROPERTY("2");//属性

    private final String memberType;

    ChkMemberTypeEnum(String memberType) {
        this.memberType = memberType;
    }

    public String getMemberType() {
        return memberType;
    }
}
