/*
 * Serves any dimension given by number; only AuditTrail gets an extra property, the member's
 * datasource, copied onto each node, and every other dimension gets none.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * 所有除了实体维和科目以外的 通用处理器
 */
public class DefaultInputDimMemberHandler extends AbstractInputDimMemberHandler {

    public DefaultInputDimMemberHandler(AdjustOperationContext ctx, String dimNum) {
        super(ctx, dimNum);
    }

    @Override
    protected void dealDimMemberNode(DimMemberNode node, IDNumberTreeNode memNode) {
        switch (dimNum){
            // The dimension number is fixed in the constructor, so each handler takes the same
            // branch every time.
            case "AuditTrail":
                //审计线索取数据来源
                node.addProperty("datasource", memNode.getProperty("datasource"));
                break;
            default:
                return;
        }
    }
}
