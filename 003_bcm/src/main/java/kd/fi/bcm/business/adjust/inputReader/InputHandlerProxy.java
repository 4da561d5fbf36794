/*
 * Picks and caches the IInputHandler for a sign. Each handler is built from a clone of the context
 * and kept in a per-thread map from BcmThreadCache, so it is created once per cache key and then
 * reused. Entity and ConvertMoney handlers are cached under the context's model, scenario, fy and
 * period ids; all other signs are cached under model and sign.
 */
package kd.fi.bcm.business.adjust.inputReader;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.fi.bcm.business.adjust.inputReader.handler.AccountInputDimMemberHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.CommonInputMoneyHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.ConvertInputMoneyHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.DefaultInputDimMemberHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.EntityInputDimMemberHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.IInputHandler;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.cache.BcmThreadCache;

import org.apache.http.client.utils.CloneUtils;

class InputHandlerProxy {

    /**
     * Returns a new proxy on every call; the handlers themselves live in BcmThreadCache, not in
     * the proxy.
     */
    static InputHandlerProxy getInstance(){
        return new InputHandlerProxy();
    }

    public IInputHandler invokeHandler(AdjustOperationContext ctx, String sign){
        Map<String, IInputHandler> invokeHandlerMap;
        if(needInsulateVer(sign)){
            invokeHandlerMap = BcmThreadCache.get("InputHandlerProxy", ctx.getModelId(), ctx.getScenarioId(),
                    ctx.getFyId(), ctx.getPeriodId(), Maps::newHashMap);
        }else{
            invokeHandlerMap = BcmThreadCache.get("InputHandlerProxy", ctx.getModelId(), sign, Maps::newHashMap);
        }
        // Keyed by sign, so the Entity and ConvertMoney handlers for one model, scenario, fy and
        // period share one map.
        return invokeHandlerMap.computeIfAbsent(sign, key -> getInputHandler(ctx, sign));
    }

    private boolean needInsulateVer(String sign){
        return "Entity".equals(sign) || "ConvertMoney".equals(sign);
    }

    private IInputHandler getInputHandler(AdjustOperationContext ctx, String sign){
        try{
            // The handler gets its own copy, so later field changes on the caller's context object
            // do not reach the cached handler.
            ctx = CloneUtils.cloneObject(ctx);
            switch (sign){
                case "Entity": return new EntityInputDimMemberHandler(ctx);
                case "Account": return new AccountInputDimMemberHandler(ctx);
                case "CommonMoney": return new CommonInputMoneyHandler(ctx);
                case "ConvertMoney": return new ConvertInputMoneyHandler(ctx);
                default:{
                    // Signs found in the context's number map get a dimension-member handler; any
                    // other sign falls back to returning the input as is.
                    if(ctx.getSctx().getNumberMap().containsKey(sign)){
                        return new DefaultInputDimMemberHandler(ctx, sign);
                    }else{
                        return new EmptyInputHandler(ctx);
                    }
                }
            }
        }catch(RuntimeException | Error e){
            throw e;
        }catch(Throwable t){
            throw new RuntimeException(t);
        }
    }
}
