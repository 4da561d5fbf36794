/*
 * Names the fields of an event log record, from trace code through start and end time, and gives
 * the text pattern used for its timestamps.
 */
package kd.fi.bcm.common;

public class ISEventLogConstant {

	public static final String tracecode = "tracecode";
	public static final String name = "name";
	public static final String source = "source";
	public static final String details = "details";
	public static final String result = "result";
	public static final String starttime = "starttime";
	public static final String endtime = "endtime";


	/**
	 * A pattern string, not a formatter, so a formatter has to be built from it before use.
	 */
	public static final String sdf = "yyyy-MM-dd HH:mm:ss.SS";

}
