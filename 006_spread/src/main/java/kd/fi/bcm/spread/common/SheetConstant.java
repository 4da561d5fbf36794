package kd.fi.bcm.spread.common;

/**
 * Keys of the user objects held on a sheet.
 */
public class SheetConstant {

    /**
     * Whether the sheet shows only the periods up to the current one (matches the cube parameter of
     * the same name).
     */
    public static final String ISONLYSHOWBEFCURPERIOD = "isOnlyShowBefCurPeriod";
}
