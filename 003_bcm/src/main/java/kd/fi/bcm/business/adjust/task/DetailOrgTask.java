/*
 * Generates the automatic entries for one organisation node in one period. excute first runs the
 * checkCanContinue gate, then, under a lock keyed to this org, runs elimination generation for
 * non-leaf nodes and then adjustment generation. Each generator returns a count and log text,
 * which addPairResult merges into tmpLog by message template. The merged results are rendered into
 * msgHandler and recorded in the shared AdjRecordLog as a success (with optional warning text) or
 * an error, headed by the org's number and name. Both buffers belong to the instance, so reusing
 * one would carry over earlier text and counts.
 */
package kd.fi.bcm.business.adjust.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustBatchCreateCommonEntryOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.PermEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 生成明细执行任务
 */
public class DetailOrgTask extends AbstractOrgTask {

    /**
     * Collects every message for this org; excute adds the org header before handing the text to
     * the log.
     */
    private final StringBuilder msgHandler = new StringBuilder();
    /**
     * Keyed by a localized template with one %s; the value holds the summed count and the
     * comma-joined log text. As a HashMap, the order of the rendered lines is not fixed.
     */
    private final Map<String, Pair<Integer, String>> tmpLog = new HashMap<>();

    public DetailOrgTask(AdjustOperationContext ctx, AdjustBatchCreateParam param, OrgTreeNode orgNode, AdjRecordLog log) {
        super(ctx, param, orgNode, log);
    }

    /**
     * Stops at the first failed gate and appends only that reason. A node with no parent, such as
     * the root, returns false with no message, so excute then logs an error that holds only the
     * header.
     */
    private boolean checkCanContinue() {
        if (getOrgNode() == null || getOrgNode().getParent() == null) {
            return false;
        }
        // For example, parent "P01" and org "A01" give "P01!A01", which only the period message
        // uses.
        String orgPath = getOrgNode().getParent().getNumber().concat("!").concat(getOrgNode().getNumber());

        if (!PeriodSettingHelper.checkPeriodStatus(getCtx().getModelId(), getOrgNode().getNumber(), getCtx().getScenarioId(), getCtx().getFyId(),
                getCtx().getPeriodId(), "entrystatus")) {
            // 组织期间未开启不能参与生成自动分录
            msgHandler.append(orgPath).append(ResManager.loadKDString("组织期间未开启不能参与生成自动分录", "AdjustBatchOrgTreeNodeThreadExcute_1", "fi-bcm-business", new Object[0]));
            return false;
        }
        // Any value other than read-write fails here, including no permission and read-only.
        if (PermEnum.READWRITE.getValue() != getOrgPerm(getOrgNode().getId())) {
            // 组织无权限或者只读不能参与生成自动分录
            msgHandler.append(ResManager.loadKDString("组织无权限或者只读不能参与生成自动分录", "AdjustBatchOrgTreeNodeThreadExcute_2", "fi-bcm-business", new Object[0]));
            return false;
        }
        // The archive check and the flow check both read this single status fetch.
        McStatus mc = McStatus.getMcStatus(getCtx().getModelId(), getOrgNode().getId(), getCtx().getScenarioId(), getCtx().getFyId(),
                getCtx().getPeriodId());
        // 合并控制为：已归档
        if (mc.getArchive().isArchive()) {
            // 组织已经归档，不能参与生成自动分录
            msgHandler.append(ResManager.loadKDString("组织已经归档，不能参与生成自动分录", "AdjustBatchOrgTreeNodeThreadExcute_3", "fi-bcm-business", new Object[0]));
            return false;
        }
        if (mc.getFlow().isSubmit()) {
            // 组织在智能合并中对应的状态不是处理中，不能参与生成自动分录
            msgHandler.append(ResManager.loadKDString("组织在智能合并中对应的状态不是处理中，不能参与生成自动分录", "AdjustBatchOrgTreeNodeThreadExcute_4", "fi-bcm-business", new Object[0]));
            return false;
        }

        // The quote-lock message is built from the org number, fiscal year number and period
        // number.
        if (MergeControlHelper.isQuoteLocked(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId(), getOrgNode().getId())) {
            msgHandler.append(AdjustSceneVersionValidator.packErrorMsg(getOrgNode().getNumber(), getCtx().getFyNum(), getCtx().getPeriodNum()));
            return false;
        }
        return true;
    }

    @Override
    public void excute() {
        // Atomic because it is set from inside the tmpLog.forEach lambda, where a plain local
        // could not be reassigned.
        AtomicBoolean isSuccess = new AtomicBoolean(true);
        try {
            isSuccess.set(checkCanContinue());
            if (isSuccess.get()) {

                // For example, model M1, scenario S1, year Y1, period P1 and org A01 give
                // "/DetailOrgTask/M1/S1/Y1/P1/A01".
                String orgNumLockKey = String.format("/DetailOrgTask/%s/%s/%s/%s/%s", getCtx().getModelNum(), getCtx().getScenariodNum(),
                        getCtx().getFyNum(), getCtx().getPeriodNum(), getOrgNode().getNumber());

                tryLock(orgNumLockKey, e -> {
                    // Elimination entries are generated only for non-leaf nodes; adjustments are
                    // generated for every node that passes the gate.
                    if (!getOrgNode().isLeaf()) {
                        excuteElimEntryDispatcher();
                    }
                    excuteAdjustDispatcher();
                });

                // Example: template "共生成%s条…" with (3, "") appends the line with 3 and keeps
                // success. With (0, "x") it appends the line with 0, then "执行日志为x", and marks
                // failure. Any non-empty log text fails the org, even when entries were generated.
                tmpLog.forEach((str, result) -> {
                    if (result.p1 > 0) {
                        msgHandler.append(String.format(str, result.p1)).append(",");
                    }
                    if (StringUtils.isNotEmpty(result.p2)) {
                        if (result.p1 < 1) {
                            msgHandler.append(String.format(str, 0)).append(",");
                        }
                        msgHandler.append(String.format(ResManager.loadKDString("执行日志为%s", "AdjustBatchOrgTreeNodeThreadExcute_5", "fi-bcm-business", new Object[0]),
                                result.p2)).append(",");
                        isSuccess.set(false);
                    }
                });
            }

        } catch (Throwable t) {
            // Every Throwable, Errors included, is turned into message text and logged as this
            // org's failure instead of reaching the caller.
            msgHandler.append(AdjustmentServiceHelper.toString_Adj(t));
            isSuccess.set(false);
        }
        // On success, a warning is written only when there is text. A clean run only adds to the
        // success count.
        if (isSuccess.get()) {
            getLog().addSuccessCount();
            if (msgHandler.length() > 0) {
                msgHandler.insert(0, String.format(ResManager.loadKDString("%s组织执行情况如下：", "AdjustBatchOrgTreeNodeThreadExcute_6", "fi-bcm-business", new Object[0]),
                        getOrgNode().getNumber().concat("|").concat(getOrgNode().getName())));
                getLog().addWarningMsg(msgHandler.toString());
            }
        } else {
            // A failure always writes the header, even when no other text was collected.
            msgHandler.insert(0, String.format(ResManager.loadKDString("%s组织执行情况如下：", "AdjustBatchOrgTreeNodeThreadExcute_6", "fi-bcm-business", new Object[0]),
                    getOrgNode().getNumber().concat("|").concat(getOrgNode().getName())));
            getLog().addErrorMsg(msgHandler.toString());
        }
    }

    /**
     * Each source that is selected runs once per unit elimination process of the model. Its
     * results across processes add up under one template key.
     */
    private void excuteElimEntryDispatcher() {
        // 如果生成消抵类，才可生成消抵类
        if (getParam().isCreateElim()) {
            List<List<String>> elimProcess = MergeControlHelper.getUnitElimProcesses(getCtx().getModelId());
            for (List<String> process : elimProcess) {
                if (getParam().isCommonPaperSelected()) {
                    Pair<Integer, String> result = createCommonPaperEntries(1, process);
                    addPairResult(result, ResManager.loadKDString("共生成%s条来源于普通分录底稿的抵销类分录",
                            "AdjustBatchOrgTreeNodeThreadExcute_7", "fi-bcm-business", new Object[0]));
                }

                if (getParam().isInvestTempSelected()) {
                    Pair<Integer, String> result = createInvEntries(1, process);
                    addPairResult(result, ResManager.loadKDString("共生成%s条来源于权益抵销模板的抵销类分录",
                            "AdjustBatchOrgTreeNodeThreadExcute_8", "fi-bcm-business", new Object[0]));
                }

                // The paper step runs before the paper-entries step for the same process, and each
                // is logged under its own key.
                if (getParam().isInvSheetPaperSelected()) {
                    Pair<Integer, String> paperResult = createInvPaper(process);
                    addPairResult(paperResult, ResManager.loadKDString("共生成%s个抵销底稿",
                            "AdjustBatchOrgTreeNodeThreadExcute_9", "fi-bcm-business", new Object[0]));

                    Pair<Integer, String> resultStr = createInvPaperEntries(process);
                    addPairResult(resultStr, ResManager.loadKDString("共生成%s个来源于权益抵销底稿模板的抵销类分录",
                            "AdjustBatchOrgTreeNodeThreadExcute_10", "fi-bcm-business", new Object[0]));

                }
            }
        }
    }

    /**
     * Adjustments use template type 2 with no process. The ThreadCache flag is set only around
     * these calls and then removed.
     */
    private void excuteAdjustDispatcher() {
        if (getParam().isCreateAdjust()) {
            ThreadCache.put("all_in_one_thread_invest", true);
            if (getParam().isCommonPaperSelected()) {
                // 生成调整类分录
                Pair<Integer, String> result = createCommonPaperEntries(2, null);
                addPairResult(result, ResManager.loadKDString("共生成%s条来源于普通分录底稿的调整类分录",
                        "AdjustBatchOrgTreeNodeThreadExcute_11", "fi-bcm-business", new Object[0]));
            }
            if (getParam().isInvestTempSelected()) {
                Pair<Integer, String> result = createInvEntries(2, null);
                addPairResult(result, ResManager.loadKDString("共生成%s条来源于权益抵销模板的调整类分录",
                        "AdjustBatchOrgTreeNodeThreadExcute_12", "fi-bcm-business", new Object[0]));
            }
            ThreadCache.remove("all_in_one_thread_invest");
        }
    }

    /**
     * Negative counts are clamped to 0. For example, an existing (2, "a") plus (-1, "b") gives (2,
     * "a,b"), and (2, "") plus (3, "") gives (5, "").
     */
    private void addPairResult(Pair<Integer, String> result, String key) {
        int count = Math.max(0, result.p1);
        Pair<Integer, String> tmp = tmpLog.get(key);
        if (tmp == null) {
            tmpLog.put(key, Pair.onePair(count, result.p2));
        } else {
            List<String> reStrList = new ArrayList<>();
            if (StringUtils.isNotEmpty(tmp.p2)) {
                reStrList.add(tmp.p2);
            }
            if (StringUtils.isNotEmpty(result.p2)) {
                reStrList.add(result.p2);
            }
            tmpLog.put(key, Pair.onePair(tmp.p1 + count, String.join(",", reStrList)));
        }
    }

    /**
     * Type 2 builds the service for the parent org as the unit, with the parent's currency, and
     * sets this org and its currency as the detail entity. Any other type builds it for this org,
     * with its own currency, limited to the given process.
     */
    private Pair<Integer, String> createInvEntries(int elimTemplateType, List<String> process) {
        DynamicObject orgDy = OrgCurrencyServiceHelper.getOrgModelAndCurrency(getOrgNode().getId(), getCtx().getFyId(), getCtx().getPeriodId());
        InvElimGenerateService service;
        if (elimTemplateType == 2) {
            DynamicObject unit = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(getOrgNode().getId(), getCtx().getFyId(), getCtx().getPeriodId());
            service = new InvElimGenerateService(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId(),
                    getOrgNode().getParent().getId(), getCtx().getCslId(), true);
            service.addUnitCurrency(unit.getString("currency.number"), unit.getLong("currency.id")).setElimTemplateType(elimTemplateType);
            service.setDetailEntity(Pair.onePair(getOrgNode().getId(), getOrgNode().getNumber()));
            service.setDetailEntityCurrency(Pair.onePair(orgDy.getLong("currency.id"), orgDy.getString("currency.number")));

        } else {
            IDNumberTreeNode org = getOrgNode();
            service = new InvElimGenerateService(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId(), org.getId(),
                    getCtx().getCslId(), true);
            service.addUnitCurrency(orgDy.getString("currency.number"), orgDy.getLong("currency.id")).setElimTemplateType(elimTemplateType);
            service.setSpecifiedProcess(process);
        }
        return service.generate();
    }

    private Pair<Integer, String> createInvPaper(List<String> process) {
        IDNumberTreeNode org = getOrgNode();
        InvElimPaperGenerateService paperGenService = new InvElimPaperGenerateService(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(),
                getCtx().getPeriodId(), org.getId());
        paperGenService.setSpecifiedProcess(process);
        return paperGenService.generatePaper();
    }

    private Pair<Integer, String> createInvPaperEntries(List<String> process) {
        IDNumberTreeNode org = getOrgNode();
        InvElimSpreadGenerateService elimGenService = new InvElimSpreadGenerateService(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(),
                getCtx().getPeriodId(), org.getId());
        elimGenService.setSpecifiedProcess(process);
        Tuple<Integer, Set<Long>, String> result = elimGenService.generate();
        // Only the count is kept; the id set and the text of the tuple are dropped, so this
        // generator never marks the org failed.
        return new Pair(result.p1, null);
    }

    /**
     * The process is applied only for type 1; the type 2 caller passes null.
     */
    private Pair<Integer, String> createCommonPaperEntries(int elimTemplateType, List<String> process) {
        AdjustBatchCreateCommonEntryOperation commonEntryOperation = new AdjustBatchCreateCommonEntryOperation(getCtx(), getOrgNode().getId());
        commonEntryOperation.setElimTemplateType(elimTemplateType);
        if (elimTemplateType == 1) {
            commonEntryOperation.setSpecifiedProcess(process);
        }
        return commonEntryOperation.generate();
    }
}
