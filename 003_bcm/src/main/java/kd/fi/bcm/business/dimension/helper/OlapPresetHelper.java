/*
 * Builds derived member numbers as parent_child. For the "!"-separated long number "A!B!C", the
 * last two segments give "B_C"; a single segment is returned unchanged.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class OlapPresetHelper {

    public static String getDeriveNum(DynamicObject treeMem, String parentNumber) {
        return parentNumber + "_" + treeMem.getString("number");
    }

    public static String getDeriveNum(String longNumber) {
        String[] numbers = longNumber.split("!");
        int length = numbers.length;
        if (length == 1)
            return longNumber;
        return numbers[length - 2] + '_' + numbers[length - 1];
    }

}
