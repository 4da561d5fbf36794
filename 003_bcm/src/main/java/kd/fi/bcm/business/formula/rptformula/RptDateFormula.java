/*
 * Resolves a date-parameter expression against one report-list row. getResult splits the
 * expression on double quotes, and getResultDate loads the fiscal year, the period bounds and the
 * named date field through RptFormulaUtil.getRptInfoDyc. getDateByRange clamps that date, or today
 * when the field is empty, into the period window, and the result is formatted with the pattern
 * taken from the expression. The year, period and report overload returns null here.
 */
package kd.fi.bcm.business.formula.rptformula;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 获取日期参数公式处理类
 * 
 *
 */
public class RptDateFormula implements IFormula {

	@Override
	public String getResult(String express, Long templateId,String groupId) {
		String dateString = "";
		// Two quoted arguments, e.g. rptdate("f","YYYY-MM-DD"), split into five pieces, with the
		// field name at params[1] and the pattern at params[3]; any other count returns an empty
		// string.
		String[] params = express.split("\"");
		//日期类型参数固定有5个参数
		if (params.length == 5) {
			Date currentTime = getResultDate(params,templateId,groupId);
			if(currentTime==null){
				return dateString;
			}
			// SimpleDateFormat reads Y as week year and D as day of year, so "YYYY-MM-DD" is
			// turned into "yyyy-MM-dd".
			String pattern = params[3].replace('Y', 'y').replace('D', 'd');
			SimpleDateFormat formatter = new SimpleDateFormat(pattern);
			dateString = formatter.format(currentTime);
		}
		return dateString;
	}

	@Override
	public <T> T getResult(String express, DynamicObject year,
			DynamicObject period, DynamicObject report) {
		return null;
	}
	/**
	 * 获取当前日期对象,时分秒都设置为0
	 * @return
	 */
	public Calendar getCurrentDate(){
		Calendar nowc = Calendar.getInstance();
		nowc.set(Calendar.HOUR_OF_DAY, 0);
		nowc.set(Calendar.MILLISECOND, 0);
		nowc.set(Calendar.SECOND, 0);
		return nowc;
	}
	/**
	 * 得到方法想要的结果日期，根据设置的年区间作比较，如果年设置没有，则以当前期间做筛选
	 * @param params
	 * @param templateId
	 * @return
	 */
	public Date getResultDate(String[] params,Long templateId,String groupId){
		// The requested date field is appended to the year and period-bound columns, so one query
		// returns every input getDateByRange needs.
		String selectField=String.format("fyear.number,period.effmonth,period.effday,period.expmonth,period.expday,%s", params[1]);

		DynamicObject yearPeriod=RptFormulaUtil.getRptInfoDyc(templateId, selectField,groupId);
		if(yearPeriod==null){
			return null;
		}
		Date result=null;
		if(yearPeriod.getDate(params[1])!=null){
			result=getDateByRange(yearPeriod, yearPeriod.getDate(params[1]));
		}else{
			result=getDateByRange(yearPeriod, getCurrentDate().getTime());
		}
		return result;

	}

	/**
	 * 根据年期间作比较，如果当前期间不在年期间区间内，则取距他比较近的年期间的时间
	 * @param yearPeriod
	 * @param current
	 * @return
	 */
	public Date getDateByRange(DynamicObject yearPeriod,Date current){
		Calendar currentc = Calendar.getInstance();
		Calendar beginc = Calendar.getInstance();
		Calendar endc = Calendar.getInstance();
		// The year number is read by stripping "FY", e.g. "FY2023" gives 2023; other non-numeric
		// text makes parseInt throw NumberFormatException.
		int fYear=Integer.parseInt(yearPeriod.getString("fyear.number").replace("FY", ""));
		int lastDay = getPeriodLastDay(fYear,yearPeriod.getInt("period.expmonth")-1,yearPeriod.getInt("period.expday"));

		currentc.setTime(current);
		// Months are stored 1-based and shifted to Calendar's 0-based months; set replaces only
		// year, month and day, so beginc and endc keep the current time of day.
		beginc.set(fYear, yearPeriod.getInt("period.effmonth")-1, yearPeriod.getInt("period.effday"));
		endc.set(fYear, yearPeriod.getInt("period.expmonth")-1, lastDay);
		Calendar result;
		// A date at or before the start gives the start, and a date strictly inside gives itself;
		// any other date gives the end. For example, with a period of 1 Jan to 31 Mar 2023, a date
		// of 15 Apr resolves to 31 Mar 2023.
		if(currentc.before(beginc) || currentc.equals(beginc)){
			result=beginc;
		}else if(currentc.after(beginc) && currentc.before(endc)){
			result=currentc;
		}else{
			result=endc;
		}

		return result.getTime();
	}
	/**
	 * 获取期间终止日，如果是2月份的，取当年2月的最后一天
	 * @param year
	 * @param month
	 * @param day
	 * @return
	 */
	public static int getPeriodLastDay(int year, int month, int day){
		int result;
		// Only February (month 1 after the shift) is recomputed: one day back from 1 March gives
		// 28, or 29 in a leap year. Other months keep the stored expday.
		if(month==1){
			Calendar c = Calendar.getInstance();
			c.set(year, 2, 1);
			c.add(Calendar.DATE, -1);
			int melastDay = c.get(Calendar.DATE);
			result=melastDay;
		}else{
			result=day;
		}
		return result;
	}

	public  static int getLastDay(int year, int month, int day){
		Calendar c = Calendar.getInstance();
		// clear resets the day to 1, so a current day of 31 cannot push month 1 into March when
		// the fields are recomputed.
		c.clear();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		// Returns the length of the 0-based month in that year, e.g. year 2024, month 1 gives 29.
		int maxDay=c.getActualMaximum(Calendar.DAY_OF_MONTH);
		c.set(Calendar.DAY_OF_MONTH,maxDay);
		return c.get(Calendar.DAY_OF_MONTH);
	}

}
