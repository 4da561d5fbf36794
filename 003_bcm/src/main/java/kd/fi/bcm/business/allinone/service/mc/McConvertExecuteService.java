/*
 * Performs currency conversion for one organisation within merge control, first running the
 * local-currency calculation when it has not yet succeeded. Conversion paths come from the
 * context; when absent, they are loaded once and cached there. With paths, the data is converted
 * along them. Without paths, but with a conversion currency that differs from the local one, IRpt
 * and RAdj rules run directly in that currency. The conversion currency number is a field shared
 * by getStatus, the status updates and the parent refresh, and it is derived from the paths at
 * each of those points. Outside one-stop mode the pc record is marked Z, then C or E, and a
 * successful run queues a check-up in the background.
 */
package kd.fi.bcm.business.allinone.service.mc;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.BcmTransferException;

public class McConvertExecuteService extends AbstractMcExecuteService {

    //记录组织对应的折算币种
    private String cvtCurrencyNumber = null;
    /**
     * cvtCurrencyNumber must be set before updatePcStatus, because the merge data it loads is
     * keyed by that currency.
     */
    @Override
    protected void beforeExecuteService() {
        if(!_ctx.isCslInOne()){
            // Only a pair of paths with different second values names a conversion currency: for
            // (1, A) and (2, B) it becomes B, while (1, A) and (2, A) or a single path leave it
            // unchanged.
            if (_ctx.getNowPaths() != null && _ctx.getNowPaths().size() == 2 && !_ctx.getNowPaths().get(0).p2.equals(_ctx.getNowPaths().get(1).p2)) {
                cvtCurrencyNumber = _ctx.getNowPaths().get(1).p2;
            }
            //更新状态为进行中
            updatePcStatus("Z", true);
        }
    }

    @Override
    protected void doExecuteService() {
        // The calculation runs on the same context, and conversion continues whatever its outcome.
        if (!status.getCalculate().isSuccess()) {
            //先执行本币计算
            new McCalculateExecuteService().executeService(_ctx);
        }
        // Storing the loaded paths in the context lets later reads of getNowPaths reuse them
        // instead of loading again.
        if (_ctx.getNowPaths() == null) {
            //初始化折算路径信息
            PairList<Long, String> cvtPaths = ConvertServiceHelper.getOrgConvertPath((Long) _ctx.getModel().getId(),
                    (Long) _ctx.getOrg().getId(),
                    (Long) _ctx.getScenario().getId(),
                    (Long) _ctx.getFy().getId(),
                    (Long) _ctx.getPeriod().getId());
            _ctx.setNowPaths(cvtPaths.toList());
        }
        try {
            //存在折算方案则执行折算
            if (_ctx.getNowPaths() != null && _ctx.getNowPaths().size() != 0) {

                Pair<Long, String> model = SimpleItem.toPair(_ctx.getModel());
                Pair<Long, String> scenario = SimpleItem.toPair(_ctx.getScenario());
                Pair<Long, String> fy = SimpleItem.toPair(_ctx.getFy());
                Pair<Long, String> period = SimpleItem.toPair(_ctx.getPeriod());
                Pair<Long, String> entity = SimpleItem.toPair(_ctx.getOrg());

                // The currency is derived again here because the paths may have been loaded only
                // just above, after beforeExecuteService saw none.
                if (_ctx.getNowPaths().size() == 2 && !_ctx.getNowPaths().get(0).p2.equals(_ctx.getNowPaths().get(1).p2)) {
                    cvtCurrencyNumber = _ctx.getNowPaths().get(1).p2;
                }
                Set<String> msg = ConvertServiceHelper.convertByPath(_ctx.getNowPaths(),
                        model,
                        entity,
                        fy,
                        period,
                        scenario,
                        false,
                        !_ctx.isSkipPcRule());
                // A non-empty message set counts as failure. The messages are joined one per line
                // into a single collected exception and are also appended to the context's error
                // messages.
                if (!msg.isEmpty()) {
                    StringBuilder errorTip = new StringBuilder();
                    msg.forEach(m -> errorTip.append(m).append('\n'));
                    collectLog(new BcmTransferException(errorTip.toString()));
                    _ctx.appendErrorMsg(msg);
                }
            } else if (!Objects.equals(orgNode.getEC(), orgNode.getPC()) && orgNode.getPC() != null) {
                cvtCurrencyNumber = orgNode.getPC();
                //无折算方案，则直接按折算币种执行规则
                getBizRuleExecuteService().executeRule(Arrays.asList("IRpt", "RAdj"), cvtCurrencyNumber);
            }
        } catch (Exception e) {
            // Exceptions are recorded both in the context's error messages and in logCollector,
            // and are not rethrown.
            Set<String> errorMsg = new HashSet<>(2);
            errorMsg.add(e.getMessage());
            _ctx.appendErrorMsg(errorMsg);
            collectLog(e);
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    protected void afterExecuteService() {

        if (!_ctx.isCslInOne()) {
            // When the environment could not be set up there is no status to update, and the
            // failure that stopped it is reported.
            if (status != null && !willSkipExecuteService()) {
                super.afterExecuteService();
                boolean isSuccess = true;
                if (logCollector.length() == 0) {
                    updatePcStatus("C", false);
                } else {
                    isSuccess = false;
                    updatePcStatus("E", false);
                }

                // The parent is refreshed only when a conversion currency was determined, so a run
                // without one updates no parent status.
                if (null != cvtCurrencyNumber) {
                    updateParentStatus(cvtCurrencyNumber);
                }
                if (isSuccess) {
                    ThreadPoolService.runInThread(() -> {
                        FixedItem fixedItem = FixedItem.newOne(_ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
                        DynamicObject obj = MergeControlService.getInstance().saveProgressInfo(fixedItem, (Long) _ctx.getOrg().getId(), MergeTaskTypeEnum.CheckUp.getCode(), false);
                        // The check-up is queued on a pool thread after its progress record is
                        // saved, passing 2 where the calculation service passes 1.
                        MergeControlService.getInstance().checkUpChk(fixedItem, _ctx.getOrg(), obj.getLong("id"), false, "2");
                    });
                }
            }
        }
    }

    @Override
    protected String operateType() {
        return OpItemEnum.EXEC_CONVERT.getName();
    }

    @Override
    protected boolean willSkipExecuteService() {
        // Mirrors the calculation's skip test, using the pc flow, the skip-pc-rule flag together
        // with the conversion status, and the open state of the period.
        return status.getPcFlow().isSubmit() || (_ctx.isSkipPcRule() && status.getConvert().isSuccess()) || !OlapDataVerifyServiceHelper.checkPeriodOpenStatus((Long) _ctx.getModel().getId(), _ctx.getModel().getNumber(),
                _ctx.getOrg().getNumber(), (Long) _ctx.getScenario().getId(), (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId());
    }

    @Override
    public McStatus getStatus() {
        Long modelId = (Long) _ctx.getModel().getId();
        Long scenarioId = (Long) _ctx.getScenario().getId();
        Long fyId = (Long) _ctx.getFy().getId();
        Long periodId = (Long) _ctx.getPeriod().getId();
        Long orgId = (Long) _ctx.getOrg().getId();
        // The currency is derived from the paths before the status lookup, so the returned status
        // belongs to the same currency record that updatePcStatus writes.
        if (_ctx.getNowPaths() != null && _ctx.getNowPaths().size() == 2 && !_ctx.getNowPaths().get(0).p2.equals(_ctx.getNowPaths().get(1).p2)) {
            cvtCurrencyNumber = _ctx.getNowPaths().get(1).p2;
        }
        return MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, fyId, periodId, orgId, cvtCurrencyNumber).getMergeStatus();
    }

    /**
     * 更新折算执行结果
     */
    protected void updatePcStatus(String status, boolean isBegin) {
        Long modelId = (Long) _ctx.getModel().getId();
        Long scenarioId = (Long) _ctx.getScenario().getId();
        Long fyId = (Long) _ctx.getFy().getId();
        Long periodId = (Long) _ctx.getPeriod().getId();
        Long orgId = (Long) _ctx.getOrg().getId();
        // The record is fetched, or initialised, for the current conversion currency, which may
        // still be null when no two differing paths were seen.
        MergeData mergeData = MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, fyId, periodId, orgId, cvtCurrencyNumber);
        DynamicObject pcData = mergeData.getPcData();
        // Without a pc record nothing is saved; a start stamps begintime and clears endtime, and a
        // finish stamps only endtime.
        if (pcData != null) {
            pcData.set("calculatestatus", status);
            if (isBegin) {
                pcData.set("begintime", TimeServiceHelper.now());
                pcData.set("endtime", null);
            } else {
                pcData.set("endtime", TimeServiceHelper.now());
            }
            SaveServiceHelper.save(new DynamicObject[]{pcData});
        }
    }
}
