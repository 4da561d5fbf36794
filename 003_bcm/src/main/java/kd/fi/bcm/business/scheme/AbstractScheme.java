/*
 * Abstract base for schemes that belong to a model. It holds the identifying fields and a lazily
 * created details map that subclasses fill in initSchemeDetails. It also has helpers that look up
 * records scoped to the model. Subclasses turn a scheme back into a storable DynamicObject through
 * toDy.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;

public abstract class AbstractScheme implements Serializable {

    /**
     * Stored boxed but read through getModel as a primitive long, so it must be set before
     * getModel is called; a subclass passes 0L when the real id is not yet known.
     */
    private Long model;
    private String number;
    private String name;
    protected int seq;
    private Boolean issys;//是否系统内置
    private String schemeType;
    private String remark;//备注
    protected Map schemeDetails;

    public AbstractScheme(Long model, String number, String name, Boolean issys, String schemeType) {
        this.model = model;
        this.number = number;
        this.name = name;
        this.schemeType = schemeType;
        this.issys = issys;
    }

    protected abstract void initSchemeDetails(DynamicObjectCollection schemeDetailDys);

    abstract public DynamicObject toDy(SchemeContext context);

    /**
     * Passes a null context, so each toDy(SchemeContext) implementation reached through this
     * overload must accept null.
     */
    public DynamicObject toDy() {
        return toDy(null);
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setSchemeType(String schemeType) {
        this.schemeType = schemeType;
    }

    public int getSeq() {
        return seq;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getSchemeType() {
        return schemeType;
    }

    public long getModel() {
        return model;
    }

    public boolean isIssys() {
        return issys;
    }

    public Map getSchemeDetails() {
        // Created on first access so callers never receive null; setSchemeDetails(null) returns it
        // to this lazy state.
        if (schemeDetails == null) {
            schemeDetails = new HashMap();
        }
        return schemeDetails;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setSchemeDetails(Map schemeDetails) {
        this.schemeDetails = schemeDetails;
    }


    protected DynamicObject loadDataFromCache(String entity, String property, Object value) {
        // The per-thread cache key is the plain concatenation of model, entity, property and
        // value. For example, model 7, entity bcm_x, property number and value A give
        // 7bcm_xnumberA, so repeated lookups in one thread reuse the first result. The query
        // matches the model plus an in filter on the property.
        return ThreadCache.get(model + entity + property + value, () -> {
            QFilter modelqFilter = new QFilter("model", QCP.equals, model);
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(entity, new QFilter[]{modelqFilter, new QFilter(property, QCP.in, value)});
            return dy;
        });
    }


    protected Long transformDimid(DynamicObject dim, String key) {
        return AdjustmentServiceHelper.transformDimid(dim, key);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setModel(long modelId) {
        this.model = modelId;
    }

    public void setIssys(boolean issys) {
        this.issys = issys;
    }

}
