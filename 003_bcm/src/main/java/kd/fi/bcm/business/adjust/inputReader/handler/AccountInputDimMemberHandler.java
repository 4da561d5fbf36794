/*
 * Resolves Account dimension input through the base matching and copies the member's direction,
 * data type and iscaltype property onto each node it builds.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class AccountInputDimMemberHandler extends AbstractInputDimMemberHandler {

    public AccountInputDimMemberHandler(AdjustOperationContext ctx) {
        super(ctx, "Account");
    }

    @Override
    protected void dealDimMemberNode(DimMemberNode node, IDNumberTreeNode memNode) {
        //科目取借贷方向以及数据类型
        node.addProperty("drcrdirect", memNode.getProperty("drcrdirect"));
        node.addProperty("datatype", memNode.getProperty("datatype"));
        node.addProperty("iscaltype", memNode.getProperty("iscaltype"));
    }

}
