/*
 * Formula for the task's current and starting year and period, keyed by all parameters joined with
 * '#'. fillBack takes the matching entry from the result map, while the Long overload sets the
 * value directly without any lookup.
 */
package kd.fi.bcm.business.formula.model;

import com.google.common.base.Joiner;

import java.util.Map;

/**
 * 任务当前年/月/起始年
 *
 */
public class PnFormula extends Formula {

	/*------当前年-----*/
	public final static String CURRENTYEAR="currentYear";
	/*------当前期间-----*/
	public final static String CURRENTPERIOD="currentPeriod";

	/*------开始年度-----*/
	public final static String STARTTYEAR="startYear";
	/*------开始期间-----*/
	public final static String STARTPERIOD="startPeriod";
	
	public PnFormula() {
	}

	@Override
	public void fillBack(Map<String, Object> result) {
		setValue(result.get(getKey()));
	}

	@Override
	public String getKey() {
		return Joiner.on('#').join(getParamList()) ;
	}

	@Override
	public String getName() {
		return FormulaEnum.Pn.name();
	}
	
	public void fillBack(Long value) {
		setValue(value);
	}
}
