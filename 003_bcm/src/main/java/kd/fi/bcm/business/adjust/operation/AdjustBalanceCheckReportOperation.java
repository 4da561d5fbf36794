/*
 * Checks the debit/credit balance of each selected adjustment and records the result as a report
 * operation. A permission validator gates the run, and onPrepareQueryParam loads the adjustment
 * and entry fields the check reads. beforeExcute creates the balance service, and dealAdjustDatas
 * turns each unbalanced group into a warning while still counting the adjustment as a success. The
 * scenario, year and period given to the constructor are written only into the record parameters.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 调整借贷平衡 ------- 校验并生成报告
 */
public class AdjustBalanceCheckReportOperation extends AbstractAdjustOperation {

    private final long scenario;
    private final long year;
    private final long period;

    private AdjustBalanceCheckService adjustBalanceCheckService;

    /**
     * Scenario, year and period are unboxed into primitive fields, so a null argument throws here.
     */
    public AdjustBalanceCheckReportOperation(Long modelId, Long scenario, Long year, Long period, List<Long> pkids) {
        super(modelId, pkids);
        this.scenario = scenario;
        this.year = year;
        this.period = period;
    }


    /**
     * Only permissions are validated here, so unbalanced data never stops an adjustment from being
     * processed.
     */
    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        // 权限校验
        e.addValidator(new AdjustCheckPermValidator(Boolean.FALSE));
    }

    @Override
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        queryParam.setLoadType(2);
        queryParam.addAdjustField("process");
        queryParam.addAdjustField("entity");
        queryParam.addAdjustField("sourcetype");
        queryParam.addAdjustField("multiplecurrency");
        queryParam.addAdjustField("cvtbeforecurrency");
        queryParam.addAdjustField("balancetype");

        // 预读维度字段
        actx.getSctx().getDimensions().stream().forEach(e -> {
            // For each model dimension, both the mapped entry field and its .number sub-field are
            // loaded.
            String fieldmapped = e.getFieldmapped();
            queryParam.addEntryField(fieldmapped);
            queryParam.addEntryField(fieldmapped + ".number");
        });

        queryParam.addEntryField("id");
        queryParam.addEntryField("adjust");
        queryParam.addEntryField("adjust.id");
        queryParam.addEntryField("adjust.entity");
        queryParam.addEntryField("isdefaultcurrency");
        queryParam.addEntryField("entrysource");
        queryParam.addEntryField("entryrowtype");
        queryParam.addEntryField("groupnum");
        queryParam.addEntryField("entity");
        queryParam.addEntryField("merge");
        queryParam.addEntryField("merge.number");
        queryParam.addEntryField("dseq");
        queryParam.addEntryField("groupnum");
        queryParam.addEntryField("cvtbeforecredit");
        queryParam.addEntryField("credit");
        queryParam.addEntryField("cvtbeforedebit");
        queryParam.addEntryField("debit");
    }

    @Override
    protected void beforeExcute() {
        // Created once per run, before any adjustment is handled, and reused by every
        // dealAdjustDatas call.
        adjustBalanceCheckService = new AdjustBalanceCheckService(getModelId());
    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        Map<String, AdjustBalanceCheckModel> res = adjustBalanceCheckService.checkAdjustBalance(adjustDy, adjustDatas);

        // The stored balance type index is turned into the enum that getNonBalanceDataWithInfo
        // uses together with the check results.
        BalanceTypeEnum enumByIndex = BalanceTypeEnum.getEnumByIndex(adjustDy.getInt("balancetype"));
        //分组不平衡
        List<String> infos = adjustBalanceCheckService.getNonBalanceDataWithInfo(enumByIndex, res);
        //添加不平衡数据
        infos.stream().forEach(e -> addWarnOper(adjustDy.getString("number"), adjustDy.getLong("id"), e));

        // Added whether or not warnings were found, so an unbalanced adjustment still ends as a
        // success with warnings attached.
        addSuccessOper(adjustDy.getLong("id"));
    }

    @Override
    protected void afterExcute() {
    }

    /**
     * Supplies the record with the keys model, scenario, year and period.
     */
    @Override
    protected Map<String, Object> createRecordParam() {
        Map<String, Object> param = new HashMap<>();
        param.put("model", getModelId());
        param.put("scenario", scenario);
        param.put("year", year);
        param.put("period", period);

        return param;
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.CHECK_BALANCE_OPERATION;
    }

}
