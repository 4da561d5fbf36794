/*
 * Restricts BOP change-type cells by currency, initial-period status and first-period status. When
 * currency, entity, scenario, year, period and process are all fixed, doPrePareData works these
 * facts out once and doCheckSingle reuses them for every cell; otherwise each cell is resolved
 * from its own members. Either way a cell gets true only if the model has a change-type dimension,
 * the change type is BOP, and the currency is not EC or local, the period is not initial, or it is
 * the first period.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.collect.Table;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.dimension.helper.InitPeriodServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 初始化期间数据操作控制
 * 变动类型为BOP时，按币种是否本位币、是否初始化期间及是否第一期判断
 *
 */
public class InitPeriodStatusAccess extends AbstractBizStatusAccess {

    /**
     * True only when all six dimensions are fixed and both the selected and local currencies were
     * found; with six fixed but a currency missing, neither mode is on and every cell returns
     * false.
     */
    private boolean readyTolockAll = false;
    private boolean checkSingle = false;
    private boolean isEcOrCnyCurrency;
    private boolean isInitPeriod;
    private boolean isFirstPeriod;
    /**
     * Field initialisers run after the superclass constructor, so getModelId can read the context
     * here; the value is computed once per instance.
     */
    private boolean isExistChangeType = MemberReader.isExistChangeTypeDimension(
            MemberReader.findModelNumberById(getModelId()));

    public InitPeriodStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.InitPeriodControl.getCode();
    }

    @Override
    protected void doPrePareData() {

        // 某个维度没有，说明这个维度是交叉维度，所以要走单个facade，每次都实时查询
        if (getFixDimension().containsKey(DimTypesEnum.CURRENCY.getNumber()) && getFixDimension().containsKey(
                DimTypesEnum.ENTITY.getNumber()) && getFixDimension().containsKey(DimTypesEnum.SCENARIO.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.YEAR.getNumber()) && getFixDimension().containsKey(
                DimTypesEnum.PERIOD.getNumber()) && getFixDimension().containsKey(
                DimTypesEnum.PROCESS.getNumber())) {
            this.isInitPeriod = isInitPeriod();
            this.isFirstPeriod = isFirstPeriod();
            String selectCurrency = getMemberNumber(DimTypesEnum.CURRENCY.getNumber());//当前币种
            // Local currency is looked up for the entity by year number and period id, unlike the
            // per-cell path, which reads it from the entity tree node.
            DynamicObject orgInfo = OrgCurrencyServiceHelper.getOrgModelAndCurrency(
                    this.getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber())
                            .getId(), this.getMemberNumber(DimTypesEnum.YEAR.getNumber()),
                    this.getMemberFromFixDim(DimTypesEnum.PERIOD.getNumber())
                            .getId());
            String localCurrency = orgInfo.getString("currency.number");
            // DC is replaced by the currency mapped to the fixed entity and process; if the table
            // has no entry the value becomes null and the prepared mode stays off.
            if(CurrencyEnum.DC.number.equals(selectCurrency)) {
                Set<Long> orgIdSet = new HashSet<>(16);
                orgIdSet.add(this.getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber())
                        .getId());
                Set<String> proNumSet = new HashSet<>(16);
                proNumSet.add(this.getMemberNumber(DimTypesEnum.PROCESS.getNumber()));
                Table<Long, String, String> currencyTableByOrgIdAndProNum = TransMemberUtil.getCurrencyTableByOrgIdAndProNum(orgIdSet, proNumSet, _ctx.getQueryCommandInfo().getModelNumber());
                selectCurrency = currencyTableByOrgIdAndProNum.get(this.getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber())
                        .getId(), this.getMemberNumber(DimTypesEnum.PROCESS.getNumber()));
            }
            if (selectCurrency != null && localCurrency != null) {
                this.isEcOrCnyCurrency =
                        CurrencyEnum.EC.number.equals(selectCurrency) || selectCurrency.equals(localCurrency);
                readyTolockAll = true;
            }
        } else {
            // 可能存在某个维度不是固定维度，比如外层是币种，内层是科目，则单个facade都不满足条件
            checkSingle = true;
        }
    }

    @Override
    public boolean doCheckSingle(Map<String, String> comb) {

        if (readyTolockAll) {
            String changetypeNum = comb.get(DimTypesEnum.CHANGETYPE.getNumber());
            if (isExistChangeType && "BOP".equals(changetypeNum)) {
                // Example: EC currency in an initial period that is not the first gives false ||
                // false || false, so false; any currency other than EC or local gives true.
                return !this.isEcOrCnyCurrency || !this.isInitPeriod || this.isFirstPeriod;
            }
            return false;
        } else if (checkSingle) {
            // 获取四个维度的number和id
            String currency = comb.get(DimTypesEnum.CURRENCY.getNumber());
            String entity = comb.get(DimTypesEnum.ENTITY.getNumber());
            String scenario = comb.get(DimTypesEnum.SCENARIO.getNumber());
            String year = comb.get(DimTypesEnum.YEAR.getNumber());
            String period = comb.get(DimTypesEnum.PERIOD.getNumber());
            String changetype = comb.get(DimTypesEnum.CHANGETYPE.getNumber());
            long orgId = this.getMemberId(PresetConstant.ENTITY_DIM, entity);
            long scenarioId = this.getMemberId(PresetConstant.SCENE_DIM, scenario);
            long periodId = this.getMemberId(PresetConstant.PERIOD_DIM, period);
            String localCurrency = this.findNodeById(DimTypesEnum.ENTITY.getNumber(), orgId).getCurrency();
            // Here the local currency comes from the entity node, and DC is not mapped through the
            // process as in doPrePareData.
            boolean isEcOrCnyCurrency = CurrencyEnum.EC.number.equals(currency) || currency.equals(localCurrency);
            boolean isInitPeriod = isInitPeriod(orgId, scenarioId, year, periodId);
            boolean isFirstPeriod = PeriodUtils.isFirstPeriod(period);
            if (isExistChangeType && "BOP".equals(changetype)) {
                return !isEcOrCnyCurrency || !isInitPeriod || isFirstPeriod;
            }
        }
        // Reached for non-BOP cells, for models without a change-type dimension, or when neither
        // mode was set up.
        return false;

    }

    private boolean isInitPeriod(long orgId, long scenarioId, String year, long periodId) {

        // The cache key combines year and periodId, so each period in the same scenario, year and
        // entity has its own cached result within a thread.
        return BcmThreadCache.get("InitPeriod", scenarioId, year + "_" + periodId, orgId,
                () -> InitPeriodServiceHelper.isInitPeriod(this.getModelId(), orgId, scenarioId, year, periodId));
    }

    /**
     * Uncached page-view version, called once from doPrePareData.
     */
    private boolean isInitPeriod() {

        long orgId = this.getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber())
                .getId();
        long scenarioId = this.getMemberFromFixDim(DimTypesEnum.SCENARIO.getNumber())
                .getId();
        String selectYearNum = getMemberNumber(DimTypesEnum.YEAR.getNumber());
        long selectPeriodId = getMemberFromFixDim(DimTypesEnum.PERIOD.getNumber()).getId();
        return InitPeriodServiceHelper.isInitPeriod(getModelId(), orgId, scenarioId, selectYearNum, selectPeriodId);
    }

    /**
     * First-period status of the fixed period, decided by PeriodUtils from the period number.
     */
    private boolean isFirstPeriod() {
        String selectPeriodNum = getMemberNumber(DimTypesEnum.PERIOD.getNumber());
        return PeriodUtils.isFirstPeriod(selectPeriodNum);
    }


}
