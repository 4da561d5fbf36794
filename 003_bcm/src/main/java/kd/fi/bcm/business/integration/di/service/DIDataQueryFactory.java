package kd.fi.bcm.business.integration.di.service;

import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * Returns the query implementation for an integration product number. DI and DIMID share
 * DIDataQueryService, and DIMIDEX and DIISCEX share DIExDataQueryService. Any other number,
 * including null, gives null, and each call creates a new instance.
 */
public class DIDataQueryFactory {
    private DIDataQueryFactory() {
    }

    public static IDIDataQueryService getDataQueryService(String src) {
        if(IntegrateProductEnum.DIProduct.getNumber().equals(src) ||
                IntegrateProductEnum.DIMIDProduct.getNumber().equals(src)){
            return new DIDataQueryService();
        }

        if(IntegrateProductEnum.DIMIDEXProduct.getNumber().equals(src) ||
                IntegrateProductEnum.DIISCEXProduct.getNumber().equals(src)){
            return new DIExDataQueryService();
        }

        return null;
    }
}
