/*
 * Map-backed library context typed as a project FelContext, adding nothing.
 */
package kd.fi.bcm.fel.context;

public class MapContext extends com.greenpineyu.fel.context.MapContext implements FelContext {
}
