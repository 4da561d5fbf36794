package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.EasCslrptIntegrationService;

class EASREP2NGMappingProperty extends MappingProperty {

    /**
     * Maps the report source's dimensions onto the model's dimensions. Each pair is {model
     * dimension, report source dimension} (MappingBuilder reads column 1 as the report source's
     * side), so DataElement maps to ChangeType and ReportItem maps to Account.
     */
    public EASREP2NGMappingProperty() {
        super(EASREPProduct.class, NGProduct.class);
        this.onemappings = new String[][]{new String[]{"Entity","Entity"}, new String[]{"Year","Year"},new String[]{"Period","Period"},
        		new String[]{"Currency","Currency"},new String[]{"ChangeType","DataElement"}, new String[]{"Account","ReportItem"}};
        this.seq = 1;
    }

    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext){
        List<Class<? extends AbstractIntegrateService>> services = new ArrayList<>();
        // Only an EASREPProduct source gets the consolidated-report integration service; any other
        // source yields an empty list.
        if (mappingContext.getSource() instanceof EASREPProduct) {
            services.add(EasCslrptIntegrationService.class);
        }
        return services;
    }
}
