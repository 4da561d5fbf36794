/*
 * Reverses flow steps on adjustment records: cancel-commit returns them to SAVE, cancel-ratify to
 * COMMIT, and send-back to BACK. It reuses AdjustFlowOperation's execution but replaces the target
 * status, the validators and the after-step. For send-back, the only type for which isSysToMDD is
 * true, an extra validator collects the records shared from each source record. It validates them,
 * reports their failures on the source record, and stores the remaining share-to-source map in the
 * context under "shareRecords". afterExcute reads that map back to handle share entries, clears
 * the share-org column, runs doSysToMdd and backs out linkage adjustments. The two cancel types
 * only rewrite status columns through batchUpdateAdjustStatus.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.CslSchemeAdjustShareHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckOperPersonValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckRelativeDataValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustFlowStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 反确认、反批准、打回
 *
 */
public class AdjustFlowCancelOperation extends AdjustFlowOperation {
    /**
     * Key under which the share validator stores the share-to-source map and afterExcute reads it
     * back.
     */
    private static final String SHARE_RECORDS_CACHE = "shareRecords";

    public AdjustFlowCancelOperation(Long modelId, List<Long> pkids, AdjustOperTypeEnum opType) {
        super(modelId, pkids, opType);
    }

    @Override
    protected void beforeExcute() {
        // Any other operation type throws, so this class accepts only the three reversing types;
        // tarStatus is also used as the log text in afterExcute.
        switch (getOperationType()) {
        case CANCELCOMITOPERATION:
            tarStatus = RptAdjustStatusEnum.SAVE;
            break;
        case CANCELRATIFYOPERATION:
            tarStatus = RptAdjustStatusEnum.COMMIT;
            break;
        case BACKOPERATION:
            tarStatus = RptAdjustStatusEnum.BACK;
            break;
        default:
            throw new KDBizException("only support cancel operation");
        }
    }

    @Override
    protected boolean isSysToMDD() {
        // Only send-back takes the sys-to-MDD path; cancel-commit and cancel-ratify go through the
        // SQL status update instead.
        return AdjustOperTypeEnum.BACKOPERATION == getOperationType();
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        // super.onAddValidators is not called, so the not-null and dimension-member checks added
        // by AdjustFlowOperation are absent here; the operation key is set from the operation
        // type.
        e.setOperationKey(getOperationType().getOperation());
        e.addValidator(new AdjustFlowStatusValidator());
        e.addValidator(new AdjustCheckRelativeDataValidator());
        e.addValidator(new AdjustCheckPermValidator());
        e.addValidator(new AdjustCheckArchiveStatusValidator());
        e.addValidator(new AdjustCheckOperPersonValidator(getOperationType()));
        e.addValidator(new AdjustSceneVersionValidator());
        if (isSysToMDD()) {
            e.addValidator(new AdjustCheckDataSysToMDDValidator());
            // 增加共享分录的验证
            e.addValidator(new AbstractValidator() {
                @Override
                protected void beforeValidate() {
                    // Loads only the selected records whose entrysource is "0" or "2", together
                    // with their share entries.
                    DynamicObject[] query = BusinessDataServiceHelper.load("bcm_rptadjust",
                            "allshareorg, process, shareentry.shareadjust,model,number,id",
                            new QFilter("id", "in", AdjustFlowCancelOperation.this.getPkids()).and("entrysource", "in",
                                    new String[] { "0", "2" }).toArray());
                    if (query.length > 0) {
                        // Maps each shared record id to the source record that lists it; if two
                        // sources list the same shared record, the later one loaded overwrites the
                        // earlier.
                        Map<Long, DynamicObject> share2SrcMap = Maps.newHashMap();
                        for (DynamicObject q : query) {
                            DynamicObjectCollection shareEntry = q
                                    .getDynamicObjectCollection("shareentry");
                            shareEntry.forEach(v -> {
                                DynamicObject shareAdjust = v
                                        .getDynamicObject("shareadjust");
                                if (shareAdjust != null) {
                                    share2SrcMap.put(shareAdjust.getLong("id"), q);
                                }
                            });
                        }
                        // Shared records are checked against a fresh OperationResult with only the
                        // archive-status and sys-to-MDD validators, so their results do not mix
                        // into this operation's result.
                        OperationResult tempResult = AdjustmentServiceHelper.checkAdjustByValidator(
                                getModelId(), new ArrayList<>(share2SrcMap.keySet()), e -> {
                                    e.setValidateResult(new OperationResult());
                                    e.addValidator(new AdjustCheckArchiveStatusValidator());
                                    e.addValidator(new AdjustCheckDataSysToMDDValidator());
                                });
                        tempResult.getAllErrorInfo().stream().forEach(e -> {
                            // Removing the failing shared record from the map keeps it out of
                            // handleShareEntry; the error is reported on the source record with
                            // the shared record's message inserted into the format.
                            DynamicObject dy = share2SrcMap.remove(e.getPkValue());
                            addErrorMessage(dy, String.format(ResManager.loadKDString("的共享分录%s",
                                    "AdjustFlowCancelOperation_1", "fi-bcm-business"), e.getMessage()));
                        });
                        // The map is stored only when at least one source record was loaded;
                        // afterExcute reads it under the same key.
                        getCtx().addUserObject(SHARE_RECORDS_CACHE, share2SrcMap);
                    }
                }

                @Override
                protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
                }

                @Override
                protected String getValidatorKey() {
                    return "AdjustFlowCancelOpartion.ShareValidtor";
                }
            });
        }
    }

    @Override
    protected void afterExcute() {
        // When nothing succeeded, both branches are skipped and only the operation log is written.
        if (getOperationResult().getSuccessPkIds().size() > 0) {
            if (isSysToMDD()) {
                //打回单独计算。
                Map<Long, DynamicObject> share2SrcMap = (Map) actx.getProperty(SHARE_RECORDS_CACHE);
                // Order matters here: share entries are handled first, then the share-org column
                // is cleared, then doSysToMdd runs with false (the audit path in the parent passes
                // true), and finally linkage adjustments are backed out.
                CslSchemeAdjustShareHelper.handleShareEntry(getModelId(), getScene(), getYear(),
                        getPeriod(), share2SrcMap);
                batchUpdateSrcAdjustStatus();
                List<Long> pks = getOperationResult().getSuccessPkIds().parallelStream()
                        .map(LongUtil::toLong).collect(Collectors.toList());
                AdjustCheckServiceHelper.doSysToMdd(getModelId(), getScene(), getYear(), getPeriod(),
                        pks, false, getRecordLog());
                LinkageMappingServiceHelper.backLinkLinkageAdjust(getModelId(), getScene(), getYear(), getPeriod(), pks);
            } else {
                batchUpdateAdjustStatus(getOperationResult().getSuccessPkIds());
            }
        }
        // The log is written for all selected pkids, even when none succeeded.
        writeOperationLog(getOperationResult(), getModelId(), getPkids(), tarStatus.text());
    }

    /**
     * Sets fallshareorg to a single space on every successful record, then clears the
     * bcm_rptadjust cache so later loads see the new value.
     */
    private void batchUpdateSrcAdjustStatus() {
        // Guard against an empty list, which would otherwise produce an empty IN clause.
        if (getOperationResult().getSuccessPkIds().isEmpty()) {
            return;
        }
        // Ids are turned into distinct strings and joined directly into the SQL IN list.
        String[] succids = getOperationResult().getSuccessPkIds().stream()
                .map(Object::toString).distinct().toArray(String[]::new);
        DB.execute(BCMConstant.DBROUTE,
                new StringBuilder().append("update t_bcm_rptadjust set fallshareorg = ' ' ")
                        .append(" where fid in (").append(String.join(",", succids)).append(")")
                        .toString());
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
    }
}
