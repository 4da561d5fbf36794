/*
 * Ties the user group and user kinds to the entity names "bos_usergroup" and "bos_user" and to the
 * int codes 0 and 1, and resolves a code back to its constant.
 */
package kd.fi.bcm.common.enums.Permission;

import kd.bos.exception.KDBizException;

public enum UserTypeEnum {

    USERGROUP("bos_usergroup", 0),USER("bos_user", 1);
    private String name;
    private int index;

    private UserTypeEnum(String name, int index){
        this.name = name;
        this.index = index;
    }

    /**
     * Compares the int code directly, so 1 gives USER, 0 gives USERGROUP, and any other value
     * raises KDBizException.
     */
    public static UserTypeEnum getUserTypeEnumByIndex(int index) {
        UserTypeEnum[] enums = values();
        int count = enums.length;

        for(int i = 0; i < count; ++i) {
            UserTypeEnum usertypeenum = enums[i];
            if (usertypeenum.index == index) {
                return usertypeenum;
            }
        }

        throw new KDBizException("error account data type : " + index);
    }

    public String getName() {
        return this.name;
    }

    public int getIndex() {
        return this.index;
    }
}
