/*
 * Base for merge-control executors that adds scenario redirection, operation logging and status
 * bookkeeping around the inherited execution. executeService stores the context, swaps in the
 * referenced scenario for a quote-locked organisation and then delegates. afterExecuteService logs
 * success or failure according to whether logCollector holds any text. Subclasses supply
 * operateType and call the helpers that record local-currency status, reset every conversion
 * record and refresh the parent organisation.
 */
package kd.fi.bcm.business.allinone.service.mc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.service.AbstractExecuteService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public abstract class AbstractMcExecuteService extends AbstractExecuteService {

    @Override
    public void executeService(ExecuteContext ctx) {

        // This is stored first because the lock check and scenario lookups below read from _ctx.
        // Since ctx is the same object, a scenario swapped into ctx is also seen through _ctx.
        this._ctx = ctx;

        //如果为引用锁定状态，则校验场景是否有引用，将引用场景作为入参调用
        if (MergeControlHelper.isQuoteLocked((Long) _ctx.getModel().getId(), (Long) _ctx.getScenario().getId(), (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId(), (Long) _ctx.getOrg().getId())) {
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(_ctx.getModel().getNumber(), (Long) _ctx.getScenario().getId());
            Long quoteSceneId = (Long) sceneNode.getProperty("scenequote.id");
            // A quote-locked scenario without a positive referenced id ends the call here, so
            // super.executeService never runs for this organisation.
            if (quoteSceneId == null || quoteSceneId <= 0L) {
                return;
            }
            IDNumberTreeNode quoteSceneNode = MemberReader.findScenaMemberById(_ctx.getModel().getNumber(), quoteSceneId);
            // If the referenced id does not resolve to a member, the original scenario is kept and
            // execution continues with it.
            if (quoteSceneNode != IDNumberTreeNode.NotFoundTreeNode) {
                ctx.setScenario(SimpleItem.newOne(quoteSceneNode.getId(), quoteSceneNode.getNumber()));
            }
        }

        super.executeService(ctx);
    }

    @Override
    protected void afterExecuteService() {

        Long modelId = (Long) _ctx.getModel().getId();
        String orgNumber = _ctx.getOrg().getNumber();
        // 获取单体名称
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, (Long) _ctx.getOrg().getId());
        String orgName = org.getName();
        String opDescription;
        // Any collected text means failure, and that text is appended to the log entry after the
        // organisation number and name.
        if (logCollector.length() > 0) {
            opDescription = String.format(ResManager.loadKDString("%1$s %2$s 操作失败:%3$s", "AbstractMcExecuteService_0", "fi-bcm-business", new Object[0]), orgNumber, orgName, logCollector.toString());
        } else {
            opDescription = String.format(ResManager.loadKDString("%1$s %2$s 操作成功", "AbstractMcExecuteService_1", "fi-bcm-business", new Object[0]), orgNumber, orgName);
        }
        OperationLogUtil.writeOperationLog(operateType(), opDescription, modelId, "bcm_mergecontrollist");

    }

    /**
     * 操作类型，由子类实现
     */
    protected abstract String operateType();

    /**
     * 更新本币执行状态
     */
    protected void updateEcStatus(String status, boolean isBegin) {

        MergeData mergeData = loadMergeData();


        DynamicObject ecData = mergeData.getEcData();

        if (ecData != null) {
            ecData.set("calculatestatus", status);
            // A start stamps begintime and clears endtime, so a finish time from an earlier run is
            // not left beside the new start; a finish only stamps endtime. Without an ec record
            // nothing is saved.
            if (isBegin) {
                ecData.set("begintime", TimeServiceHelper.now());
                ecData.set("endtime", null);
            } else {
                ecData.set("endtime", TimeServiceHelper.now());
            }
            SaveServiceHelper.save(new DynamicObject[]{ecData});
        }

    }

    /**
     * 更新所有折算方案及路径执行状态为未执行
     */
    protected void updateConvertStatus() {
        MergeData mergeData = loadMergeData();

        List<DynamicObject> allConvertList = mergeData.getAllConvertData();
        for (DynamicObject convertData : allConvertList) {
            // Every conversion record is set to B whatever its current value; an empty list leads
            // to a save with an empty array.
            convertData.set("calculatestatus", "B");
        }
        SaveServiceHelper.save(allConvertList.toArray(new DynamicObject[0]));
    }


    /**
     * 更新上级组织状态
     */
    protected void updateParentStatus(String currencyNumber) {
        MergeStatusService.getInstance().updateParentCalcStatusByCurrencyNum((Long) _ctx.getModel().getId(), (Long) _ctx.getScenario().getId(), (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId(), _ctx.getOrg().getNumber(), currencyNumber);
    }

}
