/*
 * Computes the YEAR function from one argument, which may be an /OADate(...) serial, labelled
 * text, text containing the year character, or text starting with yyyy-MM, yyyy/MM or six digits.
 * calculateFormula tries these forms in turn and writes either the year as a BigInteger or an
 * InvalidParamException to the formula. getYearByPatern and covertFromOADateYear do the parsing.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;

public class YearCalculate extends ExcelFormulaCalculate {
   
	@Override
	protected void calculateFormula(IFormula f) {
		ParamList pl = f.getParamList();
        if (pl.size() != 1) {
        	f.setException(new InvalidParamException(String.format(ResManager.loadKDString("YEAR函数只能有1个参数，但当前设置了%1$s个。", "YearCalculate_0", "fi-bcm-business"), pl.size())));
            return;
        }
        Object param = pl.get(0).getParam();
        // A null argument, Integer 0 or the text "0" skips all parsing and yields 1899.
        if ((param != null) && (!param.equals(Integer.valueOf(0))) && (!param.toString().contentEquals("0"))) {
        	Integer result = 0;
            try {            			
            	if(param.toString().startsWith("/OADate")){
            		// Takes the number between the parentheses, so /OADate(43466) gives 43466.0.
            		double d = Double.parseDouble(param.toString().substring(param.toString().indexOf("(") +1, param.toString().indexOf(")")));
            		result = covertFromOADateYear(d);
            	}else if (param.toString().contains("编制日期：")) {
            		String[] split = param.toString().split("：");
            		result = getYearByPatern(split[1]);
            		if(result==0){
	            		if(split.length==2 && split[1].contains("年")){
	                    	result = Integer.parseInt(split[1].substring(0, split[1].indexOf("年")).trim());
	                    }else{
	                    	f.setException(new InvalidParamException(String.format(ResManager.loadKDString("YEAR函数不支持该类型（%1$s）的日期格式", "YearCalculate_1", "fi-bcm-business"), param.toString())));
	                    	return;
	                    }
            		}else{
            			f.setValue(BigInteger.valueOf(result.longValue()));
            			return;
            		}
	                   
            	}else if(param.toString().contains("年")){
                	// Uses the digits before the year character, so "2018年06月" gives 2018;
                	// non-numeric text throws NumberFormatException, which is caught below.
                	result = Integer.parseInt(param.toString().substring(0, param.toString().indexOf("年")).trim());
                }else{
                	result = getYearByPatern(param.toString());
                	if(0 != result){
                		 f.setValue(BigInteger.valueOf(result.longValue()));
                		 return;
                	}
                	 f.setException(new InvalidParamException(String.format(ResManager.loadKDString("YEAR函数不支持该类型（%1$s）的日期格式", "YearCalculate_1", "fi-bcm-business"), param.toString())));
                	 return;
                }
            	
            } catch (Exception e) {
            	f.setException(e);
                return;
            }
            f.setValue(BigInteger.valueOf(result.longValue()));
            return;
        }
        f.setValue(BigInteger.valueOf(1899L));
        
	}

	/**
	 * Returns 0 when no pattern matches, which callers treat as unrecognized. SimpleDateFormat
	 * parses only the leading match, so "2018-06-15" yields 2018.
	 */
	private Integer getYearByPatern(String dateStr) throws ParseException {
		String pattern = "";
		if(dateStr.matches("^\\d{4}[-]\\d{2}.*")){
			//2018-06
			pattern="yyyy-MM";
		}else if(dateStr.matches("^\\d{4}[/]\\d{2}.*")){
			//2018/06
			pattern="yyyy/MM";
		}else if(dateStr.matches("^\\d{6}.*")){
			//201806
			return Integer.parseInt(dateStr.substring(0, 4));
		}else{
			return 0;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		Date date = dateFormat.parse(dateStr);
		Calendar c = Calendar.getInstance();  
        c.setTime(date);
        return c.get(Calendar.YEAR);
	}
	
	/**
	 * Adds the whole days of d to 30 Dec 1899 and drops any fraction; 43466 lands on 1 Jan 2019,
	 * giving 2019.
	 */
	private Integer covertFromOADateYear(double d) throws ParseException{
		SimpleDateFormat myFormat = new SimpleDateFormat("dd MM yyyy");
		Date baseDate = myFormat.parse("30 12 1899");		
		Calendar c = Calendar.getInstance();  
        c.setTime(baseDate);
        c.add(Calendar.DATE, (int)d);
        return c.get(Calendar.YEAR);
	}

}
