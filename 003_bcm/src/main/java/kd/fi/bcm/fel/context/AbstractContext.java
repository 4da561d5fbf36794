/*
 * Base context joining the library's AbstractContext with the project's FelContext type.
 */
package kd.fi.bcm.fel.context;

public abstract class AbstractContext extends com.greenpineyu.fel.context.AbstractContext implements FelContext {
}
