/*
 * Base member item carrying an id, a number and its dimension, extended by source, target and
 * default-value items. Only the number can change after construction.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;

public class MappedMembItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object id;// 数据id

    private String number;

    private MappedDimItem dim;// maybe null

    public MappedMembItem(Object id, String number, MappedDimItem dim) {
        this.id = id;
        this.number = number;
        this.dim = dim;
    }

    public Object getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number){
        this.number=number;
    }

    public MappedDimItem getMappedDim() {
        return dim;
    }

}
