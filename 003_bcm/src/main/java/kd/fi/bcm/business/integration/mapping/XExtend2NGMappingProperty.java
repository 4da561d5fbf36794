/*
 * Registers the pairing of an extend-dimension source with an NG target with the base property
 * through the constructor. `getIntegrateService` returns `XExtendIntegrationService` when the
 * context's source is an `XExtendProduct`, and an empty list otherwise.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.XExtendIntegrationService;

class XExtend2NGMappingProperty extends MappingProperty {


    public XExtend2NGMappingProperty() {
        super(XExtendProduct.class, NGProduct.class);
    }

    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractIntegrateService>> services = new ArrayList<>();
        // The source type is checked again at run time, so a context whose source is not an extend
        // product gets no service.
        if (mappingContext.getSource() instanceof XExtendProduct) {
            services.add(XExtendIntegrationService.class);
        }
        return services;
    }
}
