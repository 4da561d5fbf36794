/*
 * Picks a converter from the context's adapter. Only IERP2EASCSL is handled, and it gets a new
 * Bcm2EasSchemeConverter; every other adapter raises a RuntimeException with a localized message
 * naming it.
 */
package kd.fi.bcm.business.integration.converter;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.integration.model.IIntegrationContext;

public class ConverterFactory {

    public static IConverter getConverter(IIntegrationContext ctx){
    	IConverter converter = null;
        switch (ctx.getAdapter()){
            case IERP2EASCSL:
            	converter = new Bcm2EasSchemeConverter();
                return converter;
            default:
                throw new RuntimeException(String.format(ResManager.loadKDString("未定义适配器[%s]的转换器！", "ConverterFactory_0", "fi-bcm-business", new Object[0]),ctx.getAdapter()));
        }

    }
}
