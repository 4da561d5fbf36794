/*
 * Pairs the choice between selecting users and selecting groups with the string codes "1" and "2".
 */
package kd.fi.bcm.common.enums.Permission;

public enum UserSelectEnum {

    USER("1"),GROUP("2");

    String value;

    UserSelectEnum(String value){
        this.value=value;
    }

    public String getValue(){
        return value;
    }

}
