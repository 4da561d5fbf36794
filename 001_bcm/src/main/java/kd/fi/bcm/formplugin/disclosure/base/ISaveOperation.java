package kd.fi.bcm.formplugin.disclosure.base;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Implementations supply the URL to use for an object after it has been saved.
 */
public interface ISaveOperation {
    /**
     * 返回保存对象对应的URL
     *
     * @param savedBillObj 保存单据对象
     * @return URL
     */
    public String getUrl(DynamicObject savedBillObj);
}
