/*
 * Runs the batch adjustment creation for one company. It first checks that a tree has been set and
 * that the company exists as an entity member of the model. It then finds the company's node in
 * that tree and hands it, with the shared context, parameters and record log, to a UnitOrgTask.
 */
package kd.fi.bcm.business.adjust.operation;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.task.UnitOrgTask;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 处理单个公司的批量调整分录任务。
 */
public class AdjustBatchOrgTreeNodeThreadExcute {

    private final AdjustOperationContext ctx;
    private final AdjustBatchCreateParam param;
    private final Long unitOrg;
    private final AdjRecordLog log;
    private OrgTreeNode orgTreeNode;

    public AdjustBatchOrgTreeNodeThreadExcute(AdjustOperationContext ctx, Long unitOrg, AdjustBatchCreateParam param, AdjRecordLog log) {
        this.ctx = ctx;
        this.param = param;
        this.unitOrg = unitOrg;
        this.log = log;
    }

    public void setOrgTreeNode(OrgTreeNode orgTreeNode) {
        this.orgTreeNode = orgTreeNode;
    }

    public OrgTreeNode getOrgTreeNode() {
        return orgTreeNode;
    }

    public void excute() {
        // setOrgTreeNode must be called first; without a tree the run ends silently.
        if (getOrgTreeNode() == null) {
            return;
        }
        //校验公司是否存在，不存在就跳过不执行。
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelNum(), this.unitOrg);
        // Compared by identity with the not-found sentinel; a missing company is skipped without
        // any error.
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
            return;
        }
        // Each run stores a freshly generated global id under cache_node_prefix in the current
        // thread's cache before the task starts.
        ThreadCache.put("cache_node_prefix", Long.toString(GlobalIdUtil.genGlobalLongId()));
        OrgTreeNode unitOrgTree = (OrgTreeNode) getOrgTreeNode().getTreeNode(this.unitOrg.toString(), 10);

        UnitOrgTask task = new UnitOrgTask(ctx, this.param, unitOrgTree, this.log);
        task.excute();
    }
}
