/*
 * Maps a stored integer code to a constant by a linear scan over values(), returning null when no
 * constant matches.
 */
package kd.fi.bcm.common.enums;

/**
 * Kind of a row of a user's saved selection; stored by its type code.
 */
public enum UserSelectEntryTypeEnum {
    ;

    private final Integer type;

    UserSelectEntryTypeEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    public static UserSelectEntryTypeEnum getUserSelectEntryTypeEnumByType(int type) {
        for (UserSelectEntryTypeEnum value : values()) {
            // The Integer field is unboxed to compare with the int argument.
            if (value.type == type) {
                return value;
            }
        }
        return null;
    }
}
