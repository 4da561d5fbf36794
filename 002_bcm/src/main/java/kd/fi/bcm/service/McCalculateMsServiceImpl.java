/*
 * Parses the request string into an ExecuteContext, runs McCalculateExecuteService on it and
 * returns null, so callers receive no result text.
 */
package kd.fi.bcm.service;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.IExecuteService;
import kd.fi.bcm.business.allinone.service.mc.McCalculateExecuteService;

public class McCalculateMsServiceImpl implements McCalculateMsService {
    @Override
    public String mcCalculate(String param) {
        ExecuteContext ctx = ExecuteContext.cast2Self(param);
        IExecuteService mc = new McCalculateExecuteService();
        mc.executeService(ctx);
        return null;
    }
}
