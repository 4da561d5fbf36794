/*
 * Wraps investment share relation data in a dynamic entity object whose entity number is set once
 * by the constructor.
 */
package kd.fi.bcm.business.invest;

import java.io.Serializable;

import kd.fi.bcm.business.template.model.DynaEntityObject;

public class InvShareRelaModel extends DynaEntityObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 构造函数
     *
     * @param entityNumber 实体编码
     */
    public InvShareRelaModel(String entityNumber) {
        this.setDataEntityNumber(entityNumber);
    }
}
