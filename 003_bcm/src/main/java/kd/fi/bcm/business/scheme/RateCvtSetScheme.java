/*
 * A rate-conversion setting scheme built on LossCarryScheme. It is read from, and written to, a
 * bcm_ratecvtset object whose ratesetddetail rows hold the ranges for each dimension. The int type
 * is stored with the setting and stays 0 when a constructor without it is used.
 */
package kd.fi.bcm.business.scheme;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RateCvtSetScheme extends LossCarryScheme{

    /** 设置类型*/
    private int type;
    
    public RateCvtSetScheme(long modelid) {
        super(modelid);
    }
    
    public RateCvtSetScheme(DynamicObject scheme,Map<Long, Dimension> dimensionMap) {
        super(scheme.getLong("model.id"));
        // Registers every model dimension with a null scope before the detail rows are read.
        for(Dimension dim : dimensionMap.values()) {
            this.getAfterDimenSopeInfo().put(dim, null);
        }
        this.initSchemeDetails(scheme.getDynamicObjectCollection("ratesetddetail"));
    }
    
    public RateCvtSetScheme(long modelid, int type) {
        super(modelid);
        this.type = type;
    }
    
    public RateCvtSetScheme(DynamicObject scheme,Map<Long, Dimension> dimensionMap,int type) {
        super(scheme.getLong("model.id"));
        this.type = type;
        for(Dimension dim : dimensionMap.values()) {
            this.getAfterDimenSopeInfo().put(dim, null);
        }
        this.initSchemeDetails(scheme.getDynamicObjectCollection("ratesetddetail"));
    }
    
    @Override
    public DynamicObject toDy(SchemeContext schemeContext) {
        DynamicObject rateset = BusinessDataServiceHelper.newDynamicObject("bcm_ratecvtset");
        rateset.set("model",getModel());
        rateset.set("type",type);
        DynamicObjectCollection ratesetDetail = rateset.getDynamicObjectCollection("ratesetddetail");
        // Null scopes are skipped. Each other DimensionScope is handed the detail collection of
        // the new object through getDys.
        this.getSchemeDetails().forEach((dim,ds)->{
            if(ds != null) {
                ((DimensionScope) ds).getDys(ratesetDetail);
            } 
        });
        return rateset;
    }

}
