/*
 * Runs a batch operation over adjustment documents as a template method. Subclasses add
 * validators, prepare query fields and handle each document with its detail rows, while this class
 * drives batches, transactions, result reporting and optional mutex release. excute sets the
 * operation type, registers validators, calls beforeExcute and builds the query parameter. It then
 * processes each batch delivered by AdjustOperationThreadHelper inside its own transaction. The
 * OperationResult and AdjRecordLog are shared state that the add*Oper helpers update, and
 * asynexcute swaps in a different log before calling excute.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.model.IOriginalSign;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustMutexLockedCheckValidator;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

public abstract class AbstractAdjustOperation implements IOriginalSign {
    private String originalSign;
    private final Long modelId;
    private final String modelNum;
    private List<Long> pkids;
    protected AdjustOperationContext actx;
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(true, this.getClass());
    protected AdjRecordLog recordLog = new AdjRecordLog();
    /**
     * Collects success ids and error infos; the validator executor writes into the same object, so
     * replacing it also requires rebinding the executor.
     */
    private OperationResult op = new OperationResult();
    private final AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validatorExecute;

    /**
     * When true, a lock-check validator is added and the held locks are released after each batch.
     */
    private boolean isOpenMutex = false;

    /**
     * Builds the context and validator executor before the result, because
     * initializeOperationResult binds the result to that executor. pkids must not be null, since
     * its size becomes the bill count.
     */
    protected AbstractAdjustOperation(Long modelId, List<Long> pkids) {
        this.pkids = pkids;
        this.modelId = modelId;
        this.modelNum = MemberReader.findModelNumberById(modelId);
        this.actx = new AdjustOperationContext(modelId);
        this.validatorExecute = new AdjustValidatorExecute<>(actx);
        initializeOperationResult();
    }

    protected final void initializeOperationResult() {
        op = new OperationResult();
        op.setBillCount(pkids.size());
        validatorExecute.setValidateResult(op);
    }

    /**
     * Validators must be registered before the batches run; the mutex check is added ahead of the
     * subclass validators.
     */
    public void excute() {
        if (openMutex()){
            validatorExecute.addValidator(new AdjustMutexLockedCheckValidator());
        }

        actx.setOperTypeEnum(getOperationType());
        onAddValidators(validatorExecute);
        beforeExcute();

        AtomicInteger lastSuccessCount = new AtomicInteger();

        // 组装后续要用的查询调整单参数
        AdjustOperQueryParam queryParam = new AdjustOperQueryParam(true, 0);
        // getModelId throws when the model id is null or 0, so the run stops here before any batch
        // is queried.
        queryParam.setModelId(getModelId());
        onPrepareQueryParam(queryParam);
        // Runs after the subclass hook, so the common fields are added only when the subclass
        // asked for some fields.
        afterPrepareQueryParam(queryParam);

        // The callback runs once per batch with the adjustment headers and a map from header id to
        // that header's detail rows.
        AdjustOperationThreadHelper.groupAdjustList(pkids, queryParam, (adjustDys, adjustDatas) -> {
            // Success count before this batch, restored if the batch is rolled back.
            lastSuccessCount.set(this.getRecordLog().getSuccessConut().get());

            // Ids are captured before the removeIf below empties the header list, so a rollback
            // can still take them out of the success list.
            Set<String> ajustIdset = adjustDys.parallelStream().map(p -> p.getString("id")).collect(Collectors.toSet());
            try (TXHandle tx = TX.required()) {
                try {
                    validatorExecute.excute(Pair.onePair(adjustDys, adjustDatas));

                    // Every element returns true, so the list is emptied as documents are handled,
                    // and each document's entries are also taken out of the map. A throw from one
                    // document is caught here and recorded as that document's error, so the others
                    // still run in the same transaction.
                    adjustDys.removeIf(elim-> {
                        long id = elim.getLong("id");
                        String number = elim.getString("number");

                        List<DynamicObject> entries = adjustDatas.remove(id);
                        try {
                            if (entries == null || entries.isEmpty()) {
                                addErrorOper(number, id, ResManager.loadKDString("不存在明细分录，不能进行操作。", "AbstractAdjustOperation_0",
                                        "fi-bcm-business", new Object[0]));
                            } else {
                                dealAdjustDatas(elim, entries);

                                // Subclasses that need it run afterExcute after each document, as
                                // well as once after the loop.
                                if (this.needBatchExcute()) {
                                    afterExcute();
                                }
                            }
                        }catch (Throwable t) {
                            addErrorOper(number, id, AdjustmentServiceHelper.toString_Adj(t));
                        }
                        return true;
                    });

                    afterExcute();

                } catch (Throwable t) {
                    // Reached when validation or the final afterExcute throws: the whole batch
                    // transaction is marked for rollback, and the batch's counts and success ids
                    // are undone.
                    tx.markRollback();
                    String errorMsg = AdjustmentServiceHelper.toString_Adj(t);
                    this.getRecordLog().setSuccessConut(lastSuccessCount.get());
                    this.getRecordLog().addErrorMsg(errorMsg);
                    this.getOperationResult().setMessage(errorMsg);

                    // 既然后续失败了，就把前面成功的，都移除了吧，都不要成功了
                    ajustIdset.stream().forEach(e -> this.getOperationResult().getSuccessPkIds().remove(LongUtil.toLong(e)));
                    // Overall success turns false only when no id from any batch is left in the
                    // success list.
                    if (this.getOperationResult().getSuccessPkIds().isEmpty()) {
                        this.getOperationResult().setSuccess(false);
                    }
                    this.getOperationResult().setShowMessage(true);

                    log.error(t);

                } finally {
                    // Runs after every batch, whether or not it succeeded.
                    releaseMutex();
                }
            }
        });
    }

    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {

    }

    /**
     * Adds the id, number, scenario, year and period fields only when some adjust field was
     * already requested. It likewise adds id and adjust.id for entries only when some entry field
     * was requested, so the handlers can read them.
     */
    private void afterPrepareQueryParam(AdjustOperQueryParam queryParam) {
        if (queryParam.hasAdjustField()) {
            // 后续可能会有用到的字段，先加上
            queryParam.addAdjustField("id");
            queryParam.addAdjustField("number");
            queryParam.addAdjustField("scenario.id");
            queryParam.addAdjustField("year.id");
            queryParam.addAdjustField("period.id");
        }
        if (queryParam.hasEntryField()) {
            queryParam.addEntryField("id");
            queryParam.addEntryField("adjust.id");
        }
    }

    protected boolean needBatchExcute() {
        return false;
    }

    protected void onAddValidators(AdjustValidatorExecute e){}

    protected void releaseMutex(){
        // Releases the locks recorded under successMutex in the context, then removes the key so a
        // later batch does not release them again.
        if (openMutex() && actx.getUserObject().containsKey("successMutex")){
            AdjustmentServiceHelper.batchRelease(actx.getUserObject("successMutex").parallelStream().map(Object::toString).collect(Collectors.toList()));
            actx.getUserObject().removeAll("successMutex");
        }
    }

    protected abstract void beforeExcute();

    protected abstract void dealAdjustDatas(DynamicObject adjust, List<DynamicObject> entries);

    protected abstract void afterExcute();

    protected abstract Map<String, Object> createRecordParam();

    protected abstract AdjustOperTypeEnum getOperationType();

    /**
     * Hands excute to a background runner along with the record parameters. The runner's log
     * replaces recordLog and is given to the validator executor before excute, so counts and
     * messages land in that log.
     */
    public void asynexcute() {
        AdjustOperationThreadHelper.excuteInThread(getOperationType(), createRecordParam(), new OperationRunable() {

            @Override
            public int getCount() {
                return getPkids().size();
            }

            @Override
            public void run(Map<String, Object> params, AdjRecordLog log) {
                AbstractAdjustOperation.this.recordLog = log;
                validatorExecute.setAdjLog(log);

                excute();
            }
        });
    }

    /**
     * Prefixes the message with the document number, so number ADJ-1 and msg x give "ADJ-1 : x".
     * The id leaves the success list, and the error goes into both the result and the record log.
     */
    protected void addErrorOper(String number, Long id, String msg) {
        msg = String.format("%s : %s", number, msg);
        this.getOperationResult().getSuccessPkIds().remove(id);
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setMessage(msg);
        if (getOperationType() != null) {
            operateErrorInfo.setTitle(getOperationType().getName());
        }
        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        this.getOperationResult().addErrorInfo(operateErrorInfo);
        this.getRecordLog().addErrorMsg(msg);
    }

    /**
     * Same formatting as addErrorOper but at warning level, and the id stays in the success list.
     */
    protected void addWarnOper(String number, Long id, String msg) {
        msg = String.format("%s : %s", number, msg);
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setMessage(msg);
        if (getOperationType() != null) {
            operateErrorInfo.setTitle(getOperationType().getName());
        }
        operateErrorInfo.setErrorLevel(ErrorLevel.Warning.name());
        this.getOperationResult().addErrorInfo(operateErrorInfo);
        this.getRecordLog().addWarningMsg(msg);
    }

    /**
     * The id is listed only once, while the record log success count rises on every call.
     */
    protected void addSuccessOper(Long id) {
        if(!this.getOperationResult().getSuccessPkIds().contains(id)){
            this.getOperationResult().getSuccessPkIds().add(id);
        }
        this.getRecordLog().addSuccessCount();
    }

    protected AdjRecordLog getRecordLog() {
        return recordLog;
    }

    /**
     * Throws a business exception when the model id is null or 0.
     */
    protected Long getModelId() {
        if (modelId == null || modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空。", "AbstractAdjustOperation_1",
                    "fi-bcm-business", new Object[0]));
        }
        return modelId;
    }

    protected String getModelNum() {
        return modelNum;
    }

    protected List<Long> getPkids() {
        return pkids;
    }

    protected void setPkids(List<Long> pkids) {
        this.pkids = pkids;
    }

    public OperationResult getOperationResult() {
        return op;
    }

    /**
     * Unlike initializeOperationResult, marks the fresh result successful. It must be rebound to
     * the validator executor so that later validation writes into it.
     */
    protected void clearOperationRseult() {
        this.setOp(new OperationResult());
        op.setBillCount(pkids.size());
        op.setSuccess(true);
        validatorExecute.setValidateResult(op);
    }

    protected void setOp(OperationResult op) {
        this.op = op;
    }

    private boolean openMutex() {
        return isOpenMutex;
    }

    public void setOpenMutex(boolean openMutex) {
        isOpenMutex = openMutex;
    }

    protected AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> getValidatorExecute() {
        return validatorExecute;
    }

    @Override
    public String getOriginalSign() {
        return this.originalSign;
    }

    @Override
    public void setOriginalSign(String originalSign) {
        this.originalSign = originalSign;
    }

    public AdjRecordLog getAdjLog() {
        return this.recordLog;
    }
}
