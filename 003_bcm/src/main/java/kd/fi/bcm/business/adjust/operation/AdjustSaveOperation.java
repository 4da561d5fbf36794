/*
 * Saves adjustment headers and their detail rows in two passes: first the headers whose source
 * type is not LINK, then the LINK ones, each pass running the inherited flow through
 * super.excute(). During the flow, dealAdjustDatas stores each header with its rows in the context
 * under RPTADJUST_RECORDS. afterExcute then rebuilds linkage rows (source pass only), regenerates
 * rate difference rows, optionally renumbers rows, checks balance, stamps header fields and saves
 * headers and rows in batches. Errors and success ids from both passes are merged into the shared
 * op result, which is handed on through setOp and used for the operation log.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 调整分录保存实现类
 */
public class AdjustSaveOperation extends AdjustFlowOperation {

    /**
     * Set at the start of each pass: true for the non-LINK pass. Only that pass runs the balance
     * check and the linkage rebuild.
     */
    private boolean isSource;
    /**
     * Collects errors and success ids across both passes. Its bill count is the total number of
     * ids passed in.
     */
    protected OperationResult op = new OperationResult();
    /**
     * Keeps the full id list. setPkids narrows the inherited flow to one pass, but every pass
     * filters from this list, and the log reports on it.
     */
    private final List<Long> allElimIds;
    protected AdjustDataSaveParam dataSaveParam;

    /**
     * Stays null when auto-creation is off or when construction failed. generateAdjustRateDiff
     * turns the null into a warning.
     */
    private AdjustRateDiffCreateService rateDiff;

    private AdjustBalanceCheckService balanceCheckService;

    /**
     * A KDBizException from building the rate difference service is only logged. rateDiff then
     * stays null and the problem shows up later as a warning, without stopping construction.
     */
    public AdjustSaveOperation(Long modelId, List<Long> pkids, AdjustDataSaveParam dataSaveParam) {
        super(modelId, pkids, AdjustOperTypeEnum.SAVEOPERATION);
        this.dataSaveParam = dataSaveParam;
        this.allElimIds = pkids;
        this.op.setBillCount(pkids.size());
        if(dataSaveParam.isAutoCreateRiff() ) {
            try{
                this.rateDiff = new AdjustRateDiffCreateService(modelId, this.getScene(), this.getYear(), this.getPeriod());
            }catch (KDBizException e) {
                log.info(e.getMessage());
            }
        }
        this.balanceCheckService = new AdjustBalanceCheckService(this.getModelId());
    }

    @Override
    protected void beforeExcute() {
        // The target status is SAVE. writeLog takes its text from it.
        tarStatus = RptAdjustStatusEnum.SAVE;
    }

    @Override
    public void excute() {
        // The non-LINK headers are processed before the LINK ones. Passing false disables the
        // balance check and linkage rebuild for the second pass.
        excuteBySourceType(true);
        excuteBySourceType(false);
        setOp(op);
    }

    protected void writeLog(OperationResult operationResult) {
        writeOperationLog(operationResult, getModelId(), allElimIds, tarStatus.text());
    }

    protected void excuteBySourceType(boolean isSource) {
        this.isSource = isSource;
        QFBuilder qb = new QFBuilder();
        qb.add("id", "in", allElimIds);
        // Splits the ids by source type. For ids [1,2,3] where only 2 is LINK, the first pass gets
        // [1,3] and the second pass gets [2].
        qb.add("sourcetype", isSource ? "!=" : "=", Integer.toString(ElimRptAdjSourceTypeEnum.LINK.getValue()));
        this.setPkids(QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", qb.toArray(), null, -1).stream().map(p -> ((Long) p)).collect(Collectors.toList()));
        // A pass with no matching ids skips the inherited flow entirely, so nothing is merged into
        // op for it.
        if (getPkids().size() > 0) {
            super.excute();
            op.getAllErrorInfo().addAll(this.getOperationResult().getAllErrorInfo());
            op.getSuccessPkIds().addAll(this.getOperationResult().getSuccessPkIds());
            // Clears the per-pass result so the next pass starts empty. Without this, the second
            // merge would copy the first pass's entries into op again.
            this.clearOperationRseult();
        }
    }


    @Override
    protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        // Marks each processed header as successful up front. isEnable tests membership in this
        // same list, so later steps run for this id only while it stays in the success ids.
        long id =adjustDy.getLong("id");
        if (!this.getOperationResult().getSuccessPkIds().contains(id)) {
            this.getOperationResult().getSuccessPkIds().add(id);
        }
        if (!this.isEnable(id)) {
            return;
        }
        // Headers without detail rows are never queued. afterExcute therefore neither saves nor
        // restamps them.
        if (adjustDatas.size() > 0) {
            //添加到上下文，暂时不赋值，随调整单一起保存，以免频率过高
            this.actx.addUserObject(RPTADJUST_RECORDS, Pair.onePair(adjustDy, adjustDatas));
        }
    }

    /**
     * Clears the submit, ratify, review and callback audit fields, spreadjson and data. It then
     * stamps the current user and time as modifier, and also as submitter when the status is
     * COMMIT.
     */
    private void dealOperData(DynamicObject newElim, String status) {
        newElim.set("submitter", null);
        newElim.set("submittime", null);
        newElim.set("cancelsubmitter", null);
        newElim.set("cancelsubmittime", null);
        newElim.set("ratifier", null);
        newElim.set("ratifytime", null);
        newElim.set("cancelratifier", null);
        newElim.set("cancelratifytime", null);
        newElim.set("reviewer", null);
        newElim.set("reviewtime", null);
        newElim.set("callbacker", null);
        newElim.set("callbacktime", null);
        newElim.set("modifier", null);
        newElim.set("modifytime", null);
        newElim.set("status", status);
        newElim.set("spreadjson", null);
        newElim.set( "data", null);
        newElim.set( "modifier", actx.getUser());
        newElim.set( "modifytime", TimeServiceHelper.now());
        if (RptAdjustStatusEnum.COMMIT.status().equals(status)) {
            newElim.set("submitter", actx.getUser());
            newElim.set("submittime", TimeServiceHelper.now());
        }
        // A header whose source type is LINK or another listed type keeps it. Any other source
        // type, for example an automatic one not in the set, becomes MANUAL.
        if (!NOCHANGESOURCETYPESET.contains(newElim.getInt("sourcetype"))) {
            newElim.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
        }
    }

    //对抵消分录汇率差计算
    protected void createRow4RateDiff(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        try {
            // Replaces the list's contents in place, so the same list in the context pair, which
            // afterExcute later saves, holds the rows returned by the service.
            List<DynamicObject> riffs = this.rateDiff.createRateDiffSingleElim(adjustDatas, adjustDy.getBoolean("multiplecurrency"));
            adjustDatas.clear();
            adjustDatas.addAll(riffs);
        } catch (CvtExchangeException e) {
            // Throwable.toString gives the class name, a colon and the message. Cutting off the
            // name length plus one leaves just the message text.
            addErrorOper(adjustDy.getString("number"), adjustDy.getLong("id"), e.toString().substring(CvtExchangeException.class.getName().length() + 1));
        } catch (Exception e) {
            // Any other failure is recorded with the full throwable text. In both failure cases
            // the rows are left unchanged.
            addErrorOper(adjustDy.getString("number"), adjustDy.getLong("id"), String.format(ResManager.loadKDString("生成汇率折算差失败，失败原因：%s", "AdjustSaveOperation_23", "fi-bcm-business",new Object[0]), ThrowableHelper.toString(e)));
        }
    }

    /**
     * Only the source pass checks balance, so linkage headers always count as balanced. An
     * unbalanced source header gets a warning, and the caller saves it as TEMPSAVE.
     */
    private boolean checkBalance(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        boolean isBalance = true;
        if (this.isSource()) {
            isBalance = balanceCheckService.isBalance(adjustDy, adjustDatas);
            if (!isBalance) {
                this.addWarnOper(adjustDy.getString("number"), adjustDy.getLong("id"), ResManager.loadKDString("分组失败或者借贷不平衡，已自动转为暂存，请检查。", "AdjustSaveOperation_24", "fi-bcm-business",new Object[0]));
            }
        }
        return isBalance;
    }


    @Override
    protected void afterExcute() {
        try {
            if (this.getOperationResult().getSuccessPkIds() != null && !this.getOperationResult().getSuccessPkIds().isEmpty()) {

                // Collectors.toMap throws IllegalStateException when two pairs share a header id,
                // so each header may be queued only once per pass.
                Map<Long, Pair<DynamicObject, List<DynamicObject>>> adjusts =
                        this.actx.getUserObject(RPTADJUST_RECORDS).stream().map(e -> (Pair<DynamicObject, List<DynamicObject>>) e).collect(Collectors.toMap(k -> k.p1.getLong("id"), v -> v));

                //重构联动数据
                this.generateLinkageData(adjusts);

                //计算汇率折算差
                this.generateAdjustRateDiff(adjusts);

                //排序号重新赋值
                if (this.dataSaveParam.isResetGmSeq()) {
                    adjusts.forEach((adjustId, adjustPair) -> {
                        if (!this.isEnable(adjustId)) {
                            return;
                        }
                        AdjustConvertUtil.resetSeq(adjustPair.p2);
                    });
                }
                // Shadows the tarStatus field. Auto-submit gives COMMIT, otherwise SAVE. A header
                // that fails the balance check gets TEMPSAVE either way.
                String tarStatus = this.dataSaveParam.isAutoSubmit()? RptAdjustStatusEnum.COMMIT.status() : RptAdjustStatusEnum.SAVE.status();
                List<DynamicObject> adjustHeaderList = new ArrayList<>(adjusts.size());
                List<DynamicObject> adjustDataList = new ArrayList<>(adjusts.size());
                List<Long> needDelRateDiffList = new ArrayList<>();
                adjusts.forEach((adjustId, adjustPair) -> {
                    if (!this.isEnable(adjustId)) {
                        return;
                    }
                    // Headers whose row list is empty at this point, for example after a linkage
                    // rebuild, are neither saved nor reported as successful here.
                    if (adjustPair.p2.isEmpty()) {
                        return;
                    }
                    boolean isBalance = this.checkBalance(adjustPair.p1, adjustPair.p2);
                    this.dealOperData(adjustPair.p1, isBalance ? tarStatus: RptAdjustStatusEnum.TEMPSAVE.status());
                    adjustPair.p2.forEach(entry -> {
                        // Each row's merge field takes the header's entity base id. Its OLAP
                        // organisation data is filled in from the model number and the header's
                        // process.
                        entry.set("merge", DynUtils.getBaseId(adjustPair.p1, "entity"));
                        AdjustOperationHelper.fillAdjustDataOfOlapOrg(this.getModelNum(), adjustPair.p1.getString("process"), entry);
                    });
                    // These ids drive the deletion of stored currency and rate difference rows,
                    // which the regenerated rows replace.
                    if (this.dataSaveParam.isAutoCreateRiff()) {
                        needDelRateDiffList.add(adjustId);
                    }
                    adjustHeaderList.add(adjustPair.p1);
                    adjustDataList.addAll(adjustPair.p2);
                    this.addSuccessOper(adjustId);
                });
                // The stored difference rows are deleted before the new rows are saved, so they do
                // not sit next to the regenerated ones.
                if (this.dataSaveParam.isAutoCreateRiff() && !needDelRateDiffList.isEmpty()) {
                    //重新生成汇率折算差、外币差
                    DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter[]{
                            new QFilter("adjust", "in", needDelRateDiffList),
                            new QFilter("entryrowtype", "in", new String[]{AdjustEntryRowTypeEnum.CURR_DIFF.getValue() + "", AdjustEntryRowTypeEnum.RATE_DIFF.getValue() + ""})
                    });
                }
                if (!adjustHeaderList.isEmpty()) {
                    // Headers are saved before rows. Continue history is recorded for the same
                    // headers.
                    SaveServiceHelper.save(adjustHeaderList.toArray(new DynamicObject[0]));
                    AdjustmentServiceHelper.saveContinueHistory(adjustHeaderList);
                }
                if (!adjustDataList.isEmpty()) {
                    SaveServiceHelper.save(adjustDataList.toArray(new DynamicObject[0]));
                }

            }
        } finally {
            // Runs even when saving throws: both context entries are cleared, and the log is
            // written from the shared op result.
            this.actx.getUserObject().removeAll("bcm_rptadjust");
            this.actx.getUserObject().removeAll("bcm_rptadjustdata");
            this.writeLog(op);
        }
    }

    private void generateAdjustRateDiff( Map<Long, Pair<DynamicObject, List<DynamicObject>>> adjusts) {
        //计算汇率折算差
        if (this.dataSaveParam.isAutoCreateRiff()) {
            // Without the service, one warning is added under the dimension-system label with id
            // 0, and no difference rows are generated.
            if (this.rateDiff == null) {
                this.addWarnOper(ResManager.loadKDString("体系维度", "AdjustSaveOperation_25", "fi-bcm-business",new Object[0]), 0L, ResManager.loadKDString("没有找到用于生成汇率差的变动类型，请联系管理员在维度管理-变动类型中处理。", "AdjustSaveOperation_26", "fi-bcm-business",new Object[0]));
                return;
            }
            if (adjusts != null && !adjusts.isEmpty()) {
                adjusts.forEach((adjustId, adjust) -> {
                    if (!this.isEnable(adjustId)) {
                        return;
                    }
                    createRow4RateDiff(adjust.p1, adjust.p2);
                });
            }
        }
    }

    private void generateLinkageData( Map<Long, Pair<DynamicObject, List<DynamicObject>>> adjusts) {
        //重构联动调整单明细数据
        if (this.isSource()) {
            if (!adjusts.isEmpty()) {
                boolean isCM017 = this.isCM017();
                // A header is selected when it is enabled, is not a common adjustment, and either
                // a rebuild was requested or CM017 is off and the header is auto-created. For
                // example, with no rebuild and CM017 on, nothing is selected.
                Map<Long, DynamicObject> ids = adjusts.values().stream().map(e -> e.p1).filter(adjustDy ->
                        isEnable(adjustDy.getLong("id"))
                                && !AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(adjustDy.getString("linkcreatetype"))
                                && (this.dataSaveParam.isRebuildLinkMap() || (!isCM017 && AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(adjustDy.getString("linkcreatetype"))))
                ).collect(Collectors.toMap(k -> k.getLong("id"), k -> k));
                if (ids.isEmpty()) {
                    return;
                }
                // The service rebuilds the linkage for the selected ids. The collector reports,
                // per source id, whether the rebuilt entries are complete, and maps each source id
                // to its linkage id.
                LinkageMappingService linkageMappingService = new LinkageMappingService(this.getModelId(), this.getYear(), this.getScene(), this.getPeriod(), ids.keySet(), this.dataSaveParam.isKeepMotify());
                LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
                ids.forEach((k, v) -> {
                    if (!linkageDataCollector.createLinkageIsOk(k)) {
                        this.addWarnOper(v.getString("number"), v.getLong("id"), ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面维护再重新保存或提交。", "AdjustSaveOperation_27", "fi-bcm-business",new Object[0]));
                    }
                });
                //这个中的映射完全包含明细中的数据
                Map<Long, Long> sourceId2LinkageIdMap = linkageDataCollector.getSourceId2LinkageIdMap();
                // Rows are loaded for the source headers and their linkage headers together.
                Set<Long> sets = new HashSet<>(sourceId2LinkageIdMap.keySet());
                sets.addAll(sourceId2LinkageIdMap.values());
                //获取联动明细数据
                DynamicObject[] rptadjustdatas = BusinessDataServiceHelper.load("bcm_rptadjustdata", String.join(",", EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet()),
                        new QFilter[]{
                                new QFilter("adjust", "in", sets)
                        }, null);
                Map<Long,List<DynamicObject>> listMap = new HashMap<>(sourceId2LinkageIdMap.size());
                if (rptadjustdatas != null && rptadjustdatas.length > 0) {
                    Map<Long, Long> linkageId2SourceId = new HashMap<>();
                    sourceId2LinkageIdMap.forEach((k, v) -> {
                        // Zero linkage ids are skipped, so the reverse map never holds a 0 key.
                        if (v != 0) {
                            linkageId2SourceId.put(v, k);
                        }
                    });
                    for (DynamicObject rptadjustdata : rptadjustdatas) {
                        long adjustId = rptadjustdata.getLong("adjust.id");
                        // Files each row under its source id. With the map {10→20}, a row of
                        // header 20 goes under 10. A row of header 99 maps to 0 and is dropped.
                        adjustId = sourceId2LinkageIdMap.containsKey(adjustId) ? adjustId : linkageId2SourceId.getOrDefault(adjustId, 0L);
                        if (adjustId != 0) {
                            listMap.computeIfAbsent(adjustId, e -> new ArrayList<>()).add(rptadjustdata);
                        }
                    }
                }
                // Only headers with loaded rows get new rows, and only if they are in adjusts. Any
                // other source keeps its current rows.
                for (Map.Entry<Long, List<DynamicObject>> entry : listMap.entrySet()) {
                    Pair<DynamicObject, List<DynamicObject>> adjustPair = adjusts.get(entry.getKey());
                    if (adjustPair != null) {
                        adjustPair.p2.clear();
                        adjustPair.p2.addAll(entry.getValue());
                    }
                }
            }
        }
    }

    @Override
    protected boolean needBatchExcute() {
        // Batching is chosen when more than 5000 detail objects sit in the context.
        return this.actx.getUserObject().containsKey("bcm_rptadjustdata") && this.actx.getUserObject("bcm_rptadjustdata").size() > 5000;
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.SAVEOPERATION;
    }

    private boolean isCM017() {
        // The model parameter CM017 is read on every call.
        return ConfigServiceHelper.getBoolParam(this.getModelId(), "CM017");
    }

    protected boolean isSource() {
        return isSource;
    }

    protected boolean isEnable(Long id) {
        // An id is enabled while it is in this pass's success ids, which dealAdjustDatas fills.
        return this.getOperationResult().getSuccessPkIds().contains(id);
    }

    /**
     * Context key under which dealAdjustDatas queues header and row pairs for afterExcute.
     */
    private static final String RPTADJUST_RECORDS = "rptadjust_records";

    /**
     * dealOperData leaves these source types as they are and turns every other one into MANUAL.
     * The set is wrapped so it cannot be modified.
     */
    public static final Set<Integer> NOCHANGESOURCETYPESET = Collections.unmodifiableSet(
            new HashSet<Integer>(5) {
                {
                    add(ElimRptAdjSourceTypeEnum.CONTINUE.getValue());
                    add(ElimRptAdjSourceTypeEnum.LINK.getValue());
                    add(ElimRptAdjSourceTypeEnum.SHARE.getValue());
                    add(ElimRptAdjSourceTypeEnum.CHARGE.getValue());
                    add(ElimRptAdjSourceTypeEnum.IMPORT.getValue());
                    add(ElimRptAdjSourceTypeEnum.COPY.getValue());
                }
            }
    );

}
