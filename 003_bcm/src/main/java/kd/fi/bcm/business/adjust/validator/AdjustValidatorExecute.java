/*
 * Runs a chain of validators over adjustment data and collects their messages into one shared
 * OperationResult. Validators are kept in the order they were added, keyed by their class, so
 * adding a second instance of the same class replaces the first but keeps the first one's place.
 * For each batch, every validator receives the context, the shared result, the log and the same
 * data object, and validate runs only when isContinueValidate approves. The id-list overload
 * groups ids through AdjustOperationThreadHelper and runs the batch overload once per group, as a
 * Pair of header rows and their detail rows.
 */
package kd.fi.bcm.business.adjust.validator;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.common.Pair;

/**
 * 校验引擎调度
 */
public class AdjustValidatorExecute<T> {

    private AdjustOperationContext ctx;

    /**
     * Keyed by validator class, so each class runs at most once per batch, in insertion order.
     */
    private final LinkedHashMap<Class, IValidator<T>> validators = new LinkedHashMap<>(10);

    private OperationResult validateResult;

    private AdjRecordLog adjLog;

    public AdjustValidatorExecute(long modelId) {
        this.ctx = new AdjustOperationContext(modelId);
    }

    public AdjustValidatorExecute(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public void addValidator(IValidator validator) {
        this.validators.put(validator.getClass(), validator);
    }

    /**
     * The flag is set before registration, so the validator reports its errors as warnings from
     * its first run.
     */
    public void addOnlyWarningValidator(IValidator validator) {
        validator.setOnlyWarning(true);
        addValidator(validator);
    }

    public OperationResult excute(List<Object> pkIds) {
        AdjustOperQueryParam queryParam = new AdjustOperQueryParam(true,0);
        AdjustOperationThreadHelper
                .groupAdjustList(pkIds, queryParam,(adjustDys, adjustDatas) -> excute((T) Pair.onePair(adjustDys, adjustDatas)));
        return getValidateResult();
    }

    public OperationResult excute(T checkdata) {
        // Every validator gets the same checkdata object, so changes a validator makes to its
        // lists are seen by the validators after it.
        validators.forEach((className, validator) -> {

            validator.setCtx(this.ctx);
            validator.setValidateResult(getValidateResult());
            validator.setAdjLog(adjLog);
            validator.setCheckData(checkdata);
            if (validator.isContinueValidate(checkdata)) {
                validator.validate();
            }

        });
        return getValidateResult();
    }

    public boolean isSuccess() {
        return getValidateResult().isSuccess();
    }

    public void setValidateResult(OperationResult validateResult) {
        this.validateResult = validateResult;
    }

    public Collection<IValidator<T>> getValidators() {
        return validators.values();
    }

    /**
     * Created lazily and then reused, so all validators and batches add to one result unless
     * setValidateResult replaces it.
     */
    public OperationResult getValidateResult() {
        if (this.validateResult == null) {
            validateResult = new OperationResult();
            setValidateResult(validateResult);
        }
        return validateResult;
    }

    public void setOperationKey(String operationKey){
        ctx.getUserObject().removeAll("OperationKey");
        ctx.addUserObject("OperationKey", operationKey);
    }

    public void setAdjLog(AdjRecordLog adjLog) {
        // A null argument is ignored and the current log is kept.
        if (adjLog != null) {
            this.adjLog = adjLog;
        }
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }
}
