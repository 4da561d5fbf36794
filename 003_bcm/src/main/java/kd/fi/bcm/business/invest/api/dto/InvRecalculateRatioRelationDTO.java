/*
 * Carries the parameters for recalculating shareholding relations for one model, scenario, year,
 * period and non-leaf organisation. Its validation annotations match those of the copy request.
 * recalculateOptions is read as a two-bit mask by isCalcStaticStock and isCalcDynamicStock.
 * calcType and calcRange are single codes, each limited to a listed set of values, and they pass
 * through untouched.
 */
package kd.fi.bcm.business.invest.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.fi.bcm.business.invest.api.validator.EnumRange;
import kd.fi.bcm.business.invest.api.validator.IntRange;
import kd.fi.bcm.business.invest.api.validator.MemberExists;
import kd.fi.bcm.business.invest.api.validator.MemberPerm;
import kd.fi.bcm.business.invest.api.validator.NotNull;
import kd.fi.bcm.business.invest.api.validator.OrgIsLeaf;

/**
 * 持股关系重新计算参数
 */
public class InvRecalculateRatioRelationDTO {

    /**
     * 模型ID
     */
    @NotNull
    private Long modelId;

    /**
     * 场景ID
     */
    @NotNull
    @MemberExists(MemberCheckEnum.SCENARIO_EXISTS)
    @MemberPerm(MemberCheckEnum.SCENARIO_HAVE_WRITE_PERM)
    private Long scenarioId;

    /**
     * 年
     */
    @NotNull
    @MemberExists(MemberCheckEnum.YEAR_EXISTS)
    @MemberPerm(MemberCheckEnum.YEAR_HAVE_WRITE_PERM)
    private Long yearId;

    /**
     * 期间
     */
    @NotNull
    @MemberExists(MemberCheckEnum.PERIOD_EXISTS)
    @MemberPerm(MemberCheckEnum.PERIOD_HAVE_WRITE_PERM)
    private Long periodId;

    /**
     * 组织
     */
    @NotNull
    @MemberExists(MemberCheckEnum.ENTITY_EXISTS)
    @MemberPerm(MemberCheckEnum.ENTITY_HAVE_WRITE_PERM)
    @OrgIsLeaf(false)
    private Long orgId;

    /**
     * 重算方式：1 = 重算动态台账，2 = 重算静态台账，3 = 重算全部
     */
    @IntRange(min = 1, max = 3)
    private int recalculateOptions;

    /**
     * 计算类型 投资类型-合并类型 1 合并 2不合并
     */
    @EnumRange(value = {1, 2})
    private int calcType;

    /**
     * 计算范围 数据生成日期-建模周期 3 当期新增 4 建模周期的
     */
    @EnumRange(value = {3, 4})
    private int calcRange;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Returns the raw option value. The isCalc… methods interpret it as bits.
     */
    public int getRecalculateOptions() {
        return recalculateOptions;
    }

    /**
     * Tests bit 2. With recalculateOptions 3 ("recalculate all"), both this and isCalcDynamicStock
     * are true. With 2, only this one is true. With 1, only the dynamic check is true.
     */
    @JsonIgnore
    public boolean isCalcStaticStock() {
        return (recalculateOptions & 2) == 2;
    }

    /**
     * Tests bit 1. Values 1 and 3 set it, and 2 does not.
     */
    @JsonIgnore
    public boolean isCalcDynamicStock() {
        return (recalculateOptions & 1) == 1;
    }

    /**
     * No range check here. A value of 0 or 4 would leave both isCalc… flags false.
     */
    public void setRecalculateOptions(int recalculateOptions) {
        this.recalculateOptions = recalculateOptions;
    }

    /**
     * Returns the code as stored, 1 or 2 per the declared range. Nothing maps it to a type here.
     */
    public int getCalcType() {
        return calcType;
    }

    public void setCalcType(int calcType) {
        this.calcType = calcType;
    }

    /**
     * Returns 3 or 4 per the declared range. The values start at 3 rather than 1 or 0.
     */
    public int getCalcRange() {
        return calcRange;
    }

    public void setCalcRange(int calcRange) {
        this.calcRange = calcRange;
    }
}
