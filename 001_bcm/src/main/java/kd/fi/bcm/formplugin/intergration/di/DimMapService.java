/*
 * Creates the special dimension map of a data integration scheme, the map type that targets every
 * dimension of the scheme's model at once. It only adds one when the scheme has none of that type.
 * The new map gets the next sequence number and one target entry per model dimension, then is
 * saved in a single call.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.mapping.ExtendDim4ISSchemeService;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;

/**
 * Dimension maps of a data integration scheme: the default ones, and the special map that takes
 * all dimensions of the model at once.
 */
public class DimMapService extends ExtendDim4ISSchemeService {

    /**
     * The same scheme object is also handed to the base service.
     */
    private final DynamicObject scheme;

    public DimMapService(DynamicObject schemeDy) {
        super(schemeDy);
        this.scheme = schemeDy;
    }

    /** Adds the special map of the scheme unless it has one. */
    public void createSpecialDimMap() {
        long schemeId = scheme.getLong("id");
        // This one scheme filter serves both the existence check and the count used for the
        // sequence.
        QFilter schemeFilter = new QFilter("scheme", "=", schemeId);
        String code = DimMappTypeEnum.SPECIAL.getCode();
        if (QueryServiceHelper.exists("bcm_isdimmap", new QFilter[]{schemeFilter, new QFilter("mappedtype", "=", code)})) {
            return;
        }
        DynamicObject dimMapping = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
        dimMapping.set("scheme", schemeId);
        dimMapping.set("mappedtype", code);
        // The sequence is the scheme's current map count plus one; a scheme with three maps gets
        // 4.
        dimMapping.set("sequence", QueryServiceHelper.query("bcm_isdimmap", "id", schemeFilter.toArray()).size() + 1);
        dimMapping.set("creator", RequestContext.get().getCurrUserId());
        dimMapping.set("createtime", new Date());
        DynamicObjectCollection targets = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
        // One target entry per dimension of the scheme's model, in dseq order, each marked
        // tagbyfrom "1" and typed bcm_dimension. A model with no dimensions gives a map with no
        // targets.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id", new QFilter("model", "=", scheme.getLong("model.id")).toArray(), "dseq")) {
            DynamicObject target = targets.addNew();
            target.set("tagbyfrom", "1");
            target.set("tagdimtype", "bcm_dimension");
            target.set("tagdimension", dim.get("id"));
        }
        SaveServiceHelper.save(new DynamicObject[]{dimMapping});
    }
}
