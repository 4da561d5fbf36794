/*
 * Picks the merge-flow executor for a stage operation and runs it with the matching flow step set
 * on the context. The constructor maps the operation code to an executor and a step type. doSubmit
 * resolves the step before delegating to the executor.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;

public class FlowOpService {
    String opType;
    McContext mcContext;
    IMergeExecutor stageOp;
    FlowStepTypeEnum stepType;

    public FlowOpService(McContext mcContext, String opType) {
        this.opType = opType;
        this.mcContext = mcContext;
        stageOp = getStageOp(opType);
    }

    private IMergeExecutor getStageOp(String opType) {
        // COMMIT and APPR both use MergeApproveExecutor and differ only in step type. BACK uses
        // MergeBackExecutor. Any other code throws while the service is being constructed.
        if (Objects.equals(opType, StageOpTypeEnum.COMMIT.getCode())) {
            stepType = FlowStepTypeEnum.COMMIT;
            return new MergeApproveExecutor();
        } else if (Objects.equals(opType, StageOpTypeEnum.APPR.getCode())) {
            stepType = FlowStepTypeEnum.NOMAL;
            return new MergeApproveExecutor();
        } else if (Objects.equals(opType, StageOpTypeEnum.BACK.getCode())) {
            stepType = FlowStepTypeEnum.REJECT;
            return new MergeBackExecutor();
        } else {
            throw new KDBizException("Error StageOpType");
        }
    }

    public ResultBox doSubmit() {
        DynamicObject step = null;
        // Approval loads the exact step whose id is stored under stepid in the data map. The other
        // operations look up the model's step by the type chosen in the constructor.
        if (Objects.equals(opType, StageOpTypeEnum.APPR.getCode())) {
            Object stepId = mcContext.getDataMap().get("stepid");
            step = FlowStepServiceHelper.getFlowStepById(LongUtil.toLong(stepId));
        } else {
            step = FlowStepServiceHelper.getFlowStep(mcContext.getModelId(), stepType);
        }
        mcContext.setFlowStep(step);
        return stageOp.doSubmit(mcContext);
    }
}
