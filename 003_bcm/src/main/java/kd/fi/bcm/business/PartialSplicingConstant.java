package kd.fi.bcm.business;

/**
 * 第三方扩展应用-部分拼接
 */
public class PartialSplicingConstant {
    /**
     * 第三方扩展应用id
     */
    public static final String THIRD_APP_PARTIAL_SPLICING = "V0ahHDEEDE";


}
