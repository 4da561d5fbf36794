/*
 * Parses the request string into an ExecuteContext, runs McConvertExecuteService on it and returns
 * the context's error messages afterwards.
 */
package kd.fi.bcm.service;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.IExecuteService;
import kd.fi.bcm.business.allinone.service.mc.McConvertExecuteService;

public class McConvertMsServiceImpl implements McConvertMsService {
    @Override
    public String mcConvert(String param) {
        ExecuteContext ctx = ExecuteContext.cast2Self(param);
        IExecuteService mc = new McConvertExecuteService();
        mc.executeService(ctx);
        StringBuilder msg = new StringBuilder();
        // Each message is followed by a newline: errors a and b give "a\nb\n".
        ctx.getErrorMsg().forEach(m -> msg.append(m).append('\n'));
        return msg.toString();
    }
}
