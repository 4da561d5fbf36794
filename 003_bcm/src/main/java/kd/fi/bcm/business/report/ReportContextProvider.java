/*
 * Returns the number and datasource of each process member and each audit-trail member of a model.
 * Each result is kept in the thread cache, so repeated calls in one thread query only once.
 */
package kd.fi.bcm.business.report;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
* 封装报表所需要的上下文
 */
public class ReportContextProvider {

    public static DynamicObjectCollection getDataSourceBp(long modelId) {
    	// The key joins the method name with the model id, so model 42 gives getDataSourceBp42,
    	// and the query runs only when that key has no entry.
    	return ThreadCache.get("getDataSourceBp" + modelId, () -> {
    		DynamicObjectCollection bpDoc = QueryServiceHelper.query("bcm_processmembertree", "number,datasource",
					new QFilter[] { new QFilter("model.id", "=", modelId) });
    		return bpDoc;
		});
    }


    public static DynamicObjectCollection getDataSourceAT(long modelId) {
    	return ThreadCache.get("getDataSourceAT" + modelId, () -> {
    		DynamicObjectCollection atDoc = QueryServiceHelper.query("bcm_audittrialmembertree", "number,datasource",
					new QFilter[] { new QFilter("model.id", "=", modelId) });
    		return atDoc;
		});
    }

}
