/*
 * Ties each kind of merge task, codes "1" to "6", to the display text of the matching
 * operation-log item, and finds a task type from its code.
 */
package kd.fi.bcm.common.enums;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.log.OpItemEnum;

public enum MergeTaskTypeEnum {

    OneKeyMerge(OpItemEnum.EXEC_KEYMERGE.getName(), "1"),
    CheckUp(OpItemEnum.EXEC_CHKCHECK.getName(), "2"),
    Calculate(OpItemEnum.EXEC_CALCULATE.getName(), "3"),
    Convert(OpItemEnum.EXEC_CONVERT.getName(), "4"),
    Contribution(OpItemEnum.EXEC_CONTRIBUTION.getName(), "5"),
    MergeSum(OpItemEnum.EXEC_MERGE_SUM.getName(), "6");


    /**
     * Filled once from OpItemEnum when this enum class initializes, and never reloaded afterward.
     */
    private final String text;

    private final String code;

    MergeTaskTypeEnum(final String text, final String code){
        this.text = text;
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public String getCode() {
        return code;
    }

    /**
     * An unknown or null code throws KDBizException instead of returning null, so callers must
     * pass one of "1" to "6".
     */
    public static MergeTaskTypeEnum getEnumByValue(String value){
        for (MergeTaskTypeEnum mtt : MergeTaskTypeEnum.values()){
            if (mtt.getCode().equals(value)){
                return mtt;
            }
        }
        throw new KDBizException("not found MergeTaskTypeEnum value : " + value);
    }

}
