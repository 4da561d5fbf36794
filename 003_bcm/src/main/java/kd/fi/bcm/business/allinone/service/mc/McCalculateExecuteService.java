/*
 * Performs the local-currency calculation for one organisation within merge control. Outside
 * one-stop mode, the ec record is marked Z before the run and C or E afterwards, depending on
 * whether any failure text was collected; in one-stop mode no status is touched. The run executes
 * EIRpt and ERAdj rules in the organisation's own currency. Outside one-stop mode it also
 * regenerates current-period or year-to-date data for that currency. Exceptions are caught and
 * collected, so failure reaches afterExecuteService only through logCollector.
 */
package kd.fi.bcm.business.allinone.service.mc;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;

public class McCalculateExecuteService extends AbstractMcExecuteService {

    @Override
    protected void beforeExecuteService() {
        if (!_ctx.isCslInOne()) {//不是一站式才修改状态
            updateEcStatus("Z", true);
        }
    }

    @Override
    protected void doExecuteService() {
        try {
            //执行组织所对应的币种
            IDNumberTreeNode org = MemberReader.findEntityMemberById(_ctx.getModel().getNumber(), (Long) _ctx.getOrg().getId());
            //执行内部抵销（本币）
            executeBizRule(Lists.newArrayList("EIRpt", "ERAdj"), org.getCurrency());
            //生成本币当期或累计数据
            if (!_ctx.isCslInOne()) {
                // The currency member's id is looked up by number, so the currency can be passed
                // as an id and number pair like the other dimensions.
                Long ecId = MemberReader.findCurrencyMemberByNum(_ctx.getModel().getNumber(), org.getCurrency()).getId();
                Pair<Long, String> model = SimpleItem.toPair(_ctx.getModel());
                Pair<Long, String> scenario = SimpleItem.toPair(_ctx.getScenario());
                Pair<Long, String> fy = SimpleItem.toPair(_ctx.getFy());
                Pair<Long, String> period = SimpleItem.toPair(_ctx.getPeriod());
                Pair<Long, String> entity = SimpleItem.toPair(_ctx.getOrg());
                Pair<Long, String> currency = Pair.onePair(ecId, org.getCurrency());
                ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(
                        model,
                        entity,
                        fy,
                        period,
                        scenario,
                        currency,
                        false);
            }
        } catch (Exception e) {
            // The exception is not rethrown; collectLog leaves text in logCollector, which turns
            // the status into E afterwards.
            logger.error(e.getMessage(), e);
            collectLog(e);
        }
    }

    @Override
    protected void afterExecuteService() {
        //一站式不更新该状态
        if (!_ctx.isCslInOne()) {
            // The same skip test as before execution is re-evaluated, so a submitted,
            // already-succeeded or closed-period org gets no status change or log. When the
            // environment could not be set up there is no status to update, and the failure that
            // stopped it is reported.
            if (status != null && !willSkipExecuteService()) {
                super.afterExecuteService();
                boolean isSuccess = true;
                if (logCollector.length() == 0) {
                    updateEcStatus("C", false);
                } else {
                    isSuccess = false;
                    updateEcStatus("E", false);
                }

                // Conversion records are reset to B whether the calculation succeeded or failed,
                // and the parent is refreshed with the ec currency.
                updateConvertStatus();
                updateParentStatus(orgNode.getEC());
                if (isSuccess) {
                    // The check-up runs on a pool thread, so afterExecuteService returns without
                    // waiting. A progress record is saved first and its id is handed to
                    // checkUpChk, with 1 here where the conversion service passes 2.
                    ThreadPoolService.runInThread(() -> {
                        FixedItem fixedItem = FixedItem.newOne(_ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
                        DynamicObject obj = MergeControlService.getInstance().saveProgressInfo(fixedItem, (Long) _ctx.getOrg().getId(), MergeTaskTypeEnum.CheckUp.getCode(), false);
                        MergeControlService.getInstance().checkUpChk(fixedItem, _ctx.getOrg(), obj.getLong("id"), false, "1");
                    });
                }
            }
        }
    }

    @Override
    protected String operateType() {
        return OpItemEnum.EXEC_CALCULATE.getName();
    }

    @Override
    protected boolean willSkipExecuteService() {
        // Skips when the flow is submitted, when ec rules are to be skipped and the calculation
        // already succeeded, or when the period is not open for this model, organisation, scenario
        // and year.
        return status.getFlow().isSubmit() || (_ctx.isSkipEcRule() && status.getCalculate().isSuccess()) || !OlapDataVerifyServiceHelper.checkPeriodOpenStatus((Long) _ctx.getModel().getId(), _ctx.getModel().getNumber(),
                _ctx.getOrg().getNumber(), (Long) _ctx.getScenario().getId(), (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId());
    }

}
