/*
 * Contract for objects that return their parameters as a list.
 */
package kd.fi.bcm.business.formula.model.external;

import java.util.List;

public interface IFormatParam {

	List<Object> formatParam();

}
