/*
 * Performs the same date resolution as RptDateFormula, but takes the fiscal year, period and
 * optional report as objects instead of querying by template. The report's named date, or today,
 * is clamped into the period window and formatted with the pattern from the expression.
 * RptDateFormula supplies today's date and the February end-day rule; the template overload
 * returns null.
 */
package kd.fi.bcm.business.formula.rptformula;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 获取片段时间的表达式操作
 * 这里是给立方操作报表使用(或者其他也可使用时间片段的对象)
 */
public class YearPeriodRPTFormula implements IFormula {
	
	/**
	 * Used only for its getCurrentDate helper.
	 */
	private RptDateFormula rptDateFormula = new RptDateFormula();
	
	@Override
	public <T> T getResult(String express, Long templateId,String groupId) {
		return null;
	}

	@Override
	public <T> T getResult(String express, DynamicObject year,
			DynamicObject period, DynamicObject report) {
		String dateString = "";
		// Same split as RptDateFormula: five pieces, with the field at params[1] and the pattern
		// at params[3]; otherwise an empty string is returned.
		String[] params = express.split("\"");
		//日期类型参数固定有5个参数
		if (params.length == 5) {
			Date currentTime = this.getResultDate(params,year,period,report);
			if(currentTime==null){
				return (T)dateString;
			}
			String pattern = params[3].replace('Y', 'y').replace('D', 'd');
			SimpleDateFormat formatter = new SimpleDateFormat(pattern);
			dateString = formatter.format(currentTime);
		}
		return (T)dateString;
	}
	
	/**
	 * 得到方法想要的结果日期，根据设置的年区间作比较，如果年设置没有，则以当前期间做筛选
	 * @param params
	 * @param year
	 * @param period
	 * @param report
	 * @return
	 */
	public Date getResultDate(String[] params,DynamicObject year,
			DynamicObject period, DynamicObject report){
		Date result=null;
		// A missing report, or a report whose field is null, falls back to today.
		if(report==null){
			result=getDateByRange(year,period,rptDateFormula.getCurrentDate().getTime());
		}else{
			if(report.get(params[1])!=null){
				result=getDateByRange(year,period,report.getDate(params[1]));
			}else{
				result=getDateByRange(year,period,rptDateFormula.getCurrentDate().getTime());
			}
		}
		return result;
	}
	
	/**
	 * 根据年期间作比较，如果当前期间不在年期间区间内，则取距他比较近的年期间的时间
	 * @param year
	 * @param period
	 * @param current
	 * @return
	 */
	public Date getDateByRange(DynamicObject year,
			DynamicObject period,Date current){
		Calendar currentc = Calendar.getInstance();
		Calendar beginc = Calendar.getInstance();
		Calendar endc = Calendar.getInstance();
		
		
		// The year and period objects are read directly, so their own fields (number, effmonth,
		// effday, expmonth, expday) are used without the fyear. and period. prefixes.
		int fYear=Integer.parseInt(year.getString("number").replace("FY", ""));
		int lastDay = RptDateFormula.getPeriodLastDay(fYear,period.getInt("expmonth")-1,period.getInt("expday"));

		currentc.setTime(current);
		beginc.set(fYear, period.getInt("effmonth")-1, period.getInt("effday"));
		endc.set(fYear, period.getInt("expmonth")-1, lastDay);
		
		// Comparisons include the time of day, because beginc and endc keep the current clock time
		// from getInstance.
		Calendar result;
		if(currentc.before(beginc) || currentc.equals(beginc)){//如果在期间开始以前，或者开始那天则设置时间开始时间
			result=beginc;
		}else if(currentc.after(beginc) && currentc.before(endc)){//当前时间如果在期间之间则用那一天
			result=currentc;
		}else{
			result=endc;
		}
		return result.getTime();
	}

}
