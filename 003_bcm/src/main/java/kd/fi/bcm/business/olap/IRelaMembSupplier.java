/*
 * Serializable function from T to R that also reports the current period, year, scenario and model
 * number.
 */
package kd.fi.bcm.business.olap;

import java.io.Serializable;

public interface IRelaMembSupplier<R, T> extends Serializable {

	R access(T e);

	String getCurrentPeriod();

	String getCurrentYear();

	String getCurrentScenario();

	String getModelNumber();

}
