/*
 * Single-method contract through which implementers initialize special trees.
 */
package kd.fi.bcm.business.dimension.interfaces;

public interface IInitSpecialTree {

    void initSpecialTrees();
}
