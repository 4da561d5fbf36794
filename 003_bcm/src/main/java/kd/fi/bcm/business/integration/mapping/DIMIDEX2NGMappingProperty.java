/*
 * Maps the DIMIDEXProduct source to the NGProduct target and names which DI integration service
 * runs for it. getDIIntegrateService returns a list holding DIExtendIntegrationService only when
 * the context's source is a DIMIDEXProduct, and an empty list otherwise.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integration.di.service.DIExtendIntegrationService;

/**
 * description 数据中台MID Extension -> NG
 **/
class DIMIDEX2NGMappingProperty extends MappingProperty {

    public DIMIDEX2NGMappingProperty() {
        super(DIMIDEXProduct.class, NGProduct.class);

    }

    @Override
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractDIIntegrateService>> list = new ArrayList(16);
        if (mappingContext.getSource() instanceof DIMIDEXProduct)
            list.add(DIExtendIntegrationService.class);
        return list;
    }
}
