/*
 * Deletes a batch of report adjustment entries (bcm_rptadjust) together with their data rows and
 * linkage mappings, and can run as part of automatic elimination. Each entry handed to
 * dealAdjustDatas is marked successful. It also records the share entries and linkage-source entry
 * it points to, and adds lines to a shared log. afterExcute then deletes those related entries
 * through AdjustClearServiceHelper and keeps only entries whose related deletions did not fail. It
 * then updates check state, deletes the surviving entries and writes the operation log. Log
 * saving, permission, attachment and owner-name cleanup run on a background thread. The maps and
 * log joiner are filled during processing and read at the end, so an instance serves a single run.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.attachment.AdjustAttachmentHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustClearOperation extends AbstractAdjustOperation implements IAdjustOperationLogService {

    /**
     * Scenario, year and period are passed to every batch delete, check sync and the record
     * parameters.
     */
    private final Long scene;
    private final Long year;
    private final Long period;
    /** 是否自动抵消调用 */
    private boolean isAutoElim = false;
    /**
     * Entry id mapped to its linkagelinksource id, for SOURCE and SHARE entries; a value of 0L is
     * ignored when merging errors.
     */
    private final Map<Long, Long> linksourceMap = new HashMap<>();
    /**
     * Entry id mapped to the ids of the share entries it references; being a set multimap,
     * repeated share ids under one entry collapse.
     */
    private final HashMultimap<Long, Long> share2Map = HashMultimap.create();
    /**
     * Newline-joined text built while processing entries and saved as one error log at the end.
     */
    private final StringJoiner loginfo = new StringJoiner("\n");

    /**
     * Resolves the filter to every matching bcm_rptadjust primary key (limit -1) and delegates to
     * the id-based constructor.
     */
    public AdjustClearOperation(Long modelId, Long scene, Long year, Long period, QFBuilder filter) {
        this(modelId, scene, year, period,
                QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", filter.toArray(), null, -1).stream().map(LongUtil::toLong).collect(Collectors.toList()));
    }

    public AdjustClearOperation(Long modelId, Long scene, Long year, Long period, List<Long> pkids) {
        super(modelId, pkids);
        this.scene = scene;
        this.year = year;
        this.period = period;
        // Turns on the base class's mutex option for this operation.
        setOpenMutex(true);
    }

    @Override
    protected void beforeExcute() {
    }

    @Override
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        super.onPrepareQueryParam(queryParam);
        // Auto-elimination loads with type 1 and adds the fields that dealAdjustDatas and packKey
        // read: linkage source, share links, status, source, currency flag, amount and each
        // dimension's number.
        if (isAutoElim) {
            queryParam.setLoadType(1);
            queryParam.addAdjustField("linkagelinksource");
            queryParam.addAdjustField("shareentry.shareadjust");
            queryParam.addAdjustField("status");
            queryParam.addAdjustField("entrysource");
            queryParam.addEntryField("isdefaultcurrency");
            queryParam.addEntryField("summoney");
            actx.getSctx().getDimensions().forEach(dim -> queryParam.addEntryField(dim.getFieldmapped() + ".number"));
        }
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        // Auto-elimination adds no validators at all, not even the base class ones.
        if (isAutoElim) {
            return;
        }
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {

            @Override
            protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
                String status = adjust.getString("status");
                // Only SAVE, TEMPSAVE and BACK entries may be cleared; any other status yields an
                // error naming the status and the delete operation.
                if (!(RptAdjustStatusEnum.SAVE.status().equals(status)
                        || RptAdjustStatusEnum.TEMPSAVE.status().equals(status)
                        || RptAdjustStatusEnum.BACK.status().equals(status))) {
                    addErrorMessage(adjust, String.format(ResManager.loadKDString("%1$s状态的分录不支持%2$s操作。", "AdjustFlowOperation_1", "fi-bcm-business", new Object[] {}),
                            RptAdjustStatusEnum.getStatusEnumBy(status).text(), AdjustOperTypeEnum.DELETEOPERATION.getName()));
                }
            }

            @Override
            protected String getValidatorKey() {
                return AdjustClearOperation.class.getSimpleName();
            }
        });
        e.addValidator(new AdjustSceneVersionValidator());
        e.addValidator(new AdjustCheckPermValidator());
        e.addValidator(new AdjustCheckArchiveStatusValidator());
    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjust, List<DynamicObject> adjustDatas) {
        // Each entry contributes this label line, followed by one line per default-currency data
        // row.
        loginfo.add(ResManager.loadKDString("分录编码：", "AdjustClearOperation_1", "fi-bcm-business", new Object[] {}));
        long adjId = adjust.getLong("id");
        String entrysource = adjust.getString("entrysource");
        // SOURCE and SOURCE_LINKAGE entries own share entries; only rows with a non-null share
        // adjust are recorded.
        if (ElimHeaderSourceEnum.SOURCE.getValue().equals(entrysource) || ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(entrysource)) {
            for (DynamicObject shareentry : adjust.getDynamicObjectCollection("shareentry")) {
                DynamicObject shareAdjust = shareentry.getDynamicObject("shareadjust");
                if (shareAdjust != null) {
                    share2Map.put(adjId, shareAdjust.getLong("id"));
                }
            }
        }
        // SOURCE and SHARE entries record their linkage-source id so afterExcute can delete that
        // entry too.
        if (ElimHeaderSourceEnum.SOURCE.getValue().equals(entrysource) || ElimHeaderSourceEnum.SHARE.getValue().equals(entrysource)) {
            linksourceMap.put(adjId, adjust.getLong("linkagelinksource"));
        }
        List<Dimension> dimensions = actx.getSctx().getDimensions();
        adjustDatas.stream().filter(p -> p.getBoolean("isdefaultcurrency")).forEach(p -> loginfo.add(packKey(dimensions, p)));
        // Marks the entry successful here; afterExcute may still drop it if a related deletion
        // fails.
        addSuccessOper(adjust.getLong("id"));
    }

    /**
     * Joins each dimension's member number with the amount, trailing zeros removed; e.g. numbers
     * E1 and P2 with summoney 100.00 give "E1,P2,100".
     */
    private String packKey(List<Dimension> dimensions, DynamicObject entry) {
        String summoney = entry.getBigDecimal("summoney").stripTrailingZeros().toPlainString();
        return dimensions.stream().map(p -> entry.getString(p.getFieldmapped() + ".number")).collect(Collectors.joining(",")).concat(",").concat(summoney);
    }

    @Override
    protected void afterExcute() {
        OperationResult shareResult = null, linlResult = null;
        // Snapshot of the successful ids, later narrowed after each related-entry deletion.
        Set<Long> successIds = getOperationResult().getSuccessPkIds().stream().map(LongUtil::toLong).collect(Collectors.toSet());
        if (isAutoElim) {
            // Share entries are deleted only in auto-elimination; failures become errors on the
            // owning entry, and retainAll keeps only ids still in the result's success set.
            if (!CollectionUtil.isEmpty(share2Map.keySet())) {
                shareResult = AdjustClearServiceHelper.batchDeleteAutoAdjust(getOriginalSign() + "_shareResult", getModelId(), scene, year, period,
                        new ArrayList<>(share2Map.values()));
                mergeShareRelativeResult(shareResult);
                successIds.retainAll(getOperationResult().getSuccessPkIds());
            }
        }

        // Linkage-source entries are deleted in both modes.
        if (!CollectionUtil.isEmpty(linksourceMap.keySet())) {
            linlResult = AdjustClearServiceHelper.batchDeleteAutoAdjust(getOriginalSign() + "_linlResult", getModelId(), scene, year, period,
                    new ArrayList<>(linksourceMap.values()));
            mergeLinkSourceResult(linlResult);
            successIds.retainAll(getOperationResult().getSuccessPkIds());
        }

        // Auto-elimination syncs the surviving ids through doSysToMdd; a manual clear resets check
        // template state for them instead.
        if (isAutoElim) {
            AdjustCheckServiceHelper.doSysToMdd(getModelId(), scene, year, period, successIds, false, getRecordLog());
        } else {
            AdjustmentServiceHelper.updateCheckTmplState(getModelId(), new ArrayList<>(successIds), false);
        }

        // Skipped when no entry survived. Data rows, headers and mappings whose elim is one of the
        // ids are deleted in that order.
        if (successIds.size() > 0) {
            //批量删除
            DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter[] {new QFilter("adjust", "in", successIds)});
            DeleteServiceHelper.delete("bcm_rptadjust", new QFilter[] {new QFilter("id", "in", successIds)});
            DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFilter[] {new QFilter("elim", "in", successIds)});
        }

        // The log covers all requested pkids, not only the deleted ones.
        writeOperationLog(getOperationResult(), getModelId(), getPkids(),
                AdjustOperTypeEnum.DELETEOPERATION.getName());
        // Runs asynchronously on the captured successIds and loginfo. Any failure is only logged,
        // so the operation result already returned is unaffected.
        ThreadPoolService.runInThread(() -> {
            String orginSignStr = String.format(
                    ResManager.loadKDString("来源为：%s的分录清除操作", "AdjustClearOperation_2", "fi-bcm-business", new Object[] {}),
                    getOriginalSign());
            try {

                ErrorLogServiceHelper.saveErrorLog(actx.getModelId(), orginSignStr, loginfo.toString());
                PermClassEntityHelper.deleteEntities(new ArrayList<>(successIds), getModelId());
                // 需要清理附件
                AdjustAttachmentHelper.clearAttachment(successIds);
                // Runs after the deletions above, so the rebuilt owner names see the state left by
                // this clear.
                updateAllShareOrg(successIds);
            } catch (Throwable t) {
                AdjustClearServiceHelper.LOG.error(orginSignStr + "---" + loginfo, t);
            }
        });

    }

    /**
     * 分录中清除了所有者，需要更新所有者数据
     * 
     * @param successIds 删除分录的id
     */
    private void updateAllShareOrg(Set<Long> successIds) {
        // Finds SOURCE and SOURCE_LINKAGE entries whose share rows reference a deleted id, and
        // rebuilds allshareorg from rows that still have both a share entry and an owner.
        QFBuilder qfBuilder = new QFBuilder("entrysource", "in", new String[] {ElimHeaderSourceEnum.SOURCE.getValue(), ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()});
        qfBuilder.add("shareentry.shareadjust", "in", successIds);

        SaveServiceHelper.save(Arrays.stream(BusinessDataServiceHelper.load("bcm_rptadjust", "id,allshareorg,shareentry.shareadjust,shareentry.shareorg", qfBuilder.toArray()))
                .peek(adjust -> {
                    // 重新汇总仍关联共享分录的所有者名称
                    Set<String> allshareorg = new HashSet<>();
                    for (DynamicObject shareentry : adjust.getDynamicObjectCollection("shareentry")) {
                        DynamicObject shareAdjust = shareentry.getDynamicObject("shareadjust");
                        DynamicObject shareorg = shareentry.getDynamicObject("shareorg");
                        if (shareAdjust != null && shareorg != null) {
                            allshareorg.add(shareorg.getString("name"));
                        }

                    }
                    // HashSet collapses repeats and has no fixed order; owners A, B, A become
                    // "A,B" or "B,A".
                    adjust.set("allshareorg", String.join(",", allshareorg.toArray(new String[] {})));
                }).toArray(DynamicObject[]::new));
    }

    /**
     * 合并共享抵消清理
     */
    private void mergeShareRelativeResult(OperationResult shareResult) {
        // Returns at once when no share entry was recorded.
        if (share2Map.isEmpty()) {
            return;
        }
        // Errors are grouped by primary key so each failed share id can find its own messages.
        Map<Long, List<OperateErrorInfo>> errorInfoList = shareResult.getAllErrorInfo().stream()
                .collect(Collectors.groupingBy(p -> LongUtil.toLong(p.getPkValue())));
        final StringBuilder errorHandler = new StringBuilder();
        // For each owning entry, every share id absent from the success list adds its own
        // messages, or the result's overall message if none is keyed to it. The combined text
        // becomes one error on the owner. For example, owner 10 with shares 21 (ok) and 22 (error
        // "x") gets the share prefix followed by "x".
        share2Map.asMap().forEach((mainId, shareSet) -> {
            shareSet.stream()
                    .filter(shareId -> !shareResult.getSuccessPkIds().contains(shareId))
                    .forEach(shareId -> {
                        List<OperateErrorInfo> errorInfos = errorInfoList.get(shareId);
                        if (CollectionUtil.isEmpty(errorInfos)) {
                            errorHandler.append(shareResult.getMessage());
                        } else {
                            errorInfos.forEach(errorInfo -> {
                                errorHandler.append(errorInfo.getMessage());
                            });
                        }
                    });
            if (errorHandler.length() > 0) {
                addErrorOper("", mainId,
                        ResManager.loadKDString("共享分录校验异常:", "AdjustClearOperation_3", "fi-bcm-business", new Object[0]).concat(errorHandler.toString()));
            }
            // Cleared so each owner's error holds only its own share failures.
            errorHandler.setLength(0);
        });
        // Errors keyed to id 0 belong to no share entry and are reported against id 0, using the
        // error's string form.
        errorInfoList.getOrDefault(0L, Collections.EMPTY_LIST).forEach(errorInfo -> {
            addErrorOper("", 0L,
                    ResManager.loadKDString("共享分录校验异常:", "AdjustClearOperation_3", "fi-bcm-business", new Object[0]).concat(errorInfo.toString()));
        });
    }

    /**
     * 合并联动抵消清理
     */
    private void mergeLinkSourceResult(OperationResult linkResult) {
        // Same merge as for share entries, but each entry has a single linkage id, and id 0L (no
        // linkage source) is never treated as a failure.
        if (linksourceMap.isEmpty()) {
            return;
        }
        Map<Long, List<OperateErrorInfo>> errorInfoList = linkResult.getAllErrorInfo().stream()
                .collect(Collectors.groupingBy(p -> LongUtil.toLong(p.getPkValue())));
        final StringBuilder errorHandler = new StringBuilder();
        linksourceMap.forEach((mainId, linkId) -> {
            if (linkId != 0L && !linkResult.getSuccessPkIds().contains(linkId)) {
                List<OperateErrorInfo> errorInfos = errorInfoList.get(linkId);
                if (CollectionUtil.isEmpty(errorInfos)) {
                    errorHandler.append(linkResult.getMessage());
                } else {
                    errorInfos.forEach(errorInfo -> {
                        errorHandler.append(errorInfo.getMessage());
                    });
                }
            }
            if (errorHandler.length() > 0) {
                addErrorOper("", mainId,
                        ResManager.loadKDString("联动分录校验异常:", "AdjustClearOperation_4", "fi-bcm-business", new Object[0]).concat(errorHandler.toString()));
            }
            // Cleared so one entry's linkage failure is not reported under the next entry.
            errorHandler.setLength(0);
        });
        // Errors keyed to id 0 are reported against id 0.
        errorInfoList.getOrDefault(0L, Collections.EMPTY_LIST).forEach(errorInfo -> {
            addErrorOper("", 0L,
                    ResManager.loadKDString("联动分录校验异常:", "AdjustClearOperation_4", "fi-bcm-business", new Object[0]).concat(errorInfo.toString()));
        });
    }

    @Override
    protected Map<String, Object> createRecordParam() {
        // Record parameters identify model, scenario, year and period.
        Map<String, Object> param = new HashMap<>();
        param.put("model", getModelId());
        param.put("scenario", scene);
        param.put("year", year);
        param.put("period", period);
        return param;

    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.DELETEOPERATION;
    }

    /**
     * Must be set before the operation runs, since onPrepareQueryParam, onAddValidators and
     * afterExcute all branch on this flag.
     */
    public void setAutoElim(boolean autoElim) {
        this.isAutoElim = autoElim;
    }

    @Override
    public long getYear() {
        return year;
    }

    @Override
    public long getPeriod() {
        return period;
    }
}
