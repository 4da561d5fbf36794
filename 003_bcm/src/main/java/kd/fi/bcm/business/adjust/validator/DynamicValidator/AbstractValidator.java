/*
 * Base for validators over a Pair of adjustment header rows and a map from header id to its detail
 * rows. setCheckData adds every header id to the shared result's success ids and reads scenario,
 * year and period from the first header. validate runs validateSingle per header and turns detail
 * messages buffered in rowErrorCacher into one header message. afterValidate then removes headers
 * missing from the success ids, with their details, from those same list and map objects. Since
 * they belong to the executor's batch Pair, later validators see only headers that passed. An
 * error removes the header's id from the success ids unless the validator is warning-only, in
 * which case it is recorded as a warning.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjConsumer;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.validator.IValidator;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 校验器基类 <br/>
 * 校验结果支持抛错阻断、警告、记录日志。 <br/>
 * 校验项目分主表校验和明细表校验，<br/>
 * 当主表校验出错时，该分录及其明细不再参与后续校验。<br/>
 */
public abstract class AbstractValidator implements IValidator<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AbstractValidator.class);

    /**
     * Switched on through setOnlyWarning, for example by the executor's addOnlyWarningValidator.
     */
    private Boolean isOnlyWarning = false;

    /**
     * Taken from the first header only, so all headers in a batch are treated as sharing these
     * values; they stay null until a non-empty batch arrives.
     */
    private Long scene = null;
    private Long year = null;
    private Long period = null;

    private AdjustOperationContext ctx;

    private OperationResult validateResult;

    private AdjRecordLog adjLog;

    private List<DynamicObject> adjustDys;

    private Map<Long, List<DynamicObject>> adjustDatas;

    /**
     * Ids of detail rows reported through addRowErrorMsg; never cleared, so it grows across every
     * batch this instance checks.
     */
    private final Set<Long> errorDetailPkSet = new HashSet(50);

    /**
     * Holds detail-row messages for the current header only; validate flushes and empties it after
     * each header.
     */
    private final StringBuilder rowErrorCacher = new StringBuilder();


    @Override
    public void validate() {
        startWatch();
        beforeValidate();
        iterator((singleAdjust, singleAdjustDatas) -> {
            validateSingle(singleAdjust, singleAdjustDatas);
            // Two row messages for one header become a single concatenated error, which also
            // removes that header from the success ids.
            if (rowErrorCacher.length() > 0) {
                addErrorMessage(singleAdjust, rowErrorCacher.toString());
                rowErrorCacher.setLength(0);
            }
        });
        afterValidate();
        endWatch();
    }

    /**
     * Merges the existing success ids with this batch's header ids through a set, so no id appears
     * twice: existing {1,2} with batch {2,3} gives {1,2,3}. The validate result must already be
     * set.
     */
    private void initValidateResult(List<DynamicObject> adjustDys) {
        Set<Long> successPkId = new HashSet(adjustDys.size());
        getValidateResult().getSuccessPkIds().forEach(succ -> {
            successPkId.add(((Long) succ));
        });
        for (DynamicObject dy : adjustDys) {
            successPkId.add(dy.getLong("id"));
        }
        getValidateResult().getSuccessPkIds().clear();
        getValidateResult().getSuccessPkIds().addAll(successPkId);
    }

    @Override
    public void setCheckData(Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> checkData) {
        this.adjustDys = checkData.p1;
        this.adjustDatas = checkData.p2;
        // With no headers, the success ids and the scenario, year and period values are left
        // unchanged.
        if (CollectionUtils.isEmpty(adjustDys)) {
            return;
        }
        initValidateResult(this.adjustDys);
        DynamicObject adjust = adjustDys.get(0);
        scene = AdjustmentServiceHelper.transformDimid(adjust, "scenario");
        year = AdjustmentServiceHelper.transformDimid(adjust, "year");
        period = AdjustmentServiceHelper.transformDimid(adjust, "period");
    }

    protected void beforeValidate() {

    }

    protected abstract void validateSingle(DynamicObject adjust, List<DynamicObject> singleAdjustDatas);

    /**
     * Filtering happens only here, so an override that skips super leaves failed headers in place
     * for later validators.
     */
    protected void afterValidate() {
        // 剔除校验失败的分录，后续校验器不再处理
        getAdjustDys().removeIf(adjustDy -> {
            Long adjId = adjustDy.getLong("id");
            if (getValidateResult().getSuccessPkIds().contains(adjId)) {
                return false;
            } else {
                // The failed header's detail rows are dropped together with the header.
                getAdjustDatas().remove(adjId);
                return true;
            }
        });
        // The batch references are released after the run; getAdjustDys and getAdjustDatas return
        // null until the next setCheckData.
        this.adjustDys = null;
        this.adjustDatas = null;
    }


    protected void iterator(AdjConsumer adjConsumer) {
        // A header with no entry in the map gets an empty list, so validateSingle never receives a
        // null detail list.
        getAdjustDys().stream().forEach(adjustDy -> adjConsumer.accept(adjustDy, getAdjustDatas().getOrDefault(adjustDy.getLong("id"), Collections.emptyList())));
    }

    protected void addWarningMessage(DynamicObject adjust, String content) {
        addMessage(adjust, content, ErrorLevel.Warning);
    }

    protected void addErrorMessage(DynamicObject adjust, String content) {
        // In warning-only mode the header stays in the success ids.
        if (this.isOnlyWarning()) {
            addWarningMessage(adjust, content);
        } else {
            addMessage(adjust, content, ErrorLevel.Error);
            getValidateResult().getSuccessPkIds().remove(adjust.getLong("id"));
        }
    }

    protected boolean needCheck(DynamicObject rowData) {
        // Under btn_createlinkage, rows whose entrysource is in the link list are skipped; under
        // btn_adddiffentry, rows with entryrowtype "2" are skipped.
        if ("btn_createlinkage".equals(getOperationKey()) && EntrySourceEnum.getLinkListToString().contains(rowData.getString("entrysource")))
            return false;
        if ("btn_adddiffentry".equals(getOperationKey()) && "2".equals(rowData.getString("entryrowtype")))
            return false;
        return true;
    }

    private void startWatch() {
        if (DebugServiceHelper.isDebugModel()) {
            LOG.startWatch();
        }
    }

    private void endWatch() {
        if (DebugServiceHelper.isDebugModel()) {
            LOG.infoEnd(String.format("校验[%s]执行耗时", getValidatorKey()));
        }
    }

    /**
     * Uses the validateResult field directly, so setValidateResult must have been called. Only
     * errors carry the header id as pk value; warnings carry none.
     */
    protected void addMessage(DynamicObject adjust, String content, ErrorLevel errorLevel) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setErrorLevel(errorLevel.name());
        info.setEntityKey(getEntityKey());
        info.setTitle(getOperationKey());
        // The header number goes in front: number A1 with content x gives "A1:x".
        info.setMessage(DynUtils.getProperty(adjust, "number") + ":".concat(content));
        if (ErrorLevel.Warning == errorLevel) {
            getAdjLog().addWarningMsg(info.getMessage());
        } else {
            info.setPkValue(DynUtils.getProperty(adjust, "id"));
            getAdjLog().addErrorMsg(info.getMessage());
        }

        this.validateResult.addErrorInfo(info);
    }

    public AdjRecordLog getAdjLog() {
        // Created on demand when the executor supplies no log, so messages can always be recorded.
        if (adjLog == null) {
            adjLog = new AdjRecordLog();
        }
        return adjLog;
    }

    protected void addRowErrorMsg(DynamicObject rowData, String content) {
        // Each message is prefixed with the row's group number and sequence, and the row id is
        // recorded in errorDetailPkSet.
        this.rowErrorCacher.append(String.format(ResManager.loadKDString("分组号为%1$s序号为%2$s的明细分录", "AbstractValidator_0", "fi-bcm-business", new Object[0]), DynUtils.getProperty(rowData, "groupnum"), DynUtils.getProperty(rowData, "dseq")));
        this.rowErrorCacher.append(content);
        this.errorDetailPkSet.add(DynUtils.getProperty(rowData, "id"));
    }

    protected boolean isZero(BigDecimal value) {
        // Null counts as zero, and compareTo ignores scale, so 0.00 is also zero.
        return value == null || BigDecimal.ZERO.compareTo(value) == 0;
    }

    @Override
    public void setValidateResult(OperationResult validateResult) {
        this.validateResult = validateResult;
    }

    public OperationResult getValidateResult() {
        return validateResult;
    }

    protected String getOperationKey() {
        return (String) this.ctx.getProperty("OperationKey");
    }

    protected abstract String getValidatorKey();

    public String getEntityKey() {
        return "bcm_rptadjust";
    }

    protected long getModelId() {
        return getSctx().getModel();
    }

    protected String getModelNum() {
        return getSctx().getModelNumber();
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    protected SchemeContext getSctx() {
        return this.getCtx().getSctx();
    }

    @Override
    public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public List<DynamicObject> getAdjustDys() {
        return adjustDys;
    }

    public Map<Long, List<DynamicObject>> getAdjustDatas() {
        return adjustDatas;
    }

    public Long getScene() {
        return scene;
    }

    public Long getYear() {
        return year;
    }

    public Long getPeriod() {
        return period;
    }

    @Override
    public void setAdjLog(AdjRecordLog adjLog) {
        this.adjLog = adjLog;
    }

    @Override
    public Boolean isOnlyWarning() {
        return isOnlyWarning;
    }

    @Override
    public void setOnlyWarning(Boolean onlyWarning) {
        this.isOnlyWarning = onlyWarning;
    }

    protected AdjustOperTypeEnum getOperationType() {
        return getCtx().getOperTypeEnum();
    }


    @Override
    public Boolean isContinueValidate(Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> checkData) {
        // Skips the run when there are no headers, for example after earlier validators have
        // removed every row.
        if (checkData == null || checkData.p1 == null || checkData.p1.size() < 1) {
            return false;
        }
        return true;
    }

    public Set<Long> getErrorDetailPkSet() {
        return errorDetailPkSet;
    }

    protected <T> T loadFromCache(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        // Delegates to the context's cache, keyed by the given string.
        return this.ctx.getUsetObjectFromCache(key, loader);
    }
}
