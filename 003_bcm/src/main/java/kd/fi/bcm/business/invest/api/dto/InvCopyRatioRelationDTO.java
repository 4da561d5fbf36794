/*
 * Carries the parameters for copying shareholding relations from a source scenario, year, period
 * and organisation to a target scenario, year and period. Annotations on each field declare
 * checks: non-null, member existence and write permission through MemberCheckEnum, and a non-leaf
 * organisation for orgId. copyWay holds a single choice from 1 to 3. copyOptions is a bit mask
 * whose four bits are read by the isCopy… methods, so one request can ask for several kinds of
 * data at once. The setters and getters themselves check nothing and store values as given.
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
 * 持股关系复制参数
 */
public class InvCopyRatioRelationDTO {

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
     * 目标场景
     */
    @NotNull
    @MemberExists(MemberCheckEnum.SCENARIO_EXISTS)
    @MemberPerm(MemberCheckEnum.SCENARIO_HAVE_WRITE_PERM)
    private Long tarScenarioId;

    /**
     * 目标年
     */
    @NotNull
    @MemberExists(MemberCheckEnum.YEAR_EXISTS)
    @MemberPerm(MemberCheckEnum.YEAR_HAVE_WRITE_PERM)
    private Long tarYearId;

    /**
     * 目标期间
     */
    @NotNull
    @MemberExists(MemberCheckEnum.PERIOD_EXISTS)
    @MemberPerm(MemberCheckEnum.PERIOD_HAVE_WRITE_PERM)
    private Long targetPeriodId;

    /**
     * 复制方式：1 = 复制全部，2 = 按单据，3 = 按持股公司、被投资公司
     */
    @EnumRange(value = {1, 2, 3})
    private int copyWay;

    /**
     * 复制选项：1= 动态台账(001)，2 =静态台账(010)，4 = 合并结构(100)，8 = 合并节点(1000)
     */
    @IntRange(min = 1, max = 15)
    private int copyOptions;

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

    public Long getTarScenarioId() {
        return tarScenarioId;
    }

    public void setTarScenarioId(Long tarScenarioId) {
        this.tarScenarioId = tarScenarioId;
    }

    public Long getTarYearId() {
        return tarYearId;
    }

    public void setTarYearId(Long tarYearId) {
        this.tarYearId = tarYearId;
    }

    public Long getTargetPeriodId() {
        return targetPeriodId;
    }

    public void setTargetPeriodId(Long targetPeriodId) {
        this.targetPeriodId = targetPeriodId;
    }

    public int getCopyWay() {
        return copyWay;
    }

    public void setCopyWay(int copyWay) {
        this.copyWay = copyWay;
    }

    /**
     * Returns the raw mask. The isCopy… methods below break it into its four separate bits.
     */
    public int getCopyOptions() {
        return copyOptions;
    }

    @JsonIgnore
    public boolean isCopyMergeNode() {
        return (copyOptions & 8) == 8;
    }

    /**
     * Tests bit 4. A mask of 6 (4+2) gives true here and in isCopyStaticStock only.
     */
    @JsonIgnore
    public boolean isCopyMergeStruct() {
        return (copyOptions & 4) == 4;
    }

    /**
     * Tests bit 2. A mask of 2 selects only the static ledger, and a mask of 3 selects both
     * ledgers.
     */
    @JsonIgnore
    public boolean isCopyStaticStock() {
        return (copyOptions & 2) == 2;
    }

    /**
     * Tests bit 1. The declared range of 1 to 15 covers every non-empty combination of the four
     * bits. A value of 0 would make all four flags false.
     */
    @JsonIgnore
    public boolean isCopyDynamicStock() {
        return (copyOptions & 1) == 1;
    }

    /**
     * Stores any int without checking it. A value above 15, such as 16, leaves all four flags
     * false because their bits are all clear.
     */
    public void setCopyOptions(int copyOptions) {
        this.copyOptions = copyOptions;
    }
}
