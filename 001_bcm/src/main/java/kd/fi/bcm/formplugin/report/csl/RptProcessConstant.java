/*
 * String keys for the process type and its prior value, plus source markers for report, cste and
 * query.
 */
package kd.fi.bcm.formplugin.report.csl;

public class RptProcessConstant {

	public final static String BEFORE_PROCESSTYPE = "before_processtype";
	
	public final static String PROCESSTYPE = "processtype";
	
	public final static String FROMRPT = "rpt";
	public final static String FROMCSTE = "cste";
	public final static String FROMQUERY = "query";
	
}
