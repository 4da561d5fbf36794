/*
 * Returns the value of one report-list field named in the expression, fetched through
 * RptFormulaUtil.getRptInfo; the year, period and report overload returns null.
 */
package kd.fi.bcm.business.formula.rptformula;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 获取子系统指定字段
 * 
 *
 */
public class RptInfoFormula implements IFormula {

	@Override
	public <T> T getResult(String express, Long templateId,String groupId) {
		T result = null;
		// One quoted argument, e.g. rptinfo("f"), splits into three pieces with the field name at
		// params[1]; any other shape gives null.
		String[] params = express.split("\"");
		//获取子系统字段名称固定有3个参数
		if (params.length == 3) {
			String field = params[1];
			result=RptFormulaUtil.getRptInfo(templateId, field,groupId);			
		}
		return result;
	}

	@Override
	public <T> T getResult(String express, DynamicObject year,
			DynamicObject period, DynamicObject report) {
		return null;
	}
}
