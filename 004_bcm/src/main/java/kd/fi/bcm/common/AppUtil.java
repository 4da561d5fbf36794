/*
 * Tests an application id against application-type enum codes; each method returns false for null.
 */
package kd.fi.bcm.common;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class AppUtil {

    /**
     * 根据识别缓存识别 EB协同MD编制
     */
    public static boolean isEpmAppId(String appId){
        // Matches five enum codes, including the single codes isEb and isBGMD check, so either of
        // those returning true implies this one does.
        if(appId != null && (appId.equals(ApplicationTypeEnum.EB.getAppnum()) || appId.equals(ApplicationTypeEnum.BGMD.getAppnum()) || appId.equals(ApplicationTypeEnum.BGM.getAppnum()) || appId.equals(ApplicationTypeEnum.BGC.getAppnum()) || appId.equals(ApplicationTypeEnum.BGBD.getAppnum()))){
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据识别缓存识别EB协同
     */
    public static boolean isEb(String appId){
        // Compares with appId.equals after the null check, so a null id short-circuits to false
        // instead of throwing.
        if(appId != null && appId.equals(ApplicationTypeEnum.EB.getAppnum())){
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据识别缓存识别 MD编制
     */
    public static boolean isBGMD(String appId){
        if(appId != null && appId.equals(ApplicationTypeEnum.BGMD.getAppnum())){
            return true;
        } else {
            return false;
        }
    }
}
