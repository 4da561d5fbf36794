/*
 * Wraps one formula argument, which fixParam can replace, together with an optional error message,
 * and converts it on demand to text, int, BigDecimal or Date. Each conversion returns the object
 * itself when it already has the target type and otherwise parses the text form produced by
 * toString.
 */
package kd.fi.bcm.business.formula.param;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class ParamItem {

	private Object param;
	
	private Object errorMsg;

	public ParamItem(Object param) {
		super();
		this.param = param;
	}
	
	
	public void fixParam(Object newParam) {
		this.param = newParam;
	}
	
	public Object getParam() {
		return param;
	}

	public Object getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(Object errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String toString() {
		String toString = null;
		if (param instanceof StringExpr) {
			StringExpr stringExpr = (StringExpr) param;
			toString = stringExpr.getValue();
			return toString;
		}
		toString = param == null ? "" : param.toString();
		// Quotes are stripped only when the text starts with one, and then every quote is removed:
		// "A"B" becomes AB, while A"B keeps its quote.
		return toString.startsWith("\"") ? toString.replaceAll("\"", "") : toString;
	}

	public int toInt() {
		return (param instanceof Integer) ? (int) param : Integer.valueOf(toString());
	}

	public BigDecimal toBigDecimal() {
		return (param instanceof BigDecimal) ? (BigDecimal) param : new BigDecimal(toString());
	}

	public Date toDate() {
		return (param instanceof Date) ? (Date) param : toDate(toString());
	}
	private SimpleDateFormat[] getDateFormats() {
		// New instances on every call, so no SimpleDateFormat, which is not thread-safe, is shared
		// between callers.
		return new SimpleDateFormat[]{new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),new SimpleDateFormat("yyyy-MM-dd"),new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"),new SimpleDateFormat("yyyy/MM/dd")};
	}
	private Date toDate(String v) {
		if(v==null) {
			return null;
		}
		 // Order matters: parse accepts a leading match, so each date-time pattern is tried before
		 // its date-only form to keep the time part of "2020-01-02 10:00:00".
		 SimpleDateFormat[] dateFormats = getDateFormats();
		 // try each supported format, fail only if none matches
		 for(SimpleDateFormat dateFormat:dateFormats) {
			 try {
				 return dateFormat.parse(v);
			 }catch(ParseException e) {
			 }
		 }
		 // Reached only after all four patterns have failed to parse the text.
		 throw new KDBizException(String.format( "String '%s' is not Date support format!",v));
	}
}
