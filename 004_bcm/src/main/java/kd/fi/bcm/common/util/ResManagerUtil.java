/*
 * Declares an empty class with no fields or methods.
 */
package kd.fi.bcm.common.util;

public class ResManagerUtil {

}
