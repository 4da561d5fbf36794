/*
 * A serializable row or column head that records only its position index, which stays 0 until
 * setIndex is called.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;

/**
 * 表格的一个行头或列头，index 为其所在下标
 */
public class HeadObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
