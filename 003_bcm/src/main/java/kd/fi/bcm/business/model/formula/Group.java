/*
 * Declares an empty abstract type with no fields or methods.
 */
package kd.fi.bcm.business.model.formula;

public abstract class Group {

}
