package kd.fi.bcm.common;

/**
 * 升级支持关键字
 */
public class UpgradeTypeConstant {

	/**
	 * 扩展表标识
	 */
	public static final String  IS_EXTENDSTABLE= "isextendstable";


	/**
	 * 未新建记录标识
	 */
	public static final String DEFAULT_NOT_RECORD = "default_not_record";

	/**
	 * 基础权限表
	 */
	public static final String BASE_PERM_TABLE = "base_perm_table";

}
