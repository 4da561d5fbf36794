/*
 * Status for activities tied to merge operations (MergeEcSubmit, MergePcSubmit, MergeArchive),
 * turning the context's related operation into merge-control calls. show, finish and cancel each
 * switch on that operation and fall back to AbstractStatus for any other value. Each action method
 * first runs checkPeriodStatus, then reads the current McStatus through getMergeData. getMergeData
 * loads merge data for the context's whole org set in one batch and can keep it in ThreadCache for
 * the current thread. Each returned ResultBox carries a Boolean data flag that marks the step as
 * done or not.
 */
package kd.fi.bcm.business.taskmanage.status;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;

import org.apache.commons.collections4.CollectionUtils;

public class MergeStatus extends AbstractStatus {

    /**
     * Singleton service fetched once per status object. It supplies flow names, archiving and
     * stage operations.
     */
    private final MergeControlService mergeService = MergeControlService.getInstance();
    /**
     * Prefix "MergeStatus."; getMergeData appends the org set's string form, e.g.
     * "MergeStatus.[101, 102]", so contexts with equal org sets share one loaded map within a
     * thread.
     */
    private static final String CACHEKEY_PRE = MergeStatus.class.getSimpleName() + ".";

    public MergeStatus(StatusContext statusContext) {
        super(statusContext);
    }

    @Override
    public Object show() {
        Object result = null;
        // Each merge case puts the activity name prefix, e.g. "Name：", before the flow or archive
        // label.
        switch (statusContext.getRelaOperEnum()) {
            case MergeEcSubmit:
                result = showPrefix() + mergeEcSubmit();
                break;
            case MergePcSubmit:
                result = showPrefix() + mergePcSubmit();
                break;
            case MergeArchive:
                result = showPrefix() + mergeArchive();
                break;
            default:
                result = super.show();
        }
        return result;
    }

    @Override
    public ResultBox finish() {
        ResultBox result = null;
        switch (statusContext.getRelaOperEnum()) {
            case MergeEcSubmit:
            case MergePcSubmit:
                // Both submit kinds share submmit, which uses the operation to pick the EC or PC
                // flow state and the isEc parameter.
                result = submmit(statusContext.getRelaOperEnum());
                break;
            case MergeArchive:
                result = archive();
                break;
            default:
                result = super.finish();
                break;
        }
        return result;
    }

    @Override
    public ResultBox cancel() {
        ResultBox result = null;
        switch (statusContext.getRelaOperEnum()) {
            case MergeEcSubmit:
            case MergePcSubmit:
                result = back(statusContext.getRelaOperEnum());
                break;
            case MergeArchive:
                result = cancelArchive();
                break;
            default:
                result = super.cancel();
                break;
        }
        return result;
    }

    private Object mergeEcSubmit() {
        MergeData mergeData = getMergeData();
        McStatus mcStatus = mergeData.getMergeStatus();
        // Passes the EC flow status and EC data with true; mergePcSubmit passes the PC
        // counterparts with false.
        return mergeService.getFlowName(getOrgNode(), mcStatus.getFlow().getStatus(), mergeData.getEcData(), true);
    }

    private Object mergePcSubmit() {
        MergeData mergeData = getMergeData();
        McStatus mcStatus = mergeData.getMergeStatus();
        return mergeService.getFlowName(getOrgNode(), mcStatus.getPcFlow().getStatus(), mergeData.getPcData(), false);
    }

    private Object mergeArchive() {
        return getArchiveName(getMcStatus().getArchive().getStatus());
    }

    private McStatus getMcStatus() {
        McStatus mcStatus = getMergeData().getMergeStatus();
        return mcStatus;
    }

    /**
     * Loads merge data, keyed by org id, for every given org in one call, using the context's
     * model, scenario, year and period.
     */
    private Map<Long, MergeData> getMergeData(Set<Long> orgIds) {
        Map<Long, MergeData> mcDataMap = MergeStatusService.getInstance().batchGetMcData(statusContext.getModelId(), statusContext.getScenarioMemberId(),
                statusContext.getYearMemberId(), statusContext.getPeriodMemberId(), orgIds);
        return mcDataMap;
    }

    private MergeData getMergeData() {
        // The set may be the shared per-activity-type set held by StatusContext, so adding the
        // entity id here also stores it there for later callers.
        Set<Long> orgIds = statusContext.getOrgIds();
        if (CollectionUtils.isEmpty(orgIds)) {
            orgIds.add(statusContext.getEntityMemberId());
        }
        Map<Long, MergeData> mcDataMap;
        // With caching on, the first call for a given org set in the thread loads the map and
        // later calls reuse it. A changed set gives a different key and a fresh load.
        if (statusContext.isCache()) {
            mcDataMap = ThreadCache.get(CACHEKEY_PRE + orgIds, () -> getMergeData(orgIds));
        } else {
            mcDataMap = getMergeData(orgIds);
        }
        // Only the context's own entity is taken from the batch; the other entries stay in the
        // cached map.
        MergeData mergeData = mcDataMap.get(statusContext.getEntityMemberId());
        return mergeData;
    }

    private IDNumberTreeNode getOrgNode() {
        return MemberReader.findEntityMemberById(statusContext.getModelId(), statusContext.getEntityMemberId());
    }

    private String getArchiveName(String status) {
        // Status "D" selects the MergeStatus_0 label. Any other value, null included, selects
        // MergeStatus_1. archive and cancelArchive test the same code.
        return Objects.equals("D", status) ? ResManager.loadKDString("已归档", "MergeStatus_0", "fi-bcm-business", new Object[0])
                : ResManager.loadKDString("未归档", "MergeStatus_1", "fi-bcm-business", new Object[0]);
    }

    private ResultBox archive() {
        // A non-null result means the period check failed, so the action stops and returns that
        // result with data FALSE.
        ResultBox result = checkPeriodStatus();
        if (null != result) {
            return result;
        }
        McStatus mcStatus = getMergeData().getMergeStatus();
        // If the archive is already at "D", success is reported without calling the service, so a
        // repeated finish changes nothing.
        if (Objects.equals("D", mcStatus.getArchive().getStatus())) {
            return getSuccessResult();
        }
        result = mergeService.archive(statusContext.getFixedItem());
        // Replaces whatever data the service returned with the service's own success flag.
        result.setData(result.isSuccess());
        return result;
    }

    private ResultBox cancelArchive() {
        ResultBox result = checkPeriodStatus();
        if (null != result) {
            return result;
        }
        McStatus mcStatus = getMergeData().getMergeStatus();
        // If the archive is not at "D" there is nothing to undo, so cancel succeeds without a
        // service call.
        if (!Objects.equals("D", mcStatus.getArchive().getStatus())) {
            return getSuccessResult();
        }
        result = mergeService.cancelArchive(statusContext.getFixedItem());
        result.setData(result.isSuccess());
        return result;
    }

    private ResultBox submmit(TaskRelaOperEnum operEnum) {
        ResultBox result = checkPeriodStatus();
        if (null != result) {
            return result;
        }

        McStatus mcStatus = getMergeData().getMergeStatus();
        // MergeEcSubmit reads the EC flow state; MergePcSubmit reads the PC one.
        McStatus.Status status = (operEnum == TaskRelaOperEnum.MergeEcSubmit) ? mcStatus.getFlow() : mcStatus.getPcFlow();
        // The submit is skipped when the archive is at "D" or the chosen flow is already at "C";
        // both cases count as finished.
        if (Objects.equals("D", mcStatus.getArchive().getStatus()) || Objects.equals("C", status.getStatus())) {
            return getSuccessResult();
        }
        // Issues a COMMIT stage op with the fixed item built in StatusContext.setFilterMembers.
        // That item stays null when no model number was given.
        result = mergeService.stageOp(statusContext.getFixedItem(), getMergeStepOpDataMap(StageOpTypeEnum.COMMIT, operEnum));
        // A NONE_TASK message anywhere in the result sets data to TRUE, whatever isSuccess says.
        if (containMsg(result, MergeMessage.NONE_TASK)) {
            result.setData(Boolean.TRUE);
        } else {
            result.setData(result.isSuccess());
        }

        return result;
    }

    private ResultBox back(TaskRelaOperEnum operEnum) {
        ResultBox result = checkPeriodStatus();
        if (null != result) {
            return result;
        }
        // Unlike submmit, back does not look at the current archive or flow state before issuing
        // the BACK stage op.
        result = mergeService.stageOp(statusContext.getFixedItem(), getMergeStepOpDataMap(StageOpTypeEnum.BACK, operEnum));
        if (containMsg(result, MergeMessage.NONE_TASK)) {
            result.setData(Boolean.TRUE);
        } else {
            result.setData(result.isSuccess());
        }
        return result;
    }

    private Map<String, Object> getMergeStepOpDataMap(StageOpTypeEnum stageOpTypeEnum, TaskRelaOperEnum operEnum) {
        if (null == stageOpTypeEnum) {
            return Collections.emptyMap();
        }
        // Any operation other than MergeEcSubmit, MergePcSubmit included, maps to "PC".
        String isEc = (operEnum == TaskRelaOperEnum.MergeEcSubmit) ? "EC" : "PC";
        Map<String, Object> resultMap = new HashMap<>(10);
        // Parameters for stageOp: no step id, an empty opinion, includeson "1", the stage op code,
        // the EC or PC flag and forcecommit FALSE.
        resultMap.put("stepid", null);
        resultMap.put("opinion", "");
        resultMap.put("includeson", "1");
        resultMap.put("stageoptype", stageOpTypeEnum.getCode());
        resultMap.put("isEc", isEc);
        resultMap.put("forcecommit", Boolean.FALSE);
        return resultMap;
    }

    private boolean containMsg(ResultBox result, MergeMessage mergeMessage) {
        boolean flag = false;
        // Every "%s" is removed from the message template, and the rest is searched for as a
        // substring of each returned message. The loop stops at the first hit, e.g. template "A%s"
        // becomes "A", which matches "A 101".
        String msg = mergeMessage.getText().replaceAll("%s", "");
        for (MessageInfo info : result.getMessageList()) {
            if (info.getMessage().contains(msg)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 判断期间状态
     */
    private ResultBox checkPeriodStatus() {
        ResultBox resultBox = null;
        Long modelId = statusContext.getModelId();
        // The period is checked only when the model's CM012 boolean parameter is on. Otherwise
        // null is returned and the action goes ahead.
        if (ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
            String orgNumber = statusContext.getFixedItem().getEntityNum();
            // Checks the "datastatus" period state of the fixed item's entity for the context's
            // scenario, year and period. A false answer builds a FALSE box with the MergeStatus_2
            // message.
            if (!PeriodSettingHelper.checkPeriodStatus(modelId, orgNumber, statusContext.getScenarioMemberId(), statusContext.getYearMemberId(), statusContext.getPeriodMemberId(),
                    "datastatus")) {
                resultBox = ResultBox.of();
                resultBox.setData(Boolean.FALSE);
                resultBox.add(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作，请前往期间管理进行开启。", "MergeStatus_2", "fi-bcm-business", new Object[0]));
            }
        }
        return resultBox;
    }
}
