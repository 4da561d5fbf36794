/*
 * Declares a public class that has no fields, constructors or methods.
 */
package kd.fi.bcm.spread.datacollect;

public class BatchAcctLogic {
}
