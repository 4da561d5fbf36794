/*
 * Contract for filling a model object from one template entry DynamicObject.
 */
package kd.fi.bcm.business.invest.elimination.model;

import kd.bos.dataentity.entity.DynamicObject;

public interface ITransfer {

    /**
     * 转换为模板分录执行类
     * @param entry
     */
    void trans2Model(DynamicObject entry);
}
