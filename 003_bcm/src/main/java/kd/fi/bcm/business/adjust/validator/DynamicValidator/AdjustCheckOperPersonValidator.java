/*
 * Blocks the current user from auditing, auto-auditing or sending back an adjustment entry that
 * they submitted, when model parameter CM038 is on. beforeValidate computes one flag for the whole
 * batch, and validateSingle reads that flag for each entry. For auto-audit, an entry that is not
 * in committed status is rejected without comparing persons. Otherwise the entry's submitter
 * dimension id is compared with the current user id, and only a send-back of a committed entry is
 * exempt.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 提交人、审核人或者打回人不能相同
 */
public class AdjustCheckOperPersonValidator extends AbstractValidator {
	/**
	 * Set in beforeValidate and read by validateSingle; while it is false, validateSingle adds no
	 * message.
	 */
	private boolean isNeedCheck;
	private final AdjustOperTypeEnum operTypeEnum;

	public AdjustCheckOperPersonValidator(AdjustOperTypeEnum operTypeEnum) {
		this.operTypeEnum = operTypeEnum;
	}
	@Override
	protected void beforeValidate() {
		super.beforeValidate();
		// All three parts must hold: the model is not in the user's limited-model list, CM038 is
		// true, and the operation is back, audit or auto-audit. For example, an audit on a model
		// in that list gives false whatever CM038 says.
		isNeedCheck = !MemberPermHelper.getLimitedModelListByUser().contains(getModelId())
				&& ConfigServiceHelper.getBoolParam(getModelId(), "CM038")
				&& (AdjustOperTypeEnum.BACKOPERATION == (operTypeEnum)
				|| AdjustOperTypeEnum.AUDITOPERATION == (operTypeEnum)
				|| AdjustOperTypeEnum.AUTOAUDITOPERATION == (operTypeEnum));
	}

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
    	if (isNeedCheck) {
			//自动审核才会存在这个问题
			if (AdjustOperTypeEnum.AUTOAUDITOPERATION == operTypeEnum
					&& !RptAdjustStatusEnum.COMMIT.status().equals(adjust.getString("status"))) {
				// For auto-audit, an entry not in committed status gets the CM038 message without
				// any submitter comparison, and the return stops a second copy of the message.
				addErrorMessage(adjust, ResManager.loadKDString(
						"CM038参数已开启，分录提交人与审核人及打回人不可相同。"
						, "AdjustCheckOperPersonValidator_1", "fi-bcm-business"));
				return;
			}
			Long submitter = AdjustmentServiceHelper.transformDimid(adjust, "submitter");
			Long currUserId = RequestContext.getOrCreate().getCurrUserId();
			// A null or zero submitter skips the comparison. The equals call compares Long values,
			// not references.
			if (submitter != null && submitter != 0 && currUserId.equals(submitter)){
				// Only a send-back of a committed entry by its own submitter is allowed; a
				// send-back of an audited entry by its submitter is still rejected.
				if (!(AdjustOperTypeEnum.BACKOPERATION == operTypeEnum
						&& RptAdjustStatusEnum.COMMIT.status().equals(adjust.getString("status")))) {
					//打回的上个状态是“已提交”，则允许相同
					addErrorMessage(adjust, ResManager.loadKDString(
							"CM038参数已开启，分录提交人与审核人及打回人不可相同。"
							, "AdjustCheckOperPersonValidator_1", "fi-bcm-business"));
				}
			}
		}
    }

	@Override
	protected String getValidatorKey() {
		return "AdjustCheckOperPersonValidator";
	}

}
