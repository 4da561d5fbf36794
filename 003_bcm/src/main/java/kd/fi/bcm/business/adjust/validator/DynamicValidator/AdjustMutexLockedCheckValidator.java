/*
 * Registers the key mutexLocked#AbstractSpreadValidator with an owner-check flag fixed at
 * construction; its per-entry method adds no messages.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分录互斥锁校验
 */
public class AdjustMutexLockedCheckValidator extends AbstractValidator {

    private final boolean isCheckOwner;

    /**
     * Defaults the owner-check flag to true.
     */
    public AdjustMutexLockedCheckValidator() {
        this(true);
    }

    public AdjustMutexLockedCheckValidator(boolean isCheckOwner){
        this.isCheckOwner =isCheckOwner;
    }
    @Override
    protected void beforeValidate() {
        super.beforeValidate();
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
    }

    @Override
    protected String getValidatorKey() {
        return "mutexLocked#AbstractSpreadValidator";
    }
}
