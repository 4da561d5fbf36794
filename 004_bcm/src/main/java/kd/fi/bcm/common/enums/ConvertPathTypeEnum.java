/*
 * Translation path types with int index 1 to 3 and a name. getName reloads the name through the
 * matching private getter on each call. getConvertPathTypeByIndex maps an index back to its
 * constant.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum ConvertPathTypeEnum {

    NONE(getNONE(),1),
    DIRECT(getDIRECT(),2),
    SPECIAL(getSPECIAL(),3);

    /**
     * Captured once at class initialisation. getName falls back to it only for an index without a
     * case, and none of the three constants lacks one.
     */
    public final String name;
    public final int index;

    ConvertPathTypeEnum(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        switch (index) {
            case 1:
                return getNONE();
            case 2:
                return getDIRECT();
            case 3:
                return getSPECIAL();
            default:
                return name;
        }
    }

    public int getIndex() {
        return index;
    }

    /**
     * A linear scan. An index outside 1–3, such as 0, raises KDBizException with a fixed English
     * message containing the index.
     */
    public static ConvertPathTypeEnum getConvertPathTypeByIndex(int index) {
        for (ConvertPathTypeEnum convertPathTypeEnum : ConvertPathTypeEnum.values()) {
            if (convertPathTypeEnum.getIndex() == index) return convertPathTypeEnum;
        }
        throw new KDBizException("error convert path type : " + index);
    }

    private static String getNONE(){
        return ResManager.loadKDString("无","ConvertPathTypeEnum_0","fi-bcm-common");
    }

    private static String getDIRECT(){
        return ResManager.loadKDString("直接折算路径","ConvertPathTypeEnum_1","fi-bcm-common");
    }

    private static String getSPECIAL(){
        return ResManager.loadKDString("特殊折算路径","ConvertPathTypeEnum_2","fi-bcm-common");
    }
}
