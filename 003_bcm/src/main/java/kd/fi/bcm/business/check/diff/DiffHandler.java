/*
 * Balances a set of difference entries: it checks that the count of groups matches the count of
 * difference items, sums each group's values split by isAb, and derives each group's difference.
 * If the model parameter isCheckTotalDiffFirst is on and the groups net to zero overall, every
 * entry just gets the requested mode and processing stops. In mode 4 a per-group mode is first
 * computed from the template's resolved formula. A shared loop then passes each group's sums to
 * IDiff.diffProcess, adds up the total difference and lets the IDiff assign record types.
 */
package kd.fi.bcm.business.check.diff;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.check.helper.DiffModeFormulaHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * 差异处理算法抽象
 *
 */
public class DiffHandler {


    /**
     * @param data 差异处理数据
     * @param diffMode 差异处理方式
     */
    public static void balance(IDiff data,int diffMode){
        // Runs first so that the grouping and the sums below never see null or empty data.
        beforeBalance(data);
        // The outer key is the entry group; partitioningBy always gives both the TRUE (isAb) and
        // FALSE keys.
        Map<String, Map<Boolean, BigDecimal>> groupByAb = groupByAb(data);
        // 总的差异平衡：（所有分组-总借贷方平衡即可，不区分组中负值）
        if (ConfigServiceHelper.getBoolParam(data.getModelid(), "isCheckTotalDiffFirst")) {
            BigDecimal totalDiff = BigDecimal.ZERO;
            for (Map<Boolean, BigDecimal> sumMap : groupByAb.values()) {
                BigDecimal abSum = sumMap.get(Boolean.TRUE);
                // In single-direction mode the B-side sum keeps its sign; otherwise it is negated.
                // The difference d is TRUE plus raw FALSE either way: A=100 and raw B=-100 give
                // d=0, and baSum is -100 in single mode and 100 otherwise.
                BigDecimal baSum = data.isSingleDC() ? sumMap.get(Boolean.FALSE) : sumMap.get(Boolean.FALSE).negate();
                BigDecimal d = data.isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);
                totalDiff = totalDiff.add(d);
            }
            // 如果总体差异为0，则只需将各分组数据设为差异平衡方式
            if (totalDiff.compareTo(BigDecimal.ZERO) == 0) {
                // Both differences are zeroed and every entry gets diffType 2, and the method
                // returns before diffProcess and dealRecordTypeEnum.
                data.setDifference2(BigDecimal.ZERO);
                data.getEntries().forEach(e -> {
                    e.setEntryDiffMode(diffMode);
                    e.setDiffType(2);
                });
                data.setDifference(BigDecimal.ZERO);
                return;
            }
        }
        if(diffMode == 4) {
            // 适配公式计算获取差异处理方式逻辑
            Map<String, Integer> groupDiffMap = new HashMap<>(16);
            Map<String, Map<String, String>> paramMap = new HashMap<>(16);
            for (Map.Entry<String, Map<Boolean, BigDecimal>> entry : groupByAb.entrySet()) {
                String groupKey = entry.getKey();
                //先取默认值
                groupDiffMap.put(groupKey, diffMode);
                BigDecimal abSum = entry.getValue().get(Boolean.TRUE);
                BigDecimal baSum = data.isSingleDC() ? entry.getValue().get(Boolean.FALSE)  : entry.getValue().get(Boolean.FALSE).negate();
                BigDecimal d = data.isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);
                String diffModeFormula = data.getTmpl().getDiffModeFormula();
                if(!StringUtils.isNotEmpty(diffModeFormula)) {
                    continue;
                }
                // Local-currency (OC) totals are taken only over this group's entries and are
                // partitioned the same way as groupByAb.
                Map<Boolean, BigDecimal> ocValueMap = calculateOcValue(data.getEntries().stream().filter(e -> groupKey.equals(e.getGroup())).collect(Collectors.toList()));
                BigDecimal myocMoney = ocValueMap.get(Boolean.TRUE);
                BigDecimal opocMoney = ocValueMap.get(Boolean.FALSE);
                // The counterparty OC total is passed negated, next to the group difference and
                // both side sums.
                Map<String, String> param = DiffModeFormulaHelper.calculateDiffModeByFormal(d, data.getTmpl().getResolvedFormula(), myocMoney, opocMoney.negate(), abSum, baSum);
                // Uses the formula's "diffmode" result when it has one, otherwise
                // "default_diffmode"; a non-numeric value makes parseInt throw.
                int groupDiffMode = Integer.parseInt(param.get(param.containsKey("diffmode") ? "diffmode" : "default_diffmode"));
                groupDiffMap.put(groupKey, groupDiffMode);
                paramMap.put(groupKey, param);
                // Once one group yields mode 3 the rest are skipped, because mode 3 then covers
                // all groups.
                if (groupDiffMode == 3) {
                    break;
                }
            }
            // 只要有一组计算出结果为方式3，则清空分组方式，整体采用方式3
            if(groupDiffMap.values().contains(3)) {
                // The per-group map is emptied so that only the whole-data mode 3 applies.
                groupDiffMap.clear();
                data.setDiffMode(3);
            }
            data.setGroupDiffMap(groupDiffMap);
            data.setParamMap(paramMap);
        }
        // diffProcess receives the diffMode argument, not any per-group mode worked out above. The
        // difference accumulates across groups, so groups with d of 10 and -4 leave a total of 6.
        groupByAb.forEach((groupKey, sumMap)->{
            BigDecimal abSum = sumMap.get(Boolean.TRUE);
            BigDecimal baSum = data.isSingleDC() ? sumMap.get(Boolean.FALSE) : sumMap.get(Boolean.FALSE).negate();
            BigDecimal d = data.isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);
            BigDecimal diff = data.getDifference()!=null?data.getDifference().add(d):d;
            data.setDifference(diff);
            data.diffProcess(groupKey, abSum, baSum, diffMode);
            // 方式1、2时差额2归零，方式3、5时差额2取累计差额
            if (diffMode == 1 ||diffMode == 2) {
                // For mode 4 this branch leaves difference2 as it was.
                data.setDifference2(BigDecimal.ZERO);
            }else if(diffMode == 3 || diffMode == 5) {
                data.setDifference2(diff);
            }
        });
        // 根据返回的差异处理方式，设置分录记录类型为tp/ap/di
        data.dealRecordTypeEnum();
    }

    /**
     * Throws unless data is non-null with entries, and unless the count of distinct groups equals
     * the count of isDi entries: three groups need exactly three difference items.
     */
    private static void beforeBalance(IDiff data) {
        if(data == null || data.getEntries().size() == 0){
            throw new KDBizException(ResManager.loadKDString("差异处理数据异常：为空", "DiffHandler_0", "fi-bcm-business", new Object[0]));
        }
        long groupCount = data.getEntries().stream().map(IDiffEntry::getGroup).distinct().count();
        long dientryCount = data.getEntries().stream().filter(IDiffEntry::isDi).count();
        if(groupCount!= dientryCount){
            throw new KDBizException(ResManager.loadKDString("差异处理数据异常：差异项与分组不匹配", "DiffHandler_1", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Builds group -> (isAb -> sum of getValue).
     */
    private static Map<String, Map<Boolean, BigDecimal>> groupByAb(IDiff data) {
        return data.getEntries().stream().collect(Collectors.groupingBy(IDiffEntry::getGroup, Collectors.partitioningBy(IDiffEntry::isAb, ColletorsExt.summingBigDecimal(IDiffEntry::getValue))));
    }

    /**
     * 对所有借贷分录根据借贷方向分组求本位币合计金额
     *
     * @param entries 所有借贷分录
     * @return Map<Boolean, BigDecimal> 根据借贷方计算本位币合计金额
     * */
    public static Map<Boolean, BigDecimal> calculateOcValue(List<IDiffEntry> entries) {
        // Partitions the entries by isAb and sums getOCValue, the local-currency amount, rather
        // than getValue.
        return entries.stream().collect(Collectors.partitioningBy(IDiffEntry::isAb, ColletorsExt.summingBigDecimal(IDiffEntry::getOCValue)));
    }

}
