/*
 * Pairs the DI source product with the NG target product. When the context's source is a
 * DIProduct, the returned list names DIIntegrationService as the integration service; for any
 * other source the list is empty.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integration.di.service.DIIntegrationService;

/**
 * description: DI 2 NG映射属性
 */
class DI2NGMappingProperty extends MappingProperty {

    public DI2NGMappingProperty() {
        super(DIProduct.class, NGProduct.class);
    }

    @Override
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractDIIntegrateService>> services = new ArrayList<>();
        if (mappingContext.getSource() instanceof DIProduct) {
            services.add(DIIntegrationService.class);
        }
        return services;
    }
}
