/*
 * Declares output(), the single call that runs an integration output.
 */
package kd.fi.bcm.business.integrationnew.output;

public interface IOutput {
	
	void output();

}
