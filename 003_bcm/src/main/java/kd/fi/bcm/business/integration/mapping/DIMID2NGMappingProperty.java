/*
 * Pairs the DIMID source product with the NG target product. When the context's source is a
 * DIMIDProduct, the returned list names DIIntegrationService, the same service the DI pairing
 * uses; for any other source the list is empty.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integration.di.service.DIIntegrationService;

/**
 * description: DIMID 2 NG映射属性
 */
class DIMID2NGMappingProperty extends MappingProperty {

    public DIMID2NGMappingProperty() {
        super(DIMIDProduct.class, NGProduct.class);
    }

    @Override
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractDIIntegrateService>> services = new ArrayList<>();
        if (mappingContext.getSource() instanceof DIMIDProduct) {
            services.add(DIIntegrationService.class);
        }
        return services;
    }

}
