/*
 * Contract for conversion services that return collected error messages.
 */
package kd.fi.bcm.business.convert;

import java.util.Set;

public interface IConvertService {

	public static final String SCOPE_4_CONVERT = "scope4convert";

	/**
	 * 执行折算
	 * @return 执行异常的错误信息
	 */
	Set<String> convert();
}
