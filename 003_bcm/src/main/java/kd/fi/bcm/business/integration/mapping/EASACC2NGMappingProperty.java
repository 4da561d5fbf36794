/*
 * Maps the EASACCProduct source to the NGProduct target, setting the inherited pair tables and
 * seq, and names the integration services for it. getIntegrateService returns
 * FormulaIntegrateService followed by GLAcctBalanceIntegrateService when the context's source is
 * an EASACCProduct, and an empty list otherwise.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.FormulaIntegrateService;
import kd.fi.bcm.business.integrationnew.service.GLAcctBalanceIntegrateService;

/**
 * description EASACC -> NG
 **/
class EASACC2NGMappingProperty extends MappingProperty {

    public EASACC2NGMappingProperty() {
        super(EASACCProduct.class, NGProduct.class);
        // Each inner array holds a pair of dimension numbers; only the ChangeType row pairs two
        // different names.
        this.onemappings =
                new String[][] {{"Account", "Account"}, {"Entity", "Entity"}, {"Year", "Year"}, {"Period", "Period"}, {"Currency", "Currency"}, {"ChangeType", "AccessType"}};
        this.combinemappings = new String[][] {{"Account", "ChangeType"}, {"Account", "AccessType"}};
        this.seq = 1;
    }

    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractIntegrateService>> list = new ArrayList(16);
        if (mappingContext.getSource() instanceof EASACCProduct) {
            list.add(FormulaIntegrateService.class);
            list.add(GLAcctBalanceIntegrateService.class);
        }
        return list;
    }
}
