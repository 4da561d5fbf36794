/*
 * Pairs JQ as source with NG as target, mapping Entity onto Entity; it returns no integration
 * service classes.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;

/**
 * JQ-NG
 *
 */
class JQ2NGMappingProperty extends MappingProperty {

    public JQ2NGMappingProperty() {
        super(JQProduct.class, NGProduct.class);
        // A single one-to-one pair, so only Entity is mapped directly.
        this.onemappings = new String[][]{
                {"Entity" ,"Entity"}
        };
        this.seq = 1;
    }

    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        // Nothing is ever added, so callers always get an empty list.
        List<Class<? extends AbstractIntegrateService>> services = new ArrayList<>();

        return services;
    }
}
