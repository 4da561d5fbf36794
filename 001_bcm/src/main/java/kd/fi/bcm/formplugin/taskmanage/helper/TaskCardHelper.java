/*
 * Resolves a field key to the dimension name the model uses, mapping system dimension signs to
 * numbers first.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * Texts of the task cards.
 */
public class TaskCardHelper {

    /**
     * Name the model gives the dimension of the field key ("scenario", "year", "entity"...), or
     * the key itself when the model has no such dimension.
     */
    public static String getDimTitle(Long modelId, String dimKey) {
        String number = dimKey;
        // The loop does not break, so if several constants share the sign the last one wins. When
        // none matches, the key itself is used as the number.
        for (SysDimensionEnum dim : SysDimensionEnum.values()) {
            if (dim.getSign().equals(dimKey)) {
                number = dim.getNumber();
            }
        }
        Long dimId = MemberReader.getDimensionIdByNum(modelId, number);
        // An unknown dimension falls back to the key, so a title is never null.
        return dimId == null ? dimKey : MemberReader.getDimensionNameById(dimId);
    }
}
