/*
 * Classifies a dimension number by equality checks against fixed sets of PresetConstant dimension
 * values.
 */
package kd.fi.bcm.common.util;

import kd.fi.bcm.common.PresetConstant;

public class ConvertScopeUtil {
    /**
     * 是否包含维度.
     */
    public static boolean isIncludeDim(String dimNum){
        // True only for FY_DIM, PERIOD_DIM, SCENE_DIM, ENTITY_DIM, ACCOUNT_DIM, CHANGETYPE_DIM and
        // PROCESS_DIM; every other number gives false.
        return (PresetConstant.FY_DIM.equals(dimNum)||PresetConstant.PERIOD_DIM.equals(dimNum)||PresetConstant.SCENE_DIM.equals(dimNum)||
                PresetConstant.ENTITY_DIM.equals(dimNum)||PresetConstant.ACCOUNT_DIM.equals(dimNum)||PresetConstant.CHANGETYPE_DIM.equals(dimNum)||
                PresetConstant.PROCESS_DIM.equals(dimNum));
    }

    /**
     * 比isIncludeDim多了INTERNALCOMPANY、AUDITTRIAL、RULE三个维度
     */
    public static boolean isIncludeDim4Adjust(String dimNum){
        // Same seven checks plus INTERNALCOMPANY_DIM, AUDITTRIAL_DIM and RULE_DIM, so anything
        // accepted by isIncludeDim is accepted here too.
        return (PresetConstant.FY_DIM.equals(dimNum)||PresetConstant.PERIOD_DIM.equals(dimNum)||PresetConstant.SCENE_DIM.equals(dimNum)||
                PresetConstant.ENTITY_DIM.equals(dimNum)||PresetConstant.ACCOUNT_DIM.equals(dimNum)||PresetConstant.CHANGETYPE_DIM.equals(dimNum)||
                PresetConstant.PROCESS_DIM.equals(dimNum)||PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum)||PresetConstant.AUDITTRIAL_DIM.equals(dimNum)||PresetConstant.RULE_DIM.equals(dimNum));
    }
}
