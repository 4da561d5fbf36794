/*
 * Single-method contract for saving tree members and OLAP data, taking a scheduleTask flag.
 */
package kd.fi.bcm.business.dimension.interfaces;

public interface ISaveTreeAndOlap {
    /**
     * 保存olap
     */
    void actionSaveTreeMemAndOlap(boolean scheduleTask) ;
}
