/*
 * Limits numeric measure values to a scale of 15 decimals, rounding half up, and passes other
 * values through unchanged.
 */
package kd.fi.bcm.common.util;

import java.math.BigDecimal;

/**
 * olap取值与填表最大精度处理
 *
 */
public final class OlapMeasureHandleUtil {

	public final static int MAX_OLAP_SCALE = 15; // olap最大精度
	
	/**
	 * A BigDecimal stays a BigDecimal, and a Double is rounded through its decimal text and
	 * returned as a double. For example, 1.1234567890123456 has scale 16 and becomes
	 * 1.123456789012346.
	 */
	public static Object handleMeasure(Object v) {
		if(v instanceof BigDecimal) {
			BigDecimal bg = (BigDecimal) v;
			if(bg.scale() > MAX_OLAP_SCALE) {
				bg = bg.setScale(MAX_OLAP_SCALE, BigDecimal.ROUND_HALF_UP);
			}
			return bg;
		}
		else if(v instanceof Double) {
			BigDecimal bg = new BigDecimal(v.toString());
			if(bg.scale() > MAX_OLAP_SCALE) {
				bg = bg.setScale(MAX_OLAP_SCALE, BigDecimal.ROUND_HALF_UP);
			}
			return bg.doubleValue();
		}
		return v;
	}
	
	/**
	 * Prints a sample value before and after rounding to six places, its precision, and the result
	 * of handleMeasure for a double.
	 */
	public static void main(String[] args) {
		BigDecimal bg = new BigDecimal("12345.123456789");
		System.out.println(bg.toPlainString());
		bg = bg.setScale(6, BigDecimal.ROUND_HALF_UP);
		System.out.println(bg.toPlainString());
		System.out.println(bg.precision());
		
		double d = 12345.123456789112;
		System.out.println(handleMeasure(d));
		
	}
}
