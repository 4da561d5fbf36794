/*
 * Walks an organisation subtree. Unless scope is 1, each child is dispatched, a leaf as a
 * DetailOrgTask and a non-leaf recursively as a UnitOrgTask, either on a pool thread or inline. A
 * CountDownLatch waits for all children before this node's own DetailOrgTask runs, so a parent
 * generates after its children. All tasks share the same context, parameters and log, and the
 * "cache_node_prefix" ThreadCache value is copied into pool threads.
 */
package kd.fi.bcm.business.adjust.task;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.cache.ThreadCache;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 生成单位执行任务
 */
public class UnitOrgTask extends AbstractOrgTask {
    public UnitOrgTask(AdjustOperationContext ctx, AdjustBatchCreateParam param, OrgTreeNode orgTreeNode, AdjRecordLog log) {
        super(ctx, param, orgTreeNode, log);
    }

    @Override
    public void excute() {
        // A null node does nothing.
        if (getOrgTreeNode() == null) {
            return;
        }
        if (getParam().getScope() != 1 && !CollectionUtils.isEmpty(getOrgTreeNode().getChildren())) {// scope
                                                                                                     // 1-父组织
            List<ITreeNode<Object>> orgNodeList = getOrgTreeNode().getChildren();
            // The count equals the number of children. Each child's runnable counts down in
            // finally, even when its task throws.
            CountDownLatch latch = new CountDownLatch(orgNodeList.size());
            for (ITreeNode<Object> childOrgNode : orgNodeList) {
                IDNumberTreeNode child = MemberReader.findEntityMemberById(getCtx().getModelNum(), LongUtil.toLong(childOrgNode.getId()));
                excuteTaskInThread(child, () -> {
                    try {
                        // Children missing from the member cache are skipped but still counted
                        // down.
                        if (IDNumberTreeNode.NotFoundTreeNode != child) {
                            if (child.isLeaf()) {
                                new DetailOrgTask(getCtx(), getParam(), (OrgTreeNode)childOrgNode, getLog()).excute();
                            } else {
                                new UnitOrgTask(getCtx(), getParam(), (OrgTreeNode)childOrgNode, getLog()).excute();
                            }
                        }
                    } finally {
                        latch.countDown();
                    }
                });
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked, so this node's own detail task does not run.
                throw new RuntimeException(e);
            }
        }
        // Also runs when scope is 1 or the node has no children.
        new DetailOrgTask(getCtx(), getParam(), getOrgTreeNode(), getLog()).excute();
    }

    private void excuteTaskInThread(IDNumberTreeNode child, Runnable runnable) {
        if (IDNumberTreeNode.NotFoundTreeNode == child) {
            // still run so the caller's latch is counted down
            runnable.run();
            return;
        }

        // Read on the calling thread because ThreadCache is per thread; the concatenation turns a
        // null into "null".
        String processId = ThreadCache.get("cache_node_prefix") + "";

        // Leaf children always go to the detail pool.
        if (child.isLeaf()) {
            ThreadPoolService.runInAdjustDetailTaskThread(() -> {
                ThreadCache.put("cache_node_prefix", processId);
                runnable.run();
            });
        } else {
            // If the parent is under the threshold, the child's cache entry is seeded with TRUE,
            // so its own check later returns true without counting. A non-leaf that is not sent to
            // the waiting pool runs inline, which blocks this loop until that subtree finishes.
            boolean isSycn = checkOverThreshold(child.getParent());
            if (isSycn) {
                getCtx().getUsetObjectFromCache("isSycn_" + child.getNumber(), () -> Boolean.TRUE);
            } else {
                isSycn = checkOverThreshold(child);
            }

            if (isSycn) {
                ThreadPoolService.runInAdjustUnitWaitingThread(() -> {
                    ThreadCache.put("cache_node_prefix", processId);
                    runnable.run();
                });
            } else {
                runnable.run();
            }
        }
    }

    /**
     * 检查子级数量是否低于等待线程池最大线程数的30%（结果按节点缓存）
     * 
     * @param orgNode 当前节点
     * @return 子级数量低于阈值时为true
     */
    private boolean checkOverThreshold(IDNumberTreeNode orgNode) {
        // Example: a pool maximum of 20 gives 6.0, so a node whose getAllChildren(1) list has 5
        // entries gives true. The result is cached per node number in the context.
        return getCtx().getUsetObjectFromCache("isSycn_" + orgNode.getNumber(),
                () -> (orgNode.getAllChildren(1).size() < ThreadPoolService.getCurrentMaxThreadPool("pool_name_adjustunitwaiting",
                        ThreadPoolService.pool_AdjustUnitWaiting_MaxThread) * 0.3));
    }
}
