/*
 * Pairs the choice between selecting by class and selecting by member with the string codes "1"
 * and "2".
 */
package kd.fi.bcm.common.enums.Permission;

public enum EntitySelectEnum {

    CLASS("1"),MEMBER("2");

    String value;

    EntitySelectEnum(String value){
        this.value=value;
    }

    public String getValue(){
        return value;
    }

}
