/*
 * Preset account-member tree node that adds account-specific string attributes to the base node;
 * they are stored as-is, and no conversion or check is done here.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 *  <p>科目预置成员的树模型构建类</p>
 */
public class AccountMemTree extends AbstractDimensionMemTree {
    private static final long serialVersionUID = 1L;

    /**
     *  科目类型
     */
    private String accounttype;
    /**
     *  汇率属性
     */
    private String exchange;
    /**
     *  借贷方向
     */
    private String drcrdirect;
    /**
     *  数据类型
     */
    private String datatype;
    /**
     *  科目用途
     */
    private String accountuse;

    private String entryrate;

    /**
     * Delegates to the base constructor, which converts an IDimensionComponent dimension into a
     * DynamicObject.
     */
    public AccountMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

    /**
     * Leaves model and dimension null; they must be set through the setters before initToDyna or
     * buildPresetData is used.
     */
    public AccountMemTree() {
    }



    public String getAccounttype() {
        return accounttype;
    }

    public void setAccounttype(String accounttype) {
        this.accounttype = accounttype;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getDrcrdirect() {
        return drcrdirect;
    }

    public void setDrcrdirect(String drcrdirect) {
        this.drcrdirect = drcrdirect;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getAccountuse() {
        return accountuse;
    }

    public void setAccountuse(String accountuse) {
        this.accountuse = accountuse;
    }

    public String getEntryrate() {
        return entryrate;
    }

    public void setEntryrate(String entryrate) {
        this.entryrate = entryrate;
    }
}
