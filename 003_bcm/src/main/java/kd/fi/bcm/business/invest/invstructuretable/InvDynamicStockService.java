/*
 * Computes dynamic shareholding ratios for one consolidation period and replaces the stored ratio
 * rows of the requested merge organizations. calcShareHolding first runs prepareData, which writes
 * the organizations effective under the merge structure into the shared context and reads the
 * ratio precision. It then runs buildDynamicStockResult, which passes that precision to a chain of
 * calculators. For calculation type 2 the chain also gets a map of existing group change-type
 * rows. Old rows are deleted and new ones saved in one new transaction, only after every
 * calculator has finished.
 */
package kd.fi.bcm.business.invest.invstructuretable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.model.BusinessResult;
import kd.fi.bcm.business.invest.model.InvDynamicStockParam;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 动态持股比例计算服务，计算结果保存到持股比例表
 */
public class InvDynamicStockService {
    private final InvStructureContext ctx;

    private final InvDynamicStockParam param;

    /**
     * Ratio precision. It stays null until prepareData runs, so the calculators are configured
     * only after that call.
     */
    private Integer scale;

    /**
     * Both exits of calcShareHolding return this object, and nothing in this class adds messages
     * to it.
     */
    private final BusinessResult resultMsg = new BusinessResult();

    /**
     * The shared context is changed here: its merge organization and share case come from the
     * parameter, so every other user of the same context sees these values.
     */
    public InvDynamicStockService(InvStructureContext ctx, InvDynamicStockParam param) {
        this.ctx = ctx;
        this.ctx.setMergeOrgId(param.mergeId());
        this.ctx.setShareCaseId(param.shareCaseId());
        this.param = param;
    }

    /**
     * 计算综合持股比例
     * @return 业务处理结果
     */
    public BusinessResult calcShareHolding() {
        // If the request names no merge organizations, nothing is calculated or deleted.
        if (CollectionUtil.isEmpty(param.getOrgUnitNumLists())) {
            return resultMsg;
        }
        prepareData();
        buildDynamicStockResult();
        return resultMsg;
    }

    /**
     * 数据准备，包含：
     * <ul>
     *     <li>按合并结构过滤出当前期间有效的组织</li>
     *     <li>查询持股比例精度</li>
     * </ul>
     */
    private void prepareData() {
        ctx.setEffectiveOrg(EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                new FilterOrgStructParam(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyNum(), ctx.getPeriodId()),
                new ArrayList<>(MemberReader.getAllNodeFromCache("bcm_entitymembertree", ctx.getModelNum()).keySet())
        ).keySet());
        // The precision is stored as text. A non-numeric value makes parseInt throw
        // NumberFormatException before anything is deleted.
        scale = Integer.parseInt(InvRelationSetHelper.queryAccuracy(ctx.getModelId()));
    }

    /**
     * All calculation happens before the transaction opens, so an exception from a calculator
     * leaves the stored ratios as they were.
     */
    private void buildDynamicStockResult() {
        List<AbstractDynamicStockCalculate> calculateChainList = new ArrayList<>(2);
        calculateChainList.add(new MinParentDynamicStockCalculate(ctx, param));
        // 未配置关系设置或开启包含同一母公司时，追加共同母公司计算
        DynamicObject config = InvRelationSetHelper.queryRelationSet(ctx.getModelId());
        if (config == null || config.getBoolean("includesameparent")) {
            calculateChainList.add(new CommonParentDynamicStockCalculate(ctx, param));
        }
        Map<String, DynamicObject> modifyDynamicStockMap = getModifyDynamicStock();
        List<DynamicObject> resultList = new ArrayList<>(50);
        calculateChainList.forEach(chain -> {
            // Every calculator gets the same precision and the same map, which is null unless the
            // calculation type is 2. Their results are appended in chain order.
            chain.setScale(scale);
            chain.setModifyDynamicStockMap(modifyDynamicStockMap);
            resultList.addAll(chain.calculateResult());
        });
        PlatUtil.executeWithTXNew(tx -> {
            QFBuilder qf = new QFBuilder();
            qf.add("scenario", "=", ctx.getScenarioId());
            qf.add("year", "=", ctx.getFyId());
            qf.add("period", "=", ctx.getPeriodId());
            qf.add("merge.number", "in", param.getOrgUnitNumLists());
            // For calculation type 2, group change-type rows with share case 0 and status 0
            // survive the delete. Every other row for this scenario, year, period and these merge
            // organizations is removed before the new results are saved.
            if (modifyDynamicStockMap != null) {
                qf.add("id", "not in", modifyDynamicStockMap.values().stream()
                        .filter(stock -> stock.getLong("sharecase") == 0L && 0 == stock.getInt("status"))
                        .map(p -> p.getLong("id")).collect(Collectors.toSet()));
            }
            DeleteServiceHelper.delete("bcm_dynamicstockratio", qf.toArray());
            SaveServiceHelper.save(resultList.toArray(new DynamicObject[0]));
        });
    }

    /**
     * 计算类型为2时，查询当前期间集团变动类型级次的持股比例结果
     *
     * @return 按合并组织、股东、被投资公司、变动类型组成的键映射的结果，其他计算类型返回null
     */
    private Map<String, DynamicObject> getModifyDynamicStock() {
        // Only calculation type 2 reuses existing rows. A null return makes
        // buildDynamicStockResult delete without exclusions.
        if (param.calType() != 2) {
            return null;
        }
        Map<String, DynamicObject> kvMap = new HashMap<>();
        QFBuilder qb = new QFBuilder("scenario", "=", ctx.getScenarioId()).add("year", "=", ctx.getFyId()).add("period", "=", ctx.getPeriodId()).add("merge.number", "in", param.getOrgUnitNumLists()).add("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
        // Rows whose four numbers pack to the same key overwrite each other, so the last row the
        // query returns wins.
        QueryServiceHelper.query("bcm_dynamicstockratio", "seqnum,id,sharecase,status,openscale,changescale,confirmopenscale,confirmchangescale,confirmsharescale,merge.number,shareholder.number,investeecompany.number,invchangetype.number", qb.toArray(), null).forEach(row -> kvMap.put(InvDynamicStockRatioHelper.packKey(
                row.getString("merge.number"),
                row.getString("shareholder.number"),
                row.getString("investeecompany.number"),
                row.getString("invchangetype.number")
        ), row));
        return kvMap;
    }

    /**
     * 持股计算范围
     */
    public enum CalcRangeEnum {
        /**
         * 含下属
         */
        includeSub(3),
        /**
         * 本级
         */
        selfOnly(4);

        /**
         * The include-subordinates code 3 is the value InvStructureTableService tests as the
         * string "3".
         */
        int code;

        CalcRangeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
