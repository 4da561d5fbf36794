/*
 * Single-method contract through which implementers initialize special entity trees.
 */
package kd.fi.bcm.business.dimension.interfaces;

public interface IInitSpecialEntityTree {
    void initSpecialEntityTrees();
}
