/*
 * Runs consolidation for one organization node. A leaf node gets the detail service and any other
 * node gets the unit service. One entry point receives an already serialized context and node. The
 * other builds the context from merge control parameters, then builds the org tree for that model,
 * scenario, year and period before choosing a service. Cache invalidation for a process is passed
 * straight to the shared helper.
 */
package kd.fi.bcm.service;

import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.IExecuteService;
import kd.fi.bcm.business.allinone.service.csl.DetailOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.csl.UnitOrgCslExecuteService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.msservice.param.MergeControlParam;

/**
 * 合并服务接口实现
 *
 */
public class CslMsServiceImpl implements CslMsService {

    @Override
    public void cslCalculate(String json_ctx, String json_orgNode) {
        // Both JSON arguments must deserialize into their types before the service can be chosen,
        // because the leaf test needs the node.
        ExecuteContext _ctx = ExecuteContext.cast2Self(json_ctx);
        OrgNode _orgNode = OrgNode.cast2Self(json_orgNode);
        ((IExecuteService) (_orgNode.isLeaf() ? new DetailOrgCslExecuteService(_orgNode) : new UnitOrgCslExecuteService(_orgNode))).executeService(_ctx);
    }

    @Override
    public void invalidateAllCurrOutlineCache(String processId) {
        MsServiceHelper.invalidateAllCurrOutlineCache(processId);
    }

    @Override
    public void cslCalculateFormBizrule(String json_param) {
        MergeControlParam param = MergeControlParam.cast2Self(json_param);
        // The context is built from id and number pairs for model, org, year, period and scenario,
        // plus the calc-all flag.
        ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(param.getModelId(), param.getModelNum()),
                SimpleItem.newOne(param.getOrgId(), param.getOrgNum()),
                SimpleItem.newOne(param.getFyId(), param.getFyNum()),
                SimpleItem.newOne(param.getPeriodId(), param.getPeriodNum()),
                SimpleItem.newOne(param.getScenarioId(), param.getScenarioNum()),
                param.isCalcAll());
        ctx.setSkipCheck(param.isCheck());
        ctx.setSkipInvElim(param.isElim());
        // These casts require the ids held by the context items to be Long values, otherwise a
        // ClassCastException is raised.
        OrgBuilder build = OrgBuilder.build((Long) ctx.getModel().getId(), (Long) ctx.getScenario().getId(), (Long) ctx.getFy().getId(), (Long) ctx.getPeriod().getId());
        OrgNode orgNode = build.genOrgNode((Long) ctx.getOrg().getId());
        // The node's direct children are attached before the leaf check and execution that follow.
        build.extendDirectChildren(orgNode);
        ((IExecuteService) (orgNode.isLeaf() ? new DetailOrgCslExecuteService(orgNode) : new UnitOrgCslExecuteService(orgNode))).executeService(ctx);
    }


}
