/*
 * Base for validators that check a set of DimMemberNode objects one node at a time. validate calls
 * beforeValidate, then validateSingle for each node with an empty error message, then
 * afterValidate. Timing is logged under getValidatorKey only in debug mode. Nodes already carrying
 * an error are skipped, so a node flagged by an earlier validator is not checked again.
 * isContinueValidate always approves the set, and isOnlyWarning always reports false, whatever the
 * executor requests.
 */
package kd.fi.bcm.business.adjust.validator.DimMemberNodeValidator;

import java.util.Set;

import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.validator.IValidator;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 维值数据校验器 <br/>
 * 校验输入的维值数据，已有错误信息的节点不再校验 <br/>
 */
public abstract class AbstractDimMemberNodeValidator implements IValidator<Set<DimMemberNode>> {

    private final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AbstractDimMemberNodeValidator.class);

    private AdjustOperationContext ctx;

    protected void beforeValidate(){

    }

    /**
     * Assigned by setCheckData and read directly by validate; null until then, so validate needs
     * setCheckData first.
     */
    private Set<DimMemberNode> toCheckNodeSet;


    @Override
    public void setCheckData(Set<DimMemberNode> toCheckNodeSet) {
        this.toCheckNodeSet = toCheckNodeSet;
    }

    @Override
    public void validate() {
        startWatch();
        beforeValidate();
        for (DimMemberNode node : toCheckNodeSet) {
            // Both null and empty error messages count as empty here, so such nodes are checked.
            if (StringUtils.isEmpty(node.getErrorMsg())) {
                validateSingle(node);
            }
        }
        afterValidate();
        endWatch();
    }

    protected abstract void validateSingle(DimMemberNode node);

    protected void afterValidate(){

    }

    private void startWatch() {
        if (DebugServiceHelper.isDebugModel()) {
            LOG.startWatch();
        }
    }

    private void endWatch() {
        if (DebugServiceHelper.isDebugModel()) {
            LOG.infoEnd(String.format("校验[%s]执行耗时", getValidatorKey()));
        }
    }

    /**
     * Reads the key stored in the context; setCtx must have been called first, or this
     * dereferences null.
     */
    protected String getOperationKey() {
        return (String) this.ctx.getProperty("OperationKey");
    }

    protected abstract String getValidatorKey();

    protected long getModelId() {
        return getSctx().getModel();
    }

    protected String getModelNum() {
        return getSctx().getModelNumber();
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    protected SchemeContext getSctx() {
        return this.getCtx().getSctx();
    }

    @Override
    public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }


    @Override
    public Boolean isOnlyWarning() {
        return false;
    }

    @Override
    public Boolean isContinueValidate(Set<DimMemberNode> checkData) {
        return true;
    }


    protected AdjustOperTypeEnum getOperationType() {
        return getCtx().getOperTypeEnum();
    }


}
