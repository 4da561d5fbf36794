/*
 * Fallback handler that returns its input unchanged and ignores the context given to its
 * constructor.
 */
package kd.fi.bcm.business.adjust.inputReader;

import kd.fi.bcm.business.adjust.inputReader.handler.IInputHandler;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

//就是空的输入，输了啥就是啥
class EmptyInputHandler implements IInputHandler{

    public EmptyInputHandler(AdjustOperationContext ctx){

    }

    @Override
    public Object resolveInputValue(Object input) {
        return input;
    }
}
