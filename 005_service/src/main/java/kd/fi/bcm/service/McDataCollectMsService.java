package kd.fi.bcm.service;

/**
 * Management report data collection, parameters passed as one string.
 */
public interface McDataCollectMsService {
	/**
	 * 管理报表数据归集接口
	 * @param param 报表模板id及其他参数
	 * @return
	 */
	public String mcDataCollect(String param);
}
