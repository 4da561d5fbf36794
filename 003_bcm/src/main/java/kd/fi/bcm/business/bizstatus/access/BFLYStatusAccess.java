/*
 * Flags cells of the BFLY change type. Preparation reads model parameter CM001 into canEdit. Each
 * check resolves the cell's entity and maps its currency through TransMemberUtil with the process.
 * A BFLY cell is flagged when canEdit is false, or when the process is IRpt and the mapped
 * currency equals the entity's own currency. Every other cell is not flagged.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 变动类型管控，币别为汇率表的本位币不可双币录入
 */
public class BFLYStatusAccess extends AbstractBizStatusAccess {

    /**
     * Loaded from model parameter CM001 during preparation.
     */
    private boolean canEdit;

    public BFLYStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.BLFYControl.getCode();
    }

    @Override
    protected void doPrePareData() {
        canEdit = ConfigServiceHelper.getBoolParam(getModelId(), "CM001");
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        //判断BFLY 是否只能是合并组织本位币录入
        String changeType = comb.get(DimTypesEnum.CHANGETYPE.getNumber());
        String process = comb.get(DimTypesEnum.PROCESS.getNumber());
        String currency = comb.get(DimTypesEnum.CURRENCY.getNumber());
        IDNumberTreeNode orgNode = getMember(DimTypesEnum.ENTITY.getNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
        Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId( orgNode,orgNode.getModelId(),  process, currency);
        // From here on the mapped currency from the pair is what gets compared with the entity's
        // currency.
        currency = pair.p2;
        if ("BFLY".equals(changeType) && "IRpt".equals(process) && currency.equals(orgNode.getCurrency())) {
            return true;
        }
        if ("BFLY".equals(changeType)) {
            // When CM001 is off, every BFLY cell is flagged whatever its process or currency.
            if (!canEdit) {
                return true;
            }
            if (canEdit) {
                if (!"IRpt".equals(process)) {
                    return false;
                }
                if ("IRpt".equals(process) && currency.equals(orgNode.getCurrency())) {
                    return true;
                }
                return false;

            }

        }
        return false;
    }
}
