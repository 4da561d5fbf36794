/*
 * Rejects adjustment entries whose origin or related entries forbid the current operation.
 * beforeValidate picks the batch's LINK-source entries and asks AdjustmentServiceHelper in one
 * call whether their source entries are audited, keeping the results by entry id. validateSingle
 * then runs three checks in order: share entries allow only send-back, linked entries need an
 * audited source, and automatic entries need operable row sources or CM003. It stops at the first
 * failure, so each entry gets at most one message.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 相关数据校验
 */
public class AdjustCheckRelativeDataValidator extends AbstractValidator {

    /**
     * Stays null when getAdjustDys holds no LINK entry; checkLinkAdjust reads it only after
     * isNotSource holds.
     */
    private Map<Long, Boolean> checkSourceAdjustResult;

    @Override
    protected void beforeValidate() {
        super.beforeValidate();
        List<DynamicObject> notSourceAdjustList = getAdjustDys().stream()
                .filter(this::isNotSource)
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(notSourceAdjustList)) {
            // The new OperationResult passed here is not kept; only the returned map is used.
            checkSourceAdjustResult = AdjustmentServiceHelper.batchCheckSourceAdjust(notSourceAdjustList,
                    RptAdjustStatusEnum.AUDIT, new OperationResult());
        }
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // Order matters: a share entry that fails is not checked for links or auto sources.
        if (!checkShareAdjust(adjust)) {
            return;
        }
        if (!checkLinkAdjust(adjust)) {
            return;
        }
        if (!checkAutoAdjust(adjust, adjustDataList)) {
            return;
        }
    }

    private boolean checkAutoAdjust(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // An empty source type is treated like AUTO. Each row's entrysource is parsed as an
        // integer, and the first one that checkCanOperAutoElim refuses decides the message:
        // RULECREATE gets the rule message, and any other value gets the CM003 hint.
        String sourceType = (String) DynUtils.getProperty(adjust, "sourcetype");
        if (StringUtils.isEmpty(sourceType)
                || ElimRptAdjSourceTypeEnum.AUTO.getValue() == Integer.parseInt(sourceType)) {
            Optional<Integer> first = adjustDataList.stream()
                    .map(row -> Integer.parseInt((String) DynUtils.getProperty(row, "entrysource")))
                    .filter(entrysource -> !this.getCtx().checkCanOperAutoElim(entrysource)).findFirst();
            if (first.isPresent()) {
                if (EntrySourceEnum.RULECREATE.getValue() == first.get()) {
                    addErrorMessage(adjust, ResManager.loadKDString("不可操作规则生成的分录。",
                            "AdjustFlowStatusValidator_1", "fi-bcm-business"));
                } else {
                    addErrorMessage(adjust, ResManager.loadKDString("自动分录不可修改，请启用体系参数CM003设置后再执行打回操作。",
                            "AdjustSaveOperation_21", "fi-bcm-business"));
                }
                return false;
            }
        } else if (ElimRptAdjSourceTypeEnum.SHEETINV.getValue() == Integer.parseInt(sourceType)
                && !ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003", ChildConfigEnum.INVAUTOCREATE.getBusinesstypevalue())) {
            // A SHEETINV entry is blocked unless the CM003 child parameter for INVAUTOCREATE is
            // on; other source types pass.
            addErrorMessage(adjust, ResManager.loadKDString("自动分录不可修改，请启用体系参数CM003设置后再执行打回操作。",
                    "AdjustSaveOperation_21", "fi-bcm-business"));
            return false;
        }
        return true;
    }

    private boolean checkShareAdjust(DynamicObject adjust) {
        // An entry counts as shared if sourcetype is SHARE or the header entrysource is SHARE or
        // SHARE_LINKAGE.
        boolean isShare = ElimRptAdjSourceTypeEnum.SHARE.getValue() == adjust.getInt("sourcetype") || ElimHeaderSourceEnum.SHARE.getValue().equals(adjust.getString("entrysource")) || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(adjust.getString("entrysource"));
        if (!AdjustOperTypeEnum.BACKOPERATION.getOperation().equals(getOperationKey()) && isShare) {
            addErrorMessage(adjust, ResManager.loadKDString("共享分录只能进行打回操作。",
                    "AdjustSaveOperation_20", "fi-bcm-business"));
            return false;
        }
        return true;
    }

    private boolean checkLinkAdjust(DynamicObject adjust) {
        // An id missing from the map defaults to true, so a linked entry without a batch result
        // passes.
        if (isNotSource(adjust) && !checkSourceAdjustResult.getOrDefault(adjust.getLong("id"), true)) {
            addErrorMessage(adjust, ResManager.loadKDString("当前联动分录所属源分录不是审核状态，无法执行相应操作。",
                    "AdjustFlowStatusValidator_2", "fi-bcm-business"));
            return false;
        }
        return true;
    }

    /**
     * True only for the LINK source type, which marks the linked entries checked against their
     * source entry.
     */
    private boolean isNotSource(DynamicObject adjust) {
        return ElimRptAdjSourceTypeEnum.LINK.getValue() == adjust.getInt("sourcetype");
    }


    @Override
    protected String getValidatorKey() {
        return "AdjustCheckRelativeDataValidator";
    }
}
