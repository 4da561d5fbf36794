/*
 * Maps NGACCProduct dimensions onto NGProduct with one fixed one-to-one table, where Year and
 * Period both feed the target Period and Account feeds AccountView. getIntegrateService then picks
 * the ledger services from the context's source.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.GLBalanceIntegrateService;
import kd.fi.bcm.business.integrationnew.service.GLFormulaIntegrateService;

class NGACC2NGMappingProperty extends MappingProperty {
    NGACC2NGMappingProperty() {
        super(NGACCProduct.class, NGProduct.class);
        onemappings = new String[][] { { "Entity", "Entity" }, { "Year", "Period" }, { "Period", "Period" },
                { "Currency", "Currency" }, { "Account", "AccountView" }
        };
        seq = 1;
    }
    
    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext){
        List<Class<? extends AbstractIntegrateService>> services = new ArrayList<>();
        // An NGACCProduct source gets the formula service listed before the balance service; any
        // other source gets an empty list.
        if(mappingContext.getSource() instanceof NGACCProduct) {
            services.add(GLFormulaIntegrateService.class);
            services.add(GLBalanceIntegrateService.class);
        }
        
        return services;
    }
}
