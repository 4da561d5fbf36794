/*
 * Holds the shared resource project name passed to localized string lookups.
 */
package kd.fi.bcm;

public class CommonConstant {

    public static final String FI_BCM_COMMON = "fi-bcm-common";
}
