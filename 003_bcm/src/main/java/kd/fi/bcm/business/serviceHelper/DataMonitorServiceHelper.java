/*
 * Turns data-write events into status updates. dataMonitor dispatches on the runtime type of its
 * argument. Aggregation scripts and business rules each yield one scope per organisation, which
 * updates calculation status through MergeStatusHelper. Save commands yield scope rows, taken
 * either from fixed dimensions or from each written money cell. Those rows are batched into
 * calculation-status updates per scenario, year, period and currency, and their process is then
 * normalised for a batch update of convert status. Two ThreadCache entries hold shared state:
 * "all_in_one_thread" turns monitoring off, and "monitor_cache" deduplicates aggregation-script
 * scopes per thread.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

import kotlin.Pair;

public class DataMonitorServiceHelper {

    private static void saveMergeControlEntity(String org, String year, String period, String scene, String model, String currency) {
        // Member numbers are resolved to ids under the model. getId is called directly on each
        // lookup result, while the organisation and currency are passed on as numbers.
        long modelId = MemberReader.findModelIdByNum(model);
        Long fyId = MemberReader.findFyMemberByNum(model, year).getId();
        Long periodId = MemberReader.findPeriodMemberByNum(model, period).getId();
        Long scenceId = MemberReader.findScenaMemberByNum(model, scene).getId();
        MergeStatusHelper.updateCalcStatusByCurrencyNum(modelId, scenceId, fyId, periodId, org, currency);
    }

    /**
     * 总入口监控
     *
     * @param info     前置参数
     * @param model    模型
     * @param cellSets 结果
     */
    public static void dataMonitor(Object info, String model, CellSet cellSets) {
        // Any value under this key in the current thread's cache turns off all three analyses.
        if (ThreadCache.exists("all_in_one_thread")) {
            return;
        }
        // Arguments of any other type do nothing. cellSets is only read on the SaveCommandInfo
        // path.
        if (info instanceof AggScriptBuilder) {
            analysisAggScriptScopeBuilder((AggScriptBuilder) info, model);
        } else if (info instanceof BizRuleExecParam) {
            analysisBizRuleExecParam((BizRuleExecParam) info, model);
        } else if (info instanceof SaveCommandInfo) {
            analysisSaveCommandInfo((SaveCommandInfo) info, model, cellSets);
        }
    }

    /**
     * AggScriptBuilder分析，简单场景分析，按照单一Scope进行控制
     *
     * @param aggScriptScopeBuilder
     * @param model
     */
    private static void analysisAggScriptScopeBuilder(AggScriptBuilder aggScriptScopeBuilder, String model) {
        // The builder itself decides whether its run should touch data status at all.
        if (!aggScriptScopeBuilder.isNeedUpdateDataStatus()) {
            return;
        }
        // Only the first member of the year, period, scenario and currency arrays is used, while
        // every entity member is processed. For example, entities {"E1", "E2_V"} update both E1
        // and E2 against one year, period, scenario and currency.
        Map<String, String[]> dimNumToScope = aggScriptScopeBuilder.getScopeAndDimNum();
        String year = dimNumToScope.get(DimTypesEnum.YEAR.getNumber())[0];
        String period = dimNumToScope.get(DimTypesEnum.PERIOD.getNumber())[0];
        String scene = dimNumToScope.get(DimTypesEnum.SCENARIO.getNumber())[0];
        String currencyNum = dimNumToScope.get(DimTypesEnum.CURRENCY.getNumber())[0];
        String[] orgs = dimNumToScope.get(DimTypesEnum.ENTITY.getNumber());
        // A thread-level set of org and scope keys already handled, so each org is updated at most
        // once per thread for the same model, year, period, scenario and currency.
        Set<String> cache = ThreadCache.get("monitor_cache", () -> new HashSet<>(16));
        for (String org : orgs) {
            // The number is shortened only when it splits into exactly two parts. "E01_V1" becomes
            // "E01", while "A_B_C" is kept whole.
            String[] split = org.split("_");
            if (split.length == 2) {
                // 处理组织的视角维度
                org = split[0];
            }
            // Once an org and scope key is in the cache, later calls in the same thread skip it;
            // a different year, period, scenario or currency is still updated.
            if (cache != null && cache.add(String.join("|", model, org, year, period, scene, currencyNum))) {
                matchDataName(model, org, year, period, scene, currencyNum);
            }
        }
    }

    /**
     * BizRuleExecParam分析，简单场景分析，按照单一Scope进行控制
     *
     * @param bizRuleExecParam
     * @param model
     */
    private static void analysisBizRuleExecParam(BizRuleExecParam bizRuleExecParam, String model) {
        // Each call handles exactly one scope, and unlike the aggregation path it has no
        // thread-level dedupe.
        String org = bizRuleExecParam.getEntityNumber();
        String year = bizRuleExecParam.getFyNumber();
        String period = bizRuleExecParam.getPeriodNumber();
        String scene = bizRuleExecParam.getScenarioNumber();
        String currency = bizRuleExecParam.getCurrencyNumber();
        matchDataName(model, org, year, period, scene, currency);
    }

    /**
     * SaveCommandInfo相关操作，复杂场景分析，通过交叉获取Scope维值
     *
     * @param info
     * @param model
     */
    private static void analysisSaveCommandInfo(SaveCommandInfo info, String model, CellSet cellSets) {
        String org = "";
        String year = "";
        String period = "";
        String scene = "";
        String currency = "";
        // Process defaults to null, while the other dimensions default to an empty string. Only
        // the all-fixed branch requires a process, so rows built from cells may carry a null
        // process.
        String process = null;
        // 单点维
        for (FixedDimension fixedDimension : info.getFixedDimensions()) {
            String dim = fixedDimension.getName();
            if (DimTypesEnum.ENTITY.getNumber().equals(dim)) {
                org = fixedDimension.getValue();
            } else if (DimTypesEnum.YEAR.getNumber().equals(dim)) {
                year = fixedDimension.getValue();
            } else if (DimTypesEnum.PERIOD.getNumber().equals(dim)) {
                period = fixedDimension.getValue();
            } else if (DimTypesEnum.SCENARIO.getNumber().equals(dim)) {
                scene = fixedDimension.getValue();
            } else if (DimTypesEnum.CURRENCY.getNumber().equals(dim)) {
                currency = fixedDimension.getValue();
            } else if (PresetConstant.PROCESS_DIM.equals(dim)) {
                process = fixedDimension.getValue();
            }
        }
        // 本次result集合
        Set<Map<String, String>> rows = new HashSet<>();

        // When all six scope values are fixed, one row covers the whole save and the cells are not
        // read.
        if (!StringUtils.isEmpty(org)
                && !StringUtils.isEmpty(year)
                && !StringUtils.isEmpty(period)
                && !StringUtils.isEmpty(scene)
                && !StringUtils.isEmpty(currency)
                && !StringUtils.isEmpty(process)) {
            Map<String, String> row = new HashMap<>(6);
            row.put(PresetConstant.ENTITY_DIM, org);
            row.put(PresetConstant.FY_DIM, year);
            row.put(PresetConstant.SCENE_DIM, scene);
            row.put(PresetConstant.PERIOD_DIM, period);
            row.put(PresetConstant.PROCESS_DIM, process);
            row.put(PresetConstant.CURRENCY_DIM, currency);
            rows.add(row);

        } else {
            // 交叉维，看下交叉的那些维
            List<String> crossDims = info.getDimensions();
            // -1 marks a dimension that is not crossed, which makes that dimension fall back to
            // its fixed value below.
            int indexOfOrg = -1;
            int indexOfYear = -1;
            int indexOfScene = -1;
            int indexOfPeriod = -1;
            int indexOfProcess = -1;
            int indexOfCurrency = -1;

            for (int i = 0; i < crossDims.size(); i++) {
                String dim = crossDims.get(i);
                if (PresetConstant.ENTITY_DIM.equals(dim)) {
                    indexOfOrg = i;
                } else if (PresetConstant.FY_DIM.equals(dim)) {
                    indexOfYear = i;
                } else if (PresetConstant.SCENE_DIM.equals(dim)) {
                    indexOfScene = i;
                } else if (PresetConstant.PERIOD_DIM.equals(dim)) {
                    indexOfPeriod = i;
                } else if (PresetConstant.PROCESS_DIM.equals(dim)) {
                    indexOfProcess = i;
                } else if (PresetConstant.CURRENCY_DIM.equals(dim)) {
                    indexOfCurrency = i;
                }
            }

            // 遍历本次写入的金额单元格，取出交叉维的维值
            Iterator<Pair<MembersKey, Object>> cell = cellSets.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField());
            while (cell.hasNext()) {
                Map<String, String> row = new HashMap<>(6);
                MembersKey membKey = cell.next().getFirst();
                row.put(PresetConstant.ENTITY_DIM, indexOfOrg >= 0 ? membKey.getKey(indexOfOrg) : org);
                row.put(PresetConstant.FY_DIM, indexOfYear >= 0 ? membKey.getKey(indexOfYear) : year);
                row.put(PresetConstant.SCENE_DIM, indexOfScene >= 0 ? membKey.getKey(indexOfScene) : scene);
                row.put(PresetConstant.PERIOD_DIM, indexOfPeriod >= 0 ? membKey.getKey(indexOfPeriod) : period);
                row.put(PresetConstant.PROCESS_DIM, indexOfProcess >= 0 ? membKey.getKey(indexOfProcess) : process);
                row.put(PresetConstant.CURRENCY_DIM, indexOfCurrency >= 0 ? membKey.getKey(indexOfCurrency) : currency);
                rows.add(row);
            }
        }
        // 结果更新
        batchUpdateStatus(model, rows);
    }

    /**
     * If any of the five values is empty, nothing is updated and no error is raised.
     */
    private static void matchDataName(String model, String org, String year, String period, String scene, String currency) {
        //优先判断最严格的所有数据
        if (!StringUtils.isEmpty(org)
                && !StringUtils.isEmpty(year)
                && !StringUtils.isEmpty(period)
                && !StringUtils.isEmpty(scene)
                && !StringUtils.isEmpty(currency)) {
            saveMergeControlEntity(org, year, period, scene, model, currency);
        }
    }

    /**
     * cube is the model number. It is used both to resolve the model id and for member lookups.
     */
    private static void batchUpdateStatus(String cube, Set<Map<String, String>> rows) {
        Long modelId = MemberReader.findModelIdByNum(cube);
        Map<String, Set<String>> periodToOrgNumberSetMap = new HashMap<>(16);
        for (Map<String, String> row : rows) {
            String org = row.get(PresetConstant.ENTITY_DIM);
            String year = row.get(PresetConstant.FY_DIM);
            String period = row.get(PresetConstant.PERIOD_DIM);
            String scene = row.get(PresetConstant.SCENE_DIM);
            String currency = row.get(PresetConstant.CURRENCY_DIM);

            // Rows missing organisation, year, period or scenario are left out of the
            // calculation-status batch. Currency may be empty and still forms part of the key. All
            // rows still reach the convert-status step below.
            if (StringUtils.isNotEmpty(org)
                    && StringUtils.isNotEmpty(year)
                    && StringUtils.isNotEmpty(period)
                    && StringUtils.isNotEmpty(scene)) {
                Long sceneId = MemberReader.findScenaMemberByNum(cube, scene).getId();
                Long fyId = MemberReader.findFyMemberByNum(cube, year).getId();
                Long periodId = MemberReader.findPeriodMemberByNum(cube, period).getId();
                // 期间币种拆分
                String uniqueKey = String.format("%s_%s_%s_%s", sceneId, fyId, periodId, currency);
                Set<String> orgNumberSet = periodToOrgNumberSetMap.get(uniqueKey);
                if (null == orgNumberSet) {
                    orgNumberSet = new HashSet<>(16);
                }
                // 处理组织的视角维度
                String orgNumber = org;
                // Any underscore cuts the number at its first underscore: "E01_V1" becomes "E01"
                // and "A_B_C" becomes "A". The aggregation path keeps "A_B_C" whole.
                if (org.contains("_")) {
                    orgNumber = org.split("_")[0];
                }
                orgNumberSet.add(orgNumber);
                // The put is needed because a freshly created set is not yet in the map.
                periodToOrgNumberSetMap.put(uniqueKey, orgNumberSet);
            }
        }
        // 期间币种批量设置单据状态
        for (Map.Entry<String, Set<String>> entry : periodToOrgNumberSetMap.entrySet()) {
            String[] splitArray = entry.getKey().split("_");
            // Only keys that split into exactly four parts are updated. A currency number
            // containing "_" produces more parts, and its group is skipped.
            if (splitArray.length == 4) {
                Long sceneId = LongUtil.toLong(splitArray[0]);
                Long yearId = LongUtil.toLong(splitArray[1]);
                Long periodId = LongUtil.toLong(splitArray[2]);
                String currencyNum = splitArray[3];
                MergeStatusHelper.batchUpdateCalcStatusByCurrencyNum(modelId, sceneId, yearId, periodId, currencyNum, entry.getValue());
            }
        }
        // 单据状态批量设置
        Set<Map<String, String>> newRows = new HashSet<>(rows.size());
        // Every row is included here, including those skipped in the calculation-status grouping.
        for (Map<String, String> row : rows) {
            String process = row.get(PresetConstant.PROCESS_DIM);
            // The five report-type processes are folded into "Rpt", and other processes are left
            // unchanged. Row maps are changed in place, so rows that differ only by, for example,
            // IRpt versus ERpt become equal and collapse into one in newRows.
            if ("IRpt".equals(process)
                    || "ERpt".equals(process)
                    || "RAdj".equals(process)
                    || "ERAdj".equals(process)
                    || "Rpt".equals(process)) {
                row.put(PresetConstant.PROCESS_DIM, "Rpt");
            }
            newRows.add(row);
        }
        ConvertServiceHelper.updateConvertStatusBatch(cube, newRows);
    }
}
