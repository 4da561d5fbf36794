/*
 * Contract the executor drives: it calls setCtx, setValidateResult, setAdjLog and setCheckData,
 * then runs validate only when isContinueValidate returns true. The default implementation always
 * returns true.
 */
package kd.fi.bcm.business.adjust.validator;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * 规则校验接口
 */
public interface IValidator<T> {

    void validate();

    void setCheckData(T checkData);

    void setCtx(AdjustOperationContext ctx);

    void setValidateResult(OperationResult validateResult);

    void setAdjLog(AdjRecordLog adjLog);

    void setOnlyWarning(Boolean onlyWarning);

    Boolean isOnlyWarning();

    default Boolean isContinueValidate(T checkData){
        return Boolean.TRUE;
    }
}
