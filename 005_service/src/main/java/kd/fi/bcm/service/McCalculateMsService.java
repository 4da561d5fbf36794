package kd.fi.bcm.service;

/**
 * 接口名称：管理报表公式计算
 */
public interface McCalculateMsService {
	
	
	/**
	 * 管理报表取数公式接口
	 * @param param
	 * @return
	 */
	public String mcCalculate(String param);
}
