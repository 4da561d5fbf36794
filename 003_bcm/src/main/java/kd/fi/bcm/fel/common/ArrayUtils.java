/*
 * Exposes the Fel library's ArrayUtils under this package, adding nothing.
 */
package kd.fi.bcm.fel.common;

public class ArrayUtils extends com.greenpineyu.fel.common.ArrayUtils {
}
