/*
 * A saved report-data scheme that maps each dimension number to a single member DynamicObject. The
 * scheme is read from a detail collection and written back as a bcm_reportdata_custseting object.
 * Members come from a per-thread preloaded map when one is present; otherwise they come from
 * loadDataFromCache, keyed by the entity number of the dimension.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.ThreadCacheConstant;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

public class ReportDataScheme extends AbstractScheme implements Serializable {

    public ReportDataScheme(long model, String number, String name, boolean issys, String schemeType, DynamicObjectCollection schemedetailDys) {
        super(model, number, name, issys, schemeType);
        initSchemeDetailsByData(schemedetailDys);
    }
    
    private void initSchemeDetailsByData(DynamicObjectCollection schemedetailDys) {
        this.initSchemeDetails(schemedetailDys);
    }
    
    public ReportDataScheme(long model, DynamicObject dy) {
        super(model, dy.getString("number"), dy.getString("name"), dy.getBoolean("issystem"), dy.getString("schemetype"));
        initSchemeDetailsByData(dy.getDynamicObjectCollection("detail"));
    }
    
    @Override
    protected void initSchemeDetails(DynamicObjectCollection schemedetailDys) {
        if(schemedetailDys == null) return;
        // Fills the details only when none exist yet; once schemeDetails is set, later calls leave
        // it unchanged.
        if(this.schemeDetails == null) {
            this.schemeDetails = new HashMap<>(16);
            for(DynamicObject detail : schemedetailDys) {
                // The key is the dimension number, so when two rows share a dimension only the
                // later member is kept.
                String dimnum = detail.getString("dimension.number");
                // When the thread cache holds the RDSCOBJ map (dimension number → member id →
                // member), members are taken from it without a load. That map must then have an
                // entry for every dimension number read here.
                if(ThreadCache.exists(ThreadCacheConstant.RDSCOBJ)) {
                    Map<String, Map<Object, DynamicObject>> objs = (Map<String, Map<Object, DynamicObject>>) ThreadCache.get(ThreadCacheConstant.RDSCOBJ);
                    this.schemeDetails.put(dimnum, objs.get(dimnum).get(detail.getLong("dimensionmember")));
                }else {
                    // Otherwise the dimension number is mapped to its member entity name, and the
                    // member is loaded by its id.
                    this.schemeDetails.put(detail.getString("dimension.number"), 
                            loadDataFromCache(DimEntityNumEnum.getEntieyNumByNumber(detail.getString("dimension.number")), "id", detail.getLong("dimensionmember")));
                }
                
            }
        }
    }

    @Override
    public DynamicObject toDy(SchemeContext schemeContext) {
        DynamicObject reportdata = BusinessDataServiceHelper.newDynamicObject("bcm_reportdata_custseting");
        reportdata.set("number", getNumber());
        reportdata.set("name", this.getName());
        reportdata.set("model", this.getModel());
        // issystem is written as the text "1" or "0", not as a boolean.
        reportdata.set("issystem", isIssys() ? "1" : "0");
        reportdata.set("sequence", getSeq());
        reportdata.set("schemetype", getSchemeType());
        DynamicObjectCollection details = reportdata.getDynamicObjectCollection("detail");
        // Null members are skipped. The dimension id comes from the schemeContext that is passed
        // in, which must know every stored dimension number.
        getSchemeDetails().forEach((dimnumber, v)->{
            if(v != null) {
                DynamicObject det = details.addNew();
                det.set("dimension", schemeContext.getDimensionByNumber(dimnumber.toString()).getId());
                det.set("dimensionmember", ((DynamicObject)v).get("id"));
            }
        });
        return reportdata;
            
    }
}
