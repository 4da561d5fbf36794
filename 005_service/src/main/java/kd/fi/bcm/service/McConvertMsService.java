package kd.fi.bcm.service;

/**
 * Report conversion scheme service taking and returning serialized strings.
 */
public interface McConvertMsService {
	
	/**
	 * 报表折算方案
	 * 
	 * @param param
	 * @return
	 */
	public String mcConvert(String param);
}
