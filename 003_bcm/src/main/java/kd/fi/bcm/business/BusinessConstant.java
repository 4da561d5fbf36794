/*
 * Holds one public string constant that names the business module.
 */
package kd.fi.bcm.business;

/**  
 * 业务层常量类
 *
 */
public class BusinessConstant {
	
	public static final String FI_BCM_BUSINESS = "fi-bcm-business";
}
