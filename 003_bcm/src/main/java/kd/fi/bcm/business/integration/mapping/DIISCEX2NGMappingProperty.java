/*
 * Pairs the DIISCEX source product with the NG target product. When the context's source is a
 * DIISCEXProduct, the returned list names DIExtendIntegrationService as the integration service;
 * for any other source the list stays empty.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integration.di.service.DIExtendIntegrationService;

/**
 * description: DIISCEX 2 NG映射属性
 */
class DIISCEX2NGMappingProperty extends MappingProperty {

    public DIISCEX2NGMappingProperty() {
        super(DIISCEXProduct.class, NGProduct.class);
    }

    @Override
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractDIIntegrateService>> services = new ArrayList<>();
        if (mappingContext.getSource() instanceof DIISCEXProduct) {
            services.add(DIExtendIntegrationService.class);
        }
        return services;
    }
}
