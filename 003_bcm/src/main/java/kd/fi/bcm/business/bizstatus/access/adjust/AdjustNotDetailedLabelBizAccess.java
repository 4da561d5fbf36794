/*
 * Adjustment variant of the not-detailed-label check. It reports the MemberSelfControl status
 * code, marks itself as an adjustment, and never treats an Entity member as leaf or label,
 * deferring to the parent class for every other dimension.
 */
package kd.fi.bcm.business.bizstatus.access.adjust;

import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.access.NotDetailedLabelBizAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;

public class AdjustNotDetailedLabelBizAccess extends NotDetailedLabelBizAccess {

    public AdjustNotDetailedLabelBizAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public boolean isLeafOrLabel(String dimNumber, String memNum) {
        if ("Entity".equals(dimNumber)) {
            return false; // 调整没有主体控制
        }
        return super.isLeafOrLabel(dimNumber, memNum);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.MemberSelfControl.getCode();
    }

    @Override
    protected boolean isAdjust() {
        return true;
    }
}
