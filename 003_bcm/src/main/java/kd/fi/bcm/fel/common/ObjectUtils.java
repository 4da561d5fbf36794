/*
 * Exposes the Fel library's ObjectUtils under this package, adding nothing.
 */
package kd.fi.bcm.fel.common;

public class ObjectUtils extends com.greenpineyu.fel.common.ObjectUtils {
}
