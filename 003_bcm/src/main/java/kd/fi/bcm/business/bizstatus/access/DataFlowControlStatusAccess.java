/*
 * Marks report cells locked by consolidation data-flow status, colouring them grey when archived
 * or light blue when submitted. doPrePareData first loads McStatus records in one batch for the
 * scenario, year, period and entity members of the query, then judges the page view from its fixed
 * dimensions; if that view is submitted or archived, every cell is locked at once. Otherwise
 * doCheckSingle checks each cell against the cached status, picking the entity flow or the
 * parent-currency flow by the cell's currency. getMcStatus reads the batch map by a
 * scenario_year_period_entity key and falls back to a single lookup that it adds to the map.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class DataFlowControlStatusAccess extends AbstractBizStatusAccess {

    private static final String NUMBER = "number";
    private static final String MODEL = "model";
    /**
     * Set in doPrePareData when the whole page view is submitted or archived; doCheckSingle then
     * colours every cell with color without looking at its members.
     */
    private boolean lockAll = false;
    /**
     * Set from checkPageViewCurrencyStatus; while it is true and lockAll is false, doCheckSingle
     * returns false for every cell, so the per-cell currency check runs only when the page-view
     * check leaves it false.
     */
    private boolean isstop = false;
    private String modelNum;
    private Long modelId;
    private String color;

    public DataFlowControlStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    /**
     * Status records keyed as scenarioId_yearId_periodId_entityNumber, replaced by initMcStatus
     * and extended by getMcStatus on a miss.
     */
    private Map<String, McStatus> mcStatusMap = new HashMap<>(16);

    @Override
    protected void doPrePareData() {

        QueryStatusCommandInfo queryCommandInfo = _ctx.getQueryCommandInfo();
        modelNum = queryCommandInfo.getModelNumber();
        modelId = MemberReader.findModelIdByNum(modelNum);

        // Must run before the page-view check, because that check reads mcStatusMap through
        // getMcStatus.
        initMcStatus();

        // Array order is isSubmit, isstop, isArchive, matching the return statements of
        // checkPageViewCurrencyStatus.
        boolean[] flags = checkPageViewCurrencyStatus();
        boolean isSubmit = flags[0];
        isstop = flags[1];
        boolean isArchive = flags[2];

        // A submitted or archived page view locks every cell with one colour, so per-cell
        // prefetching is skipped. Archive takes precedence and gives grey instead of light blue.
        if (isSubmit || isArchive) {
            color = isArchive ? "#808080" : "#C5D9F1";
            lockAll = true;

            if (lockAll) {
                // 跳出预取数据流程
                stopPreData();
            }
        }
    }

    private void initMcStatus() {

        Set<Long> scenarioIds = new HashSet<>(16);
        Set<Long> yearIds = new HashSet<>(16);
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);

        QueryStatusCommandInfo queryCommandInfo = _ctx.getQueryCommandInfo();

        List<String> dims = Lists.newArrayList(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(),
                DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.ENTITY.getNumber());

        // dims keeps only those of the four dimensions that are fixed in the query, in the same
        // order.
        dims.retainAll(queryCommandInfo.getFixDimension()
                .keySet());

        // 如果是交叉表，上面四个维度即是固定维度，也是单个查询对象，那没必要拼成sql
        if (dims.size() == 4) {

            scenarioIds.add(getMemberId(DimTypesEnum.SCENARIO.getNumber()));
            yearIds.add(getMemberId(DimTypesEnum.YEAR.getNumber()));
            periodIds.add(getMemberId(DimTypesEnum.PERIOD.getNumber()));
            orgIds.add(getMemberId(DimTypesEnum.ENTITY.getNumber()));
        } else {

            // Otherwise each cross-dimension combination adds the ids of whichever of the four
            // dimensions it carries.
            queryCommandInfo.iterateCrossDims(comb -> {

                comb.forEach((k, v) -> {

                    if (DimTypesEnum.SCENARIO.getNumber().equals(k)) {
                        this.addDimMems(scenarioIds, k, v);
                    }

                    if (DimTypesEnum.YEAR.getNumber().equals(k)) {
                        this.addDimMems(yearIds, k, v);
                    }

                    if (DimTypesEnum.PERIOD.getNumber().equals(k)) {
                        this.addDimMems(periodIds, k, v);
                    }

                    if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                        this.addDimMems(orgIds, k, v);
                    }

                });

            });


        }

        mcStatusMap = MergeStatusHelper.batchGetMcStatus4Periods(modelId, scenarioIds, yearIds, periodIds, orgIds);

    }

    /**
     * Skips null and NotFoundTreeNode results, so members that cannot be resolved never reach the
     * batch query.
     */
    private void addDimMems(Set<Long> ids, String dimNum, String memNum) {
        IDNumberTreeNode treeNode = getMember(dimNum, memNum);
        if (treeNode != null && treeNode != IDNumberTreeNode.NotFoundTreeNode) {
            ids.add(treeNode.getId());
        }
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {

        if (lockAll) {
            setColor(comb, color);
            return true;
        }
        // isstop true without lockAll means the fully fixed page view was checked and found
        // neither submitted nor archived, so every cell gets false.
        if (!isstop){
           return checkRowColCurrencyStatus(comb);
        }

        return false;
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode();
    }

    /**
     * Requires scenario, year, period, entity and currency all to be fixed; otherwise, or when the
     * currency number is empty, all three flags are false, which leaves per-cell checking on. An
     * unresolved entity gives orgId 0 and no entity currency.
     */
    private boolean[] checkPageViewCurrencyStatus() {
        String modelNum = _ctx.getQueryCommandInfo().getModelNumber();
        Long modelId = MemberReader.findModelIdByNum(modelNum);

        boolean isSubmit = false;
        boolean isstop = false;
        boolean isArchive = false;
        if (getFixDimension().containsKey(DimTypesEnum.SCENARIO.getNumber()) && getFixDimension().containsKey(
                DimTypesEnum.YEAR.getNumber()) && getFixDimension().containsKey(DimTypesEnum.PERIOD.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.ENTITY.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.CURRENCY.getNumber())) {
            // 获取四个维度的number和id
            IDNumberTreeNode orgTreeNode = this.getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber());
            long orgId = orgTreeNode != null && orgTreeNode != IDNumberTreeNode.NotFoundTreeNode ? orgTreeNode.getId() : 0L;
            long scenarioId = this.getMemberId(DimTypesEnum.SCENARIO.getNumber());
            long yearId = this.getMemberId(DimTypesEnum.YEAR.getNumber());
            long periodId = this.getMemberId(DimTypesEnum.PERIOD.getNumber());
            String currencyNum = this.getMemberNumber(DimTypesEnum.CURRENCY.getNumber());
            if (StringUtils.isEmpty(currencyNum)) {
                return new boolean[]{isSubmit, isstop, isArchive};
            }
            String orgCurrencyNum = null;
            if (orgId != 0) {
                orgCurrencyNum = orgTreeNode.getCurrency();
            }

            McStatus mcStatus = getMcStatus(orgId, scenarioId, yearId, periodId);

            // Archive comes from the record's archive status, whichever currency branch follows.
            isArchive = mcStatus.getArchive().isArchive();

            // DC, EC or the entity's own currency use the entity flow, but only when the model and
            // all four member ids resolved; with any id 0 both flags stay false, so cells fall
            // back to the per-cell check.
            if (("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum))) {
                if (modelId != 0L && orgId != 0L && scenarioId != 0L && yearId != 0L && periodId != 0L) {
                    isstop = true;
                    isSubmit = mcStatus.getFlow().isSubmit();
                } else {
                    isstop = false;
                    isSubmit = false;
                }
            } else {
                // Any other currency uses the PC flow when the entity has a parent with a
                // currency, and submit is false otherwise; in both cases isstop is true, so no
                // per-cell check follows.
                if (this.getParentCurrencyNum(orgId) != null) {
                    isstop = true;

                    McStatus.Status pcFlow = getMcStatus(orgId, scenarioId, yearId, periodId).getPcFlow();
                    isSubmit = pcFlow.isSubmit();
                } else {
                    isstop = true;
                    isSubmit = false;
                }
            }
            return new boolean[]{isSubmit, isstop, isArchive};
        }
        return new boolean[]{isSubmit, isstop, isArchive};
    }

    /**
     * Per-cell version of the page-view check, reading members from the cell map instead of the
     * fixed dimensions; an unresolved entity gives id 0 and no own currency.
     */
    private boolean checkRowColCurrencyStatus(Map<String, String> cell) {

        boolean issubmit = false;
        boolean isArchive = false;
        // 获取四个维度的number和id
        IDNumberTreeNode orgTreeNode = this.getMember(PresetConstant.ENTITY_DIM, cell.get(PresetConstant.ENTITY_DIM));
        long orgId0 = orgTreeNode != null && orgTreeNode != IDNumberTreeNode.NotFoundTreeNode ? orgTreeNode.getId() : 0;
        long scenarioId0 = this.getMemberId(PresetConstant.SCENE_DIM, cell.get(PresetConstant.SCENE_DIM));
        long yearId0 = this.getMemberId(PresetConstant.FY_DIM, cell.get(PresetConstant.FY_DIM));
        long periodId0 = this.getMemberId(PresetConstant.PERIOD_DIM, cell.get(PresetConstant.PERIOD_DIM));
        String currencyNum0 = cell.get(PresetConstant.CURRENCY_DIM);

        String orgCurrencyNum = null;
        String orgParentCurrencyNum = this.getParentCurrencyNum(orgId0);
        if (orgId0 != 0) {
            orgCurrencyNum = orgTreeNode.getCurrency();
        }

        McStatus mcStatus = getMcStatus(orgId0, scenarioId0, yearId0, periodId0);
        McStatus.Status flow = mcStatus.getFlow();
        // Unlike the page-view check, archive here comes from the entity flow status.
        isArchive = flow.isArchive();

        // The order of checks matters: DC, EC or the entity's own currency is tested before PC or
        // the parent's currency. If both match, the entity flow wins.
        if (StringUtils.isNotEmpty(currencyNum0) && ("DC".equals(currencyNum0) || "EC".equals(currencyNum0) || currencyNum0.equals(
                orgCurrencyNum))) {
            issubmit = flow.isSubmit();
        } else if (StringUtils.isNotEmpty(currencyNum0) && ("PC".equals(currencyNum0) || currencyNum0.equals(orgParentCurrencyNum))) {
            McStatus.Status pcFlow = mcStatus.getPcFlow();
            issubmit = pcFlow.isSubmit();
        }

        if (!isArchive && !issubmit) {
            return false;
        }

        String color = isArchive ? "#808080" : "#C5D9F1";

        setColor(cell, color);
        return true;
    }

    /**
     * Example: scenario 101, year 202, period 303 and an entity numbered E01 give the key
     * 101_202_303_E01. On a miss the single record is loaded and stored, so later cells with the
     * same members hit the map.
     */
    private McStatus getMcStatus(long orgId, Object scenarioId, Object yearId, Object periodId) {
        IDNumberTreeNode treeNode = findNodeById(DimTypesEnum.ENTITY.getNumber(), orgId);
        String key = String.join("_", String.valueOf(scenarioId), String.valueOf(yearId), String.valueOf(periodId),
                treeNode.getNumber());

        McStatus mcStatus = mcStatusMap.get(key);
        if (mcStatus == null) {
            mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
            mcStatusMap.put(key, mcStatus);
        }
        return mcStatus;
    }

    /**
     * Static variant cached per thread instead of per instance; model 5, entity 7, scenario 101,
     * year 202 and period 303 give the key getMc5|7|101|202|303. The instance getMcStatus above
     * does not use it.
     */
    public static McStatus getMcStatus(Object modelId, Object orgId, Object scenarioId, Object yearId,
            Object periodId) {
        return ThreadCache.get(Joiner.on('|')
                        .join("getMc" + modelId, orgId, scenarioId, yearId, periodId),
                () -> McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId));
    }

    /**
     * Returns the currency of the entity's parent node, or null when the node is missing, has id
     * -1 or has no parent.
     */
    private String getParentCurrencyNum(Long orgId) {
        IDNumberTreeNode numberTreeNode = findNodeById(DimTypesEnum.ENTITY.getNumber(), orgId);
        if (numberTreeNode != null && numberTreeNode.getId() != -1L && numberTreeNode.getParent() != null) {
            return numberTreeNode.getParent().getCurrency();
        }
        return null;
    }

}
