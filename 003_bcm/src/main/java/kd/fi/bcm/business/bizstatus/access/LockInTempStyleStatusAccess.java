/*
 * Status access for the template-style lock code; its per-combination check returns false for
 * every input, so this class flags no cell by itself.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;

public class LockInTempStyleStatusAccess extends AbstractBizStatusAccess {

    public LockInTempStyleStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        return false;
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.LockInTemplateStyle.getCode();
    }
}
