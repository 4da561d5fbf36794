/*
 * Project name for the Fel library context interface, adding no methods.
 */
package kd.fi.bcm.fel.context;

public interface FelContext extends com.greenpineyu.fel.context.FelContext {
}
