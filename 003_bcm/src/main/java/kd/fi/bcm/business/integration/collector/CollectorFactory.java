/*
 * Picks a collector from the context's adapter. EASCSL2IERP gets a CslConsumerCollector and
 * IERP2EASCSL gets a SupplierCollector; any other adapter raises a RuntimeException whose
 * localized message names it.
 */
package kd.fi.bcm.business.integration.collector;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.integration.model.IIntegrationContext;

public class CollectorFactory {

	public static ICollector getCollector(IIntegrationContext ctx) {
		switch (ctx.getAdapter()) {   
    	case EASCSL2IERP:
            return new CslConsumerCollector(ctx);
    	case IERP2EASCSL:
    			return new SupplierCollector(ctx);
    	default:
	    	throw new RuntimeException(
	                String.format(ResManager.loadKDString("该源系统类型[%s]未定义采集器", "CollectorFactory_0", "fi-bcm-business", new Object[0]), ctx.getAdapter()));
    	}
	}
}
