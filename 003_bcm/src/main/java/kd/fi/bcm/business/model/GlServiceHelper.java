/*
 * Forwards balance and cash-flow queries to general-ledger services through DispatchServiceHelper
 * and records each call's elapsed time in the integration context under a service:method label.
 * The overloads taking BalanceQueryParam and CashflowQueryParam send the parameter's toString text
 * and decode the returned JSON string into a list of maps. The overloads taking the Api parameter
 * types wrap the request in a map under "data", write the request and the response to the error
 * log keyed by the context's model, and return the service's map as received.
 */
package kd.fi.bcm.business.model;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class GlServiceHelper {

private static WatchLogger log = BcmLogFactory.getWatchLogInstance(GlServiceHelper.class);
	
    //BalanceService.getBalance
    public static List<Map<String,Object>> getBalance(BalanceQueryParam param, IIntegrateContext _ctx){
    	 log.startWatch();
    	 // The start time is taken just around the remote call, so addTimeUse measures the service
    	 // itself and not the JSON decoding after it.
    	 Long startTime = System.currentTimeMillis();
         String result = (String)DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService", "getBalance", new Object[]{param.toString()});
         IntegrationUtil.addTimeUse(_ctx, startTime, "BalanceService:getBalance");
             log.info("BalanceQueryParam单次取数耗时");
         // A null reply is passed on as null rather than as an empty list, so callers must check
         // for it.
         if (result == null) {
             return null;
         } else {
             try {
                 return JSONUtils.cast(result, List.class);
             } catch (IOException e) {
                 // A malformed JSON reply surfaces as a system-error KDException that carries the
                 // IOException.
                 throw new KDException(BosErrorCode.systemError, new Object[]{e});
             }
         }
    }
    
    //BanlanceServiceApiHelper.getBalance(BalanceQueryParamApi param)
    public static Map<String,Object> getBalance(BalanceQueryParamApi param, IIntegrateContext _ctx){
    	Map<String,Object> temp = new HashMap<>();
        temp.put("data", param.toString());
        
        // Built from p2 of the schema and of the org, joined by '|', and used as the prefix of
        // both log entries so a request and its response can be matched.
        String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
        // Logged before the call, so the request is recorded even when the service call throws.
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getBalanceParam", schemeAndOrg + ":" +param.toString());
        Long startTime = System.currentTimeMillis();
        Map<String,Object> res = (Map<String,Object>)DispatchServiceHelper.invokeBizService("fi", "gl", "BanlanceServiceApiHelper", "getBalance", new Object[]{temp});
        IntegrationUtil.addTimeUse(_ctx, startTime, "BanlanceServiceApiHelper:getBalance");
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getBalanceResult", schemeAndOrg + ":" +res.toString());
        return res;
   }

    /*CashflowService.getCashFlowAmount*/
    public static List<Map<String,Object>> getCashFlowAmount(CashflowQueryParam param, IIntegrateContext _ctx){
    	 Long startTime = System.currentTimeMillis();
         String result = (String)DispatchServiceHelper.invokeBizService("fi", "gl", "CashflowService", "getCashFlowAmount", new Object[]{param.toString()});
         IntegrationUtil.addTimeUse(_ctx, startTime, "CashflowService:getCashFlowAmount");
         if (result == null) {
             return null;
         } else {
             try {
                 return JSONUtils.cast(result, List.class);
             } catch (IOException e) {
                 throw new KDException(BosErrorCode.systemError, new Object[]{e});
             }
         }
    }

    /*CashflowServiceApiHelper.getCashflow*/
    public static Map<String,Object> getCashFlowAmount(CashflowQueryParamApi param, IIntegrateContext _ctx){
        Map<String,Object> temp = new HashMap<>();
		try {
			// Unlike the balance overload, the parameter is serialized with JSONUtils; any
			// serialization failure becomes a KDBizException with the cause's message.
			temp.put("data", JSONUtils.toString(param));
		} catch (Exception e) {
		     throw new KDBizException(e.getMessage());
		}
		String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getCashFlowAmountParam", schemeAndOrg + ":" +param.toString());
        Long startTime = System.currentTimeMillis();
        Map<String,Object> res = (Map<String,Object>)DispatchServiceHelper.invokeBizService("fi", "gl", "CashflowServiceApiHelper", "getCashflow", new Object[]{temp});
        IntegrationUtil.addTimeUse(_ctx, startTime, "CashflowServiceApiHelper:getCashflow");
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getCashFlowAmountResult", schemeAndOrg + ":" +res.toString());
        return res;
   }
}
