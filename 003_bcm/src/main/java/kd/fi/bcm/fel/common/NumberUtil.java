/*
 * Exposes the Fel library's NumberUtil under this package, adding nothing.
 */
package kd.fi.bcm.fel.common;

public class NumberUtil extends com.greenpineyu.fel.common.NumberUtil {
}
