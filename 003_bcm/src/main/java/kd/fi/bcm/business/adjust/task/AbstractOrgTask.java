/*
 * Base for per-organisation tasks in batch adjustment handling. It holds the operation context,
 * batch parameters, organisation tree node and record log given at construction, and subclasses
 * supply excute. Helpers resolve the organisation member from the model cache on first use. They
 * also run a callback under a distributed lock, read objects through the context cache, and return
 * the user's permission value on an Entity member.
 */
package kd.fi.bcm.business.adjust.task;

import java.util.function.Consumer;

import kd.bos.dlock.DLock;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.encrypt.Encrypt;
import kd.fi.bcm.common.encrypt.EncryptFactory;
import kd.fi.bcm.common.util.LongUtil;

public abstract class AbstractOrgTask {

    /**
     * 负责后台加密解密服务类
     */
    protected static final Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");

    /**
     * 10 * 60 * 60 = 36000, passed as the argument to tryLock.
     */
    private static final Long LOCKTIME = 10 * 60 * 60L;

    private final AdjustOperationContext ctx;
    private final AdjustBatchCreateParam param;
    private final OrgTreeNode orgTreeNode;
    /**
     * Resolved from the tree node's id on first call to getOrgNode and reused after that.
     */
    private IDNumberTreeNode orgNode;
    private final AdjRecordLog log;



    protected AbstractOrgTask(AdjustOperationContext ctx, AdjustBatchCreateParam param, OrgTreeNode orgTreeNode, AdjRecordLog log) {
        this.ctx = ctx;
        this.param = param;
        this.orgTreeNode = orgTreeNode;
        this.log = log;
    }

    public abstract void excute();

    protected AdjustOperationContext getCtx() {
        return ctx;
    }

    protected AdjustBatchCreateParam getParam() {
        return param;
    }

    protected OrgTreeNode getOrgTreeNode() {
        return orgTreeNode;
    }

    protected IDNumberTreeNode getOrgNode() {
        if (orgNode == null) {
            orgNode = MemberReader.findEntityMemberById(ctx.getModelId(), LongUtil.toLong(getOrgTreeNode().getId()));
        }
        return orgNode;
    }

    protected AdjRecordLog getLog() {
        return log;
    }

    /**
     * The lock is created on the encoded key, while the callback receives the plain key. If
     * tryLock fails, the callback is not run and nothing signals it. The unlock in finally
     * releases the lock even when the callback throws, and try-with-resources then closes the lock
     * object.
     */
    protected void tryLock(String key, Consumer<String> func) {
        try (DLock lock = DLock.create(encrypt.ecode(key))) {
            if (lock.tryLock(LOCKTIME)) {
                try {
                    func.accept(key);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    protected <T> T getUsetObjectFromCache(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        return ctx.getUsetObjectFromCache(key, loader);
    }

    /**
     * 获取组织管理权限
     *
     * @param orgId 组织成员ID
     */
    protected int getOrgPerm(Long orgId) {
        // The permission is looked up in the member entity of the "Entity" dimension, using this
        // model and that dimension's id. The result is the permission's int value.
        return MemberPermHelper.getPermByMemberId(DimensionServiceHelper.getDimMembEntityNumByDimNum("Entity"), getCtx().getModelId(), orgId, MemberReader.getDimensionIdByNum(getCtx().getModelId(), "Entity")).getValue();
    }
}
