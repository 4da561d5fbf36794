/*
 * Turns raw adjustment input into typed results by handing it to a handler picked by a sign
 * string: a dimension number for member input, or "ConvertMoney" / "CommonMoney" for money input.
 * Every call goes through InputHandlerProxy with this reader's context, which is created with
 * model id 0 if none was given.
 */
package kd.fi.bcm.business.adjust.inputReader;

import java.util.Set;

import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

public class AdjustInputMemberReader {
    private AdjustOperationContext ctx;
    private InputHandlerProxy proxy = InputHandlerProxy.getInstance();

    public AdjustInputMemberReader(){

    }

    public AdjustInputMemberReader(AdjustOperationContext ctx){
        this();
        this.ctx = ctx;
    }

    private Object resolveInputValue(String sign, Object inputValue){
        return proxy.invokeHandler(getDefaultctx(), sign).resolveInputValue(inputValue);
    }

    public AdjustOperationContext getDefaultctx(){
        if(ctx == null){
            ctx = new AdjustOperationContext(0L);
        }
        return ctx;
    }

    public  DimMemberNode resolveSingleDimMemInputValue(String dimNum, Object inputValue){
        Set<DimMemberNode> results = resolveDimMemInputValue(dimNum, inputValue);
        // Returns the first element of the resolved set, or null when the set is empty; which
        // element comes first depends on the set's iteration order.
        return results.size() > 0 ? results.iterator().next() : null;
    }

    public Set<DimMemberNode> resolveDimMemInputValue(String dimNum, Object inputValue){
        return (Set<DimMemberNode>) resolveInputValue(dimNum, inputValue);
    }

    public ConvertMoneyNode resolveConvertInputMoney(ConvertMoneyNode inputValue){
        return (ConvertMoneyNode) resolveInputValue("ConvertMoney", inputValue);
    }

    public CurrencyMoneyNode resolveInputMoney(CurrencyMoneyNode inputValue){
        return (CurrencyMoneyNode) resolveInputValue("CommonMoney", inputValue);
    }
}
