package kd.fi.bcm.service;

/**
 * Currency conversion scheme service taking and returning serialized strings.
 */
public interface ConvertMsService {
	
	/**
	 * 币种折算方案
	 * 
	 * @param param
	 * @return
	 */
	public String convert(String param);
}
