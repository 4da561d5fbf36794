package kd.fi.bcm.service;

/**
 * 接口名称：公式计算
 */
public interface CalculateMsService {
	
	/**
	 * 校验公式
	 * @param modelId
	 * @param formula
	 * @return
	 */
	public String calculateFormulas(String modelId , String formula);
	
	
	/**
	 * Returns the formula configuration as text, taking no arguments.
	 */
	public String getFormulaConfig();
}
