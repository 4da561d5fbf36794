/*
 * Contract requiring an equal comparison, distinct from Object.equals.
 */
package kd.fi.bcm.common.tab;

public interface ITabInfo {
    public boolean equal(Object b);
}
