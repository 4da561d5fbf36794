/*
 * Holds a DataSet together with the order and group-by field arrays used with it, stored as passed
 * and exposed through read-only getters.
 */
package kd.fi.bcm.business.extdata;

import kd.bos.algo.DataSet;

class OrderResult {
    private DataSet ds;
    private String[] order;
    private String[] groupby;

    OrderResult(DataSet ds, String[] order, String[] groupby) {
        this.ds = ds;
        this.groupby = groupby;
        this.order = order;
    }

    public DataSet getDs() {
        return ds;
    }

    public String[] getGroupby() {
        return groupby;
    }

    public String[] getOrder() {
        return order;
    }
}
