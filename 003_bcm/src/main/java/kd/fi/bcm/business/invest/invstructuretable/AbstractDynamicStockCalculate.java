/*
 * Base for dynamic share-ratio calculators. A subclass gets the context and parameters at
 * construction and produces result rows in calculateResult. It can call keepModifyDynamicStock on
 * each row it builds to carry over confirmation data from previously saved rows. The static sets
 * hold the same-control newly added and disposal change types, each under both its current value
 * and its old code, so records stored under either code match.
 */
package kd.fi.bcm.business.invest.invstructuretable;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.model.InvDynamicStockParam;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;

/**
 * 动态股比计算基类
 */
abstract class AbstractDynamicStockCalculate {
    /**
     * 同控新增业务类型
     */
    protected final static Set<String> newlyBizTypeScope = new HashSet<>(2);
    /**
     * 同控处置业务类型
     */
    protected final static Set<String> disposalBizTypeScope = new HashSet<>(2);

    static {
        newlyBizTypeScope.add(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue());
        newlyBizTypeScope.add(OrgBizChangeTypeEnum.sameControlNewlyAdded.getOldCode());

        disposalBizTypeScope.add(OrgBizChangeTypeEnum.sameControlDisposal.getValue());
        disposalBizTypeScope.add(OrgBizChangeTypeEnum.sameControlDisposal.getOldCode());
    }

    private InvStructureContext ctx;

    private InvDynamicStockParam param;
    /**
     * Optional: when null, keepModifyDynamicStock does nothing. Matched entries are removed, so
     * after a run only saved rows without a new counterpart remain.
     */
    private Map<String, DynamicObject> modifyDynamicStockMap;
    /**
     * Null until setScale is called; subclasses read it through scale().
     */
    private Integer scale;

    AbstractDynamicStockCalculate(InvStructureContext ctx, InvDynamicStockParam param) {
        this.ctx = ctx;
        this.param = param;
    }

    /**
     * 计算动态股比结果
     */
    abstract List<DynamicObject> calculateResult();

    public InvStructureContext getCtx() {
        return ctx;
    }

    public Integer scale() {
        return scale;
    }


    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public void setParam(InvDynamicStockParam param) {
        this.param = param;
    }

    public InvDynamicStockParam getParam() {
        return param;
    }

    public void setModifyDynamicStockMap(Map<String, DynamicObject> modifyDynamicStockMap) {
        this.modifyDynamicStockMap = modifyDynamicStockMap;
    }

    /**
     * The lookup key is packed from merge, shareholder, investee and change type, and the entry is
     * removed on lookup, so each saved row is applied to at most one new row.
     */
    protected void keepModifyDynamicStock(String merge, String shareHolder, String investCompany, String changeType,
                                          DynamicObject minComDy) {
        if (modifyDynamicStockMap == null) {
            return;
        }
        DynamicObject oldData = modifyDynamicStockMap.remove(
                InvDynamicStockRatioHelper.packKey(merge, shareHolder, investCompany, changeType));

        if (oldData != null) {
            int status = oldData.getInt("status");
            long sharecaseId = oldData.getLong("sharecase");
            BigDecimal openscale = oldData.getBigDecimal("openscale");
            BigDecimal confirmopenscale = oldData.getBigDecimal("confirmopenscale");
            BigDecimal changescale = oldData.getBigDecimal("changescale");
            BigDecimal confirmchangescale = oldData.getBigDecimal("confirmchangescale");

            // 已确认、无持股方案或比例已被调整时，保留原有的确认数据
            if (1 == status
                    || sharecaseId == 0L
                    || openscale.compareTo(confirmopenscale) != 0
                    || changescale.compareTo(confirmchangescale) != 0) {
                // Example: a saved row with status 0, a scheme id of 5, openscale 0.3 equal to
                // confirmopenscale and changescale 0.1 equal to confirmchangescale keeps only its
                // seqnum. If confirmchangescale were 0.15, the three confirm values and the status
                // would be copied too. compareTo ignores decimal scale, so 0.30 and 0.3 count as
                // equal.
                minComDy.set("confirmopenscale", oldData.get("confirmopenscale"));
                minComDy.set("confirmchangescale", oldData.get("confirmchangescale"));
                minComDy.set("confirmsharescale", oldData.get("confirmsharescale"));
                minComDy.set("status", oldData.get("status"));
            }
            // The sequence number is kept for every matched row, whatever the branch above
            // decided.
            minComDy.set("seqnum", oldData.get("seqnum"));
        }
    }
}
