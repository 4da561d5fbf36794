/*
 * Holds shared Integer constants for ten thousand and fifty.
 */
package kd.fi.bcm.common.util;

public class NumericConstant {

	public static final Integer TEN_THOUSAND = 10000;

	public static final Integer FIFTY = 50;
}
