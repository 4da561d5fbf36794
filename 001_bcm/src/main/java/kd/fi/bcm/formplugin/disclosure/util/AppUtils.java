/*
 * Compares a business app id with the app id of the FIDM catalog entry, so a null id gives false.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import kd.fi.bcm.formplugin.disclosure.Enums.AppCatalogTypeEnum;

public class AppUtils {

    /** True in the disclosure report application (fidm), false in analysis (far). */
    public static boolean isFidmReport(String bizAppId) {
        return AppCatalogTypeEnum.FIDM_CATALOG.getAppId().equals(bizAppId);
    }
}
