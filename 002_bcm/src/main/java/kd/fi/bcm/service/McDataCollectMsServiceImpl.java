/*
 * Parses the request string with ExecuteContext.cast2Self, discards the context and returns null.
 */
package kd.fi.bcm.service;

import kd.fi.bcm.business.allinone.model.ExecuteContext;

public class McDataCollectMsServiceImpl implements McDataCollectMsService {

    public String mcDataCollect(String param) {
        ExecuteContext.cast2Self(param);
        return null;
    }
}
