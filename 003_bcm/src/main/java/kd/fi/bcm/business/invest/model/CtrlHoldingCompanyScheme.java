/*
 * Resolves, for a control organization number, the merge entity that acts as its controlling
 * holding company. On first use it loads every entity member that has a control organization,
 * optionally limited to one consolidation scheme and to the merge structure of a scenario, year
 * and period. It groups those members into one CtrlOrgPeekPool per control organization and sets
 * peek flags from the control organization settings. Each pool then picks one merge entity, and
 * the answer is cached per control organization.
 */
package kd.fi.bcm.business.invest.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.util.QFBuilder;

public class CtrlHoldingCompanyScheme {

    private final AdjustOperationContext ctx;
    /**
     * 0：不按合并方案过滤
     * 非0: 按照指定合并方案查询
     */
    private final long cslscheme;
    private Long yearId;
    private Long periodId;
    private Long scenarioId;
    /**
     * Loaded once per instance by getCtrlPeekConfigSetting, so setYearId and setPeriodId only take
     * effect if called before the first lookup.
     */
    private Map<String, CtrlOrgPeekPool> ctrl2MergePoolMap = null;

    /**
     * Caches resolved numbers; computeIfAbsent stores nothing when the lambda returns null, so an
     * unconfigured control organization is resolved again on each call.
     */
    private final Map<String, String> holdingCompanyMap = new HashMap<>(16);

    public CtrlHoldingCompanyScheme(Long modelId, Long cslscheme, Long scenario, Long yearId, Long periodId) {
        this.yearId = yearId;
        this.periodId = periodId;
        this.cslscheme = cslscheme;
        this.scenarioId = scenario;
        ctx = new AdjustOperationContext(modelId, this.scenarioId, yearId, periodId);
    }

    /**
     * scenarioId stays null with this constructor and has no setter, so the merge-structure filter
     * in getCtrlPeekConfigSetting is not applied.
     */
    public CtrlHoldingCompanyScheme(Long modelId, Long cslscheme) {
        ctx = new AdjustOperationContext(modelId);
        this.cslscheme = cslscheme;
    }

    /**
     * 查找控制组织对应的控股合并主体
     *
     * @param ctrlOrg 控制组织编码
     * @return 控股合并主体编码，未配置时返回null
     */
    public String searchCtrlHoldingCompany(String ctrlOrg) {
        return holdingCompanyMap.computeIfAbsent(ctrlOrg, r -> {
            CtrlOrgPeekPool merge2peekPool = getCtrlPeekConfigSetting().get(ctrlOrg);
            if (merge2peekPool == null) {
                return null;
            }
            long modelId = ctx.getModelId();
            return merge2peekPool.findLegitimacyMergeOrg(InvRelationSetHelper.isTotalScore(modelId));
        });
    }


    public Map<String, CtrlOrgPeekPool> getCtrlPeekConfigSetting() {
        if (ctrl2MergePoolMap == null) {
            ctrl2MergePoolMap = BcmThreadCache.get("CtrlPeekConfigSetting", ctx.getModelId(), cslscheme, () -> {
                Map<String, CtrlOrgPeekPool> result = new HashMap<>();
                // 查询所有设置了控制组织的合并主体
                QFBuilder ctrlOrgQb = new QFBuilder("model", "=", ctx.getModelId());
                if(cslscheme != 0L) {
                    ctrlOrgQb.add("cslscheme", "=", cslscheme);
                }
                ctrlOrgQb.add("ctrlorg", "!=", 0L);

                List<DynamicObject> orgCols = QueryServiceHelper.query("bcm_entitymembertree", "longnumber,id,parent.number,number,ctrlorg.number,level,createtime", ctrlOrgQb.toArray());


                // The member list is filtered by the merge structure only when scenario, year and
                // period are all known.
                if(yearId != null && periodId != null && scenarioId != null) {
                    FilterOrgStructParam orgParam = new FilterOrgStructParam(ctx.getModelId(), scenarioId, yearId, periodId);
                    EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, orgCols);
                }

                for (DynamicObject org : orgCols) {
                    // Each member starts with its peek flag false, so containMergeNum is true for
                    // every member loaded here.
                    CtrlOrgPeekPool tempCtrlOrgPeekPool = result.computeIfAbsent(org.getString("ctrlorg.number"), r -> CtrlOrgPeekPool.getInstance());
                    tempCtrlOrgPeekPool.addMergeOrgNode(org);
                }
                QFBuilder configQb = new QFBuilder("model", "=", ctx.getModelId());
                if(cslscheme != 0L) {
                    configQb.add("cslscheme", "=", cslscheme);
                }
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("bcm_ctrlorgsetting", "bcm_ctrlorgsetting", "ctrlorg,mergeorg,ispeek", configQb.toArray(), null)) {
                    dataSet.forEachRemaining(config -> {
                        CtrlOrgPeekPool ctrlOrgPeekPool = result.get(config.getString("ctrlorg"));
                        // A settings row counts only when its ctrlorg names a loaded pool and its
                        // mergeorg is one of that pool's members; other rows are ignored. The
                        // DataSet is closed by the try block.
                        if(ctrlOrgPeekPool != null && ctrlOrgPeekPool.containMergeNum(config.getString("mergeorg"))) {
                            ctrlOrgPeekPool.setMergeIsPeek(config.getString("mergeorg"), config.getBoolean("ispeek"));
                        }
                    });
                }
                return result;
            });

        }
        return ctrl2MergePoolMap;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }
}
