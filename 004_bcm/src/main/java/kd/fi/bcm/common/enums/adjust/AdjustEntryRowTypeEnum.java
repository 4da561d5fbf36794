/*
 * Gives the two kinds of difference rows in an adjustment entry the fixed Integer codes 1 and 2.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * 调整分录行类型枚举类
 *
 */
public enum AdjustEntryRowTypeEnum {
    //币种折算差异行
    CURR_DIFF(1),
    //汇率折算差异行
    RATE_DIFF(2),
    ;

    private Integer value;

    AdjustEntryRowTypeEnum(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
