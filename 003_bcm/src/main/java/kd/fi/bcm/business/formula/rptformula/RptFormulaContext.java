/*
 * Chooses an IFormula implementation from the function name before the first parenthesis, matched
 * case-insensitively, and keeps the arguments that getResult passes on. The template constructor
 * maps rptdate and rptinfo; the year, period and report constructor maps only rptdate, to
 * YearPeriodRPTFormula.
 */
package kd.fi.bcm.business.formula.rptformula;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 拟容器
 * 
 *
 */
public class RptFormulaContext {

	private IFormula formula;

	private String express;

	private Long templateId;
	
	private String groupId;

	//模型期间参数使用
	private DynamicObject period;

	private DynamicObject year;

	private DynamicObject report;

	/**
	 * 普通暴聚参数公式构造函数
	 * @param express
	 * @param templateId
	 */
	public RptFormulaContext(String express, Long templateId, String groupId) {
		this.express = express;
		this.templateId = templateId;
		this.groupId = groupId;
		// An expression without '(' makes substring throw; an unlisted name leaves formula null.
		String type = express.substring(0, express.indexOf('('))
				.toLowerCase(Locale.ENGLISH);
		switch (type) {
			case "rptdate":
				formula = new RptDateFormula();
				break;
			case "rptinfo":
				formula = new RptInfoFormula();
				break;
		}
	}

	/**
	 * 立方对象参数公式构造
	 * @param express
	 * @param year
	 * @param period
	 * @param report
	 */
	public RptFormulaContext(String express, DynamicObject year,
			DynamicObject period, DynamicObject report) {
		this.express = express;
		this.period = period;
		this.year = year;
		this.report = report;
		String type = express.substring(0, express.indexOf('('))
				.toLowerCase(Locale.ENGLISH);
		switch (type) {
		case "rptdate":
			formula = new YearPeriodRPTFormula();
			break;
		}
	}

	public <T> T getResult() {
		// Each shown implementation answers only one overload and returns null from the other, so
		// the type test picks the overload that carries data.
		if (formula instanceof YearPeriodRPTFormula) {
			return formula.getResult(express, year, period, report);
		}
		return formula.getResult(express, templateId,groupId);
	}
}
