/*
 * Rebuilds linkage child entries for a batch of adjustment records in one model, scene, year and
 * period. The validators added in onAddValidators report errors for records whose link-create type
 * is COMMONADJUST or whose status is not back, save or temp-save. dealAdjustDatas only marks each
 * record that reaches it as successful. afterExcute then passes all successful ids in one call to
 * LinkageMappingService.rebuildLinkage and turns the errors it returns into warnings.
 * createRecordParam supplies the model, scenario, year and period for the operation record.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustMutexLockedCheckValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 重建联动子分录数据
 *
 */
public class AdjustCreateLinkageOperation extends AbstractAdjustOperation {
    /**
     * Passed unchanged to LinkageMappingService in afterExcute; the constructor always overwrites
     * the true default.
     */
    private boolean isKeepModified = true;
    protected long year;
    protected long period;
    protected long scene;

    /**
     * 只有这三种状态,才能生成联动分录
     */
    private final List<String> availableStatus = Arrays.asList(RptAdjustStatusEnum.BACK.status(),
                                                               RptAdjustStatusEnum.SAVE.status(),
                                                               RptAdjustStatusEnum.TEMPSAVE.status());

    /**
     * Scene, year and period are used exactly as given, both for the rebuild and for the operation
     * record; they are not looked up from the selected records.
     */
    public AdjustCreateLinkageOperation(Long modelId, long scene, long year, long period, List<Long> pkids,
                                        boolean isKeepModified) {
        super(modelId, pkids);
        this.year = year;
        this.period = period;
        this.scene = scene;
        this.isKeepModified = isKeepModified;
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        super.onAddValidators(e);
        e.addValidator(new AdjustMutexLockedCheckValidator());
        e.addValidator(new AdjustCheckPermValidator());
        // Missing data and unknown dimension members are registered as warning-only checks, while
        // the lock, permission and scene-version checks are registered as errors.
        e.addOnlyWarningValidator(new AdjustCheckDataNotNullValidator());
        e.addOnlyWarningValidator(new AdjustCheckDimMemValidator());
        e.addValidator(new AdjustSceneVersionValidator());
        e.addValidator(new AbstractValidator() {
            @Override
            protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
                // Returns after this error, so a record gets at most one message from this
                // validator even if its status is also invalid.
                if (AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(adjust.getString("linkcreatetype"))) {
                    addErrorMessage(adjust,
                            ResManager.loadKDString("联动生成方式为不生成联动分录的分录不允许生成联动数据。", "AdjustCreateLinkageOperation_0", "fi-bcm-business", new Object[0]));
                    return;
                }
                // The status is compared as a string against availableStatus, so any status other
                // than BACK, SAVE or TEMPSAVE produces this error.
                if (!availableStatus.contains(adjust.getString("status"))) {
                    addErrorMessage(adjust, ResManager.loadKDString("只有打回，暂存和保存状态的分录才能生成联动分录。", "AdjustCreateLinkageOperation_1", "fi-bcm-business", new Object[0]));
                }
            }

            @Override
            protected String getValidatorKey() {
                return "AdjustCreateLinkageValidator";
            }
        });
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.CREATE_LINKAGE_OPERATION;
    }

    @Override
    protected void beforeExcute() {

    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        // No per-record work is done here; marking the record successful defers the rebuild to
        // afterExcute, so it runs once for the whole batch.
        addSuccessOper(adjustDy.getLong("id"));
    }

    @Override
    protected void afterExcute() {
        // Success ids are held as Objects and are converted to Long before they go to
        // LinkageMappingService.
        List<Long> pks = getOperationResult().getSuccessPkIds().parallelStream().map(LongUtil::toLong)
                .collect(Collectors.toList());
        // When no record passed validation, the rebuild is skipped entirely.
        if (!pks.isEmpty()) {
            LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(), year,
                    scene, period, pks, isKeepModified);
            LinkageDataCollector dataCollector = linkageMappingService.rebuildLinkage();
            // Each rebuild error becomes a warning with an empty key, attached to the record given
            // by its pk value, which is cast to Long.
            dataCollector.getOperationResult().getAllErrorInfo().forEach(p -> {
                addWarnOper("", (Long) p.getPkValue(), p.getMessage());
            });
        }
    }

    @Override
    protected Map<String, Object> createRecordParam() {
        Map<String, Object> param = new HashMap<>(16);
        param.put("model", getModelId());
        param.put("scenario", scene);
        param.put("year", year);
        param.put("period", period);
        return param;
    }
}
