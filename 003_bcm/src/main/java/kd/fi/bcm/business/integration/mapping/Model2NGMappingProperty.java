/*
 * Sets up the dimension mapping tables from the passed product class to NGProduct, choosing the
 * tables by an integer model type code. The constructor fills the inherited onemappings,
 * defaultsrcmappings and defaulttargetmappings fields, and getIntegrateService later picks the
 * service classes from the source product in a MappingContext.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.enums.NgModelTypeEnum;
import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.ModelIntegrationService;

class Model2NGMappingProperty extends MappingProperty {
    public Model2NGMappingProperty(int type, Class<? extends IProduct> tarClass) {
        super(tarClass, NGProduct.class);
        // For the budget model type both Year and Period map to BudgetPeriod and DataSort maps to
        // DataType. This type also gets fixed defaults: Version VNone and Metric Money on the
        // source side, and Scenario MRpt and Process EIRpt on the target side.
        if (type == NgModelTypeEnum.NGBGMODEL.getCode()) {
            onemappings = new String[][] {
                    { "Entity", "Entity" },
                    { "Account", "Account" },
                    { "Year", "BudgetPeriod" },
                    { "Period", "BudgetPeriod" },
                    { "Currency", "Currency" },
                    { "AuditTrail", "AuditTrail" },
                    { "ChangeType", "ChangeType" },
                    { "InternalCompany", "InternalCompany" },
                    { "DataSort", "DataType" }
            };
            defaultsrcmappings = new String[][] {
                    { "Version", "VNone" },
                    { "Metric", "Money" }
            };
            defaulttargetmappings = new String[][] {
                    { "Scenario", "MRpt" },
                    { "Process", "EIRpt" }
            };
        } else if (type == NgModelTypeEnum.NGCMMODEL.getCode() || type == NgModelTypeEnum.NGFRMODEL.getCode()) {
            // The CM and FR types share the same one-to-one table and set no defaults; any other
            // code leaves all three tables as the superclass left them.
            onemappings = new String[][] {
                    { "Entity", "Entity" },
                    { "Account", "Account" },
                    { "Year", "Year" },
                    { "Period", "Period" },
                    { "Currency", "Currency" },
                    { "AuditTrail", "AuditTrail" },
                    { "ChangeType", "ChangeType" },
                    { "InternalCompany", "InternalCompany" }
            };
        }
        seq = 1;
    }
    
    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext){
        List<Class<? extends AbstractIntegrateService>> services = new ArrayList<>();
        // Lists ModelIntegrationService only when the source is one of the three model products;
        // otherwise the list is returned empty, never null.
        if(mappingContext.getSource() instanceof NGBGModelProduct || mappingContext.getSource() instanceof NGFRModelProduct || mappingContext.getSource() instanceof NGCMModelProduct ) {
            services.add(ModelIntegrationService.class);
        }
        return services;
    }
}
