/*
 * Copies adjustments into a target scene, year and period with no validators, passes false as the
 * copy flag, and notes the source in each copy's description.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;

/**
 * 版本化复制操作<br>
 */
public class AdjustAutoCopyOperation extends AdjustCopyOperation {

    public AdjustAutoCopyOperation(Long modelId, Long tarScene, Long tarYear, Long tarPeriod, List<Long> pkids) {
        //version copy
        super(modelId, tarScene, tarYear, tarPeriod, pkids, false);
    }

    /**
     * 无需校验
     */
    @Override
    protected void onAddValidators(AdjustValidatorExecute e){

    }

    @Override
    public void beforeExcute() {
        // Only sets up the permission classes; the inherited beforeExcute is not called.
        this.initPermClass();
    }

    @Override
    protected void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim) {
        super.dealElimOtherProperities(adjustDy,newElim);
        // The localized pattern takes the existing description through %s, so the source note is
        // added to it rather than replacing it.
        newElim.set("description", String.format(ResManager.loadKDString("%s(来源：智能合并->版本化复制)", "AdjustAutoCopyOperation_1", "fi-bcm-business", new Object[0]), newElim.getString("description")));
    }
}
