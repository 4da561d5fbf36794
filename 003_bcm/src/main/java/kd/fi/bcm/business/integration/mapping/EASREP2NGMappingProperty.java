package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.EasCslrptIntegrationService;

class EASREP2NGMappingProperty extends MappingProperty {

    /**
     * Maps EAS report dimensions onto NG dimensions. Each pair is {source dimension, target
     * dimension}, so ChangeType maps to DataElement and Account maps to ReportItem.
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
