package kd.fi.bcm.business.formula.rptformula;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报表公式接口
 * 
 *
 */
public interface IFormula {

	/**
	 * 获取表达式结果
	 * @param express
	 */
	public <T> T getResult(String express,Long templateId,String groupId);

	/**
	 * 获取表达式结果
	 * @param express
	 */
	public <T> T getResult(String express,DynamicObject year,DynamicObject period,DynamicObject report);
}
