/*
 * Pairs the middle-library product as source with NG as target. Its integration service comes from
 * the context's source at call time.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.MiddleLibIntegrationService;

/**
 * 中间库-NG
 */

class MIDLIB2NGMappingProperty extends MappingProperty {

    public MIDLIB2NGMappingProperty() {
        super(MIDLIBProduct.class, NGProduct.class);
        // Sequence value for this pairing, the same as the JQ pairing.
        this.seq =1;
    }

    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractIntegrateService>> services = new ArrayList<>();

        // Adds MiddleLibIntegrationService only when the context's source is a MIDLIBProduct;
        // otherwise the list stays empty.
        if (mappingContext.getSource() instanceof MIDLIBProduct) {
            services.add(MiddleLibIntegrationService.class);
        }

        return services;
    }
}
