/*
 * Contract for a generator whose generate call returns a boolean result.
 */
package kd.fi.bcm.business.convert;

public interface IGenerator {

    boolean generate();
}
