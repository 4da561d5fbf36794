/*
 * Returns the data-handle implementation for an integration product number. Each of the four known
 * numbers gets a new instance on every call, and any other value, including null, gives null, so
 * callers must check the result.
 */
package kd.fi.bcm.business.integration.di.service;

import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

public class DIDataHandleFactory {

    private DIDataHandleFactory(){}
    public static IDIDataHandleService getDataHandleService(String src) {
        if(IntegrateProductEnum.DIProduct.getNumber().equals(src)){
            return new DIDataHandleService();
        }
        if(IntegrateProductEnum.DIMIDProduct.getNumber().equals(src)){
            return new DIMidDataHandleService();
        }
        if(IntegrateProductEnum.DIISCEXProduct.getNumber().equals(src)){
            return new DIIscExDataHandleService();
        }
        if(IntegrateProductEnum.DIMIDEXProduct.getNumber().equals(src)){
            return new DIMidExDataHandleService();
        }
        return null;
    }
}
