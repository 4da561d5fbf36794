/*
 * Holds three public static String constants whose values name parameter keys.
 */
package kd.fi.bcm.business.integration.di.ctx;

public class DIContextParam {

    public static String NOT_NEED_CLEARDATA="notNeedClearData";

    public static String FIRST_TYPE="firstType";

    public static String SERVICE_PARAM="serviceParam";
}
