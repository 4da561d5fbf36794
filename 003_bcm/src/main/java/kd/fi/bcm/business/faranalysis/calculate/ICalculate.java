/*
 * Contract for calculators; the default calculate returns null unless overridden.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import java.util.Map;

public interface ICalculate {

	// 返回单值
    default Map<String, Object> calculate() { return null; };
   
}
