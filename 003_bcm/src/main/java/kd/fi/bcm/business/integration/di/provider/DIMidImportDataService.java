/*
 * Pulls integration data in through a middle table. importData loads the scheme and builds
 * dimension-mapping filters, then starts the scheme's service flow with source-member parameters
 * and polls it until it finishes. After that it copies the matching rows from the scheme's
 * extension table into the level import table with one insert-select. Before the insert it clears
 * this execution's rows from the import table, the second level table and the mapping trace, so
 * re-running an execution does not stack rows. It then counts the imported rows, runs derive rules
 * over the import table, and returns the counts with a message holding the where clause, its
 * parameters and the elapsed times.
 */
package kd.fi.bcm.business.integration.di.provider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.DiDeriveRuleHelper;
import kd.fi.bcm.business.integration.di.model.CellFilterInfo;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.business.integration.di.util.DIImportDataUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 数据集成接口调用log表的中间表方式
 */
public class DIMidImportDataService implements IDIImportDataService {
    private final static Log log = LogFactory.getLog(DIMidImportDataService.class);


    @Override
    public Map<String, Object> importData(long schemeId, Long executeId, Long modelId, long scenarioId, Long yearId, Long periodId, Long currencyId, Long orgId) {
        // Passes a null service parameter, so if the global send flag is on, the flow receives "1"
        // as its last input.
        return importData(schemeId, executeId, modelId, scenarioId, yearId, periodId, currencyId, orgId, null);
    }

    /**
     * The service flow runs to completion before any table is touched. A failed, terminated or
     * stateless flow throws, so nothing is deleted or inserted.
     */
    @Override
    public Map<String, Object> importData(long schemeId, Long executeId, Long modelId, long scenarioId, Long yearId, Long periodId, Long currencyId, Long orgId, String serviceParam) {
        // 清单方案
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        // 集成维度成员映射的范围：目标维度 -> 源维度成员过滤
        Map<String, List<DimMappingFilter>> filterMap = DIImportDataUtil.getParamMap(scheme, modelId, scenarioId, yearId, periodId, currencyId, orgId);
        // 源维度成员号集合
        Map<String, List<Object>> filtersParam = getFiltersParam(filterMap);
        // 服务流程执行耗时
        String spendTime = callServiceFlow(scheme, filtersParam, serviceParam);
        // The year and period numbers choose the level table pair and also limit the mapping-trace
        // delete.
        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        // Of the returned pair, p2.p1 is the import table and p2.p2 is a second table that is also
        // cleared by execution id; p1 is not read here.
        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNum, periodNum);
        // 导入表
        String importTable = levelTable.p2.p1;
        // 扩展表
        String srcTable = scheme.getString("extendstable");
        // The source year and period come from the first mapped member of the Year and Period
        // filters, and either is null when that dimension has no cell.
        Pair<String, String> srcFyANDPeriod = getSrcFyAndPeriod(filterMap);
        srcTable = DIIntegrationUtil.getExtendsTable(srcTable, srcFyANDPeriod.p1, srcFyANDPeriod.p2);
        // The column list is read from the database at run time, so the insert follows whatever
        // columns the extension table has.
        List<FieldInfo> fields = DB.getFieldInfo(BCMConstant.DBROUTE, srcTable);
        // Example: execution 123 with fields a and b gives select "123,'0',a,b" into
        // "fexecuteid,fdatafrom,fa,fb". Each import column is the source name prefixed with f, and
        // every row gets the execution id and datafrom '0'.
        StringBuilder srcTemp = new StringBuilder(executeId.toString()).append(",").append("'0',");
        StringBuilder impTemp = new StringBuilder("fexecuteid,fdatafrom,");
        for (FieldInfo field : fields) {
            srcTemp.append(field.getFieldName()).append(",");
            impTemp.append("f").append(field.getFieldName()).append(",");
        }
        // Only the trailing comma is trimmed; the two leading columns mean the lists are never
        // empty.
        String srcColumns = srcTemp.substring(0, srcTemp.length() - 1);
        String importColumns = impTemp.substring(0, impTemp.length() - 1);
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(importTable).append("(").append(importColumns).append(") select ")
                .append(srcColumns).append(" from ").append(srcTable).append(" where ");
        StringBuilder filter = new StringBuilder();
        List<Object> params = new ArrayList<>(10);
        // Target dimensions are joined with " and ", and the filters within one target dimension
        // with " or "; the " and " goes before every group but the first, so skipped entries
        // leave no dangling separator. An empty where clause becomes an always-true condition.
        for (Map.Entry<String, List<DimMappingFilter>> entry : filterMap.entrySet()) {
            // The scheme-parameter entry is not a dimension, so it stays out of the where clause,
            // but getFiltersParam still passes it on to the service flow.
            if (SCHEME_PARAM.equals(entry.getKey())) {
                continue;
            }
            List<DimMappingFilter> oneTargetFilters = entry.getValue();
            if (oneTargetFilters.isEmpty()) {
                continue;
            }
            if (filter.length() > 0) {
                filter.append(" and ");
            }
            int dimMapCount = 0;
            // 同一目标维度的各条件以 or 连接
            filter.append("(");
            // All cells of all mapping filters for one target are flattened into a single or-list.
            // Example: filters with cells x,y and z give "(x or y or z)". Parameters are added in
            // the same order their placeholders appear.
            for (DimMappingFilter dimMapFilter : oneTargetFilters) {
                int count = 0;
                for (CellFilterInfo cellFilter : dimMapFilter.getCellInfo()) {
                    filter.append(cellFilter.getSrcDim()).append(cellFilter.getSql());
                    params.addAll(cellFilter.getSqlParam());
                    if (count != dimMapFilter.getCellInfo().size() - 1) {
                        filter.append(" or ");
                    }
                    count++;
                }
                if (dimMapCount != oneTargetFilters.size() - 1) {
                    filter.append(" or ");
                }
                dimMapCount++;
            }
            filter.append(")");
        }
        if (filter.length() == 0) {
            sql.append("1 = 1");
        } else {
            sql.append(filter);
        }
        // Rows of this execution are deleted first, so the count below sees only the rows this
        // insert produced.
        deleteByExecuteId(importTable, executeId);
        deleteByExecuteId(levelTable.p2.p2, executeId);
        //移除映射数据
        deleteMappingDataByExeId(executeId, yearNum, periodNum);
        // The whole statement is lowercased with Locale.ENGLISH, which keeps the case mapping
        // independent of the server locale. This also lowercases any literal text inside the
        // filter SQL, while bound parameters are left as they are.
        DB.execute(BCMConstant.DBROUTE, sql.toString().toLowerCase(Locale.ENGLISH), params.toArray());
        // 导入数据
        int importCount = 0;
        // Assumes the count query returns one row.
        String queryData = "select count(*) as num from " + importTable + " where fexecuteid = " + executeId;
        DataSet allCount = DB.queryDataSet("midImportData", BCMConstant.DBROUTE, queryData);
        if (allCount != null) {
            String count = allCount.next().getString("num");
            importCount = Integer.parseInt(count);
        }

        // 拓展数据
        Long start = System.currentTimeMillis();
        // Derive rules read the freshly filled import table, and their count is reported apart
        // from the import count.
        int deriveCount = DiDeriveRuleHelper.generateDeriveRuleData(schemeId, executeId, importTable);
        // 拓展数据耗时
        Long end = System.currentTimeMillis() - start;
        String extendsTime = ResManager.loadKDString("数据拓展耗时:%s", "XExtendIntegrationService_5", "fi-bcm-business", end);
        spendTime += extendsTime;
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", true);
        result.put("import_count", importCount);
        result.put("derive_count", deriveCount);
        result.put("total_count", importCount + deriveCount);
        // filter is appended to in place. Example message: "(fa = ?) [X]" followed by the flow
        // time text and then the extend time text.
        result.put("msg", filter.append(" ").append(params).append(spendTime).toString());
        return result;
    }

    /**
     * The execution id is bound as a parameter, while the table name is concatenated into the
     * statement.
     */
    private void deleteByExecuteId(String tableName, Long executeId) {
        Object[] paramObjs = new Object[]{executeId};
        String sb = "delete from " + tableName + " where fexecuteid = ?";
        DB.execute(BCMConstant.DBROUTE, sb, paramObjs);
    }

    /**
     * 移除映射的数据
     *
     * @param executeId
     */

    public void deleteMappingDataByExeId(Long executeId, String yearNum, String periodNum) {
        // Trace rows are removed only for this execution and the given year and period numbers.
        Object[] paramObjs = new Object[]{executeId, yearNum, periodNum};
        String deleteSql = "delete from t_di_mappingtrace where fexeid = ? and fyearnum = ? and fperiodnum = ?";
        DB.execute(new DBRoute("bcm"), deleteSql, paramObjs);

    }

    /**
     * Groups cells by source dimension across every target entry, the scheme parameter included.
     * Each cell adds its whole parameter list as one element, so a dimension with two cells maps
     * to a list of two lists.
     */
    private Map<String, List<Object>> getFiltersParam(Map<String, List<DimMappingFilter>> filterMap) {
        Map<String, List<Object>> filtersParam = new HashMap<>(16);
        filterMap.forEach((k, v) -> v.forEach(dimMappingFilter -> dimMappingFilter.getCellInfo().forEach(f -> {
            String srcDim = f.getSrcDim();
            filtersParam.computeIfAbsent(srcDim, l -> new ArrayList<>());
            List<Object> params = filtersParam.get(srcDim);
            params.add(f.getSqlParam());
        })));
        return filtersParam;
    }

    /**
     * Returns "" when the scheme has no service flow. Otherwise it blocks until the flow completes
     * and returns the formatted run time.
     */
    private String callServiceFlow(DynamicObject scheme, Map<String, List<Object>> filtersParam, String serviceParam) {
        DynamicObject serviceFlow = scheme.getDynamicObject("serviceflow");
        if (serviceFlow != null) {
            String name = serviceFlow.getString("name");
            if (!serviceFlow.getBoolean("enable")) {
                throw new KDBizException(ResManager.loadKDString("服务流程[%s]未启用",
                        "XExtendIntegrationService_0", "fi-bcm-business", name));
            }
            DynamicObjectCollection methodParams = scheme.getDynamicObjectCollection("entryentity");
            List<Object> inputs = new ArrayList<>();
            if (methodParams != null && !methodParams.isEmpty()) {
                Map<String, Object> defaultValue = new LinkedHashMap<>(16);
                // Sorting by flowparam makes inputs positional in flow-parameter order, and the
                // LinkedHashMap keeps that order. A repeated srcparamnumber keeps its first
                // position but takes the later default value.
                methodParams.sort(Comparator.comparingInt(o -> o.getInt("flowparam")));
                for (DynamicObject methodParam : methodParams) {
                    // 收录 参数值为源维度成员属性字段
                    if (StringUtils.isNotEmpty(methodParam.getString("srcparamnumber"))) {
                        defaultValue.put(methodParam.getString("srcparamnumber"), methodParam.getString("defaultvalue"));
                    }
                }
                // A parameter named like a source dimension receives that dimension's collected
                // values, unwrapped when there is exactly one, and otherwise it receives its
                // default. Example: an entry with two elements is passed as a two-element list.
                defaultValue.forEach((paramName, v) -> {
                    boolean exist = false;
                    // 多值
                    List<Object> values = new ArrayList<>(10);
                    for (Map.Entry<String, List<Object>> entry : filtersParam.entrySet()) {
                        if (entry.getKey().equals(paramName)) {
                            values.addAll(entry.getValue());
                            exist = true;
                        }
                    }
                    if (exist) {
                        if (values.size() == 1) {
                            inputs.add(values.get(0));
                        } else {
                            inputs.add(values);
                        }
                    } else {
                        inputs.add(v);
                    }
                });
            }
            // 是否发送集成任务参数到外部系统
            if (ConfigServiceHelper.getGlobalBoolParam("isSendServiceParam")) {
                // The task parameter is always appended after the mapped parameters.
                if (null != serviceParam) {
                    inputs.add(serviceParam);
                } else {
                    inputs.add("1");
                }
            }
            StopWatch sw = new StopWatch();
            sw.start();
            long id;
            // With no inputs, only the flow number is sent.
            if (inputs.isEmpty()) {
                id = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start", new Object[]{serviceFlow.getString("number")});
            } else {
                id = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start", new Object[]{serviceFlow.getString("number"), inputs});
            }
            log.info("DIImportDataService callServiceFlow: " + name + " param: " + inputs);
            // Polls every SLEEP_TIME milliseconds with no time limit; only Complete returns, and
            // Failed, Terminated, a missing state or an interrupt throw.
            while (true) {
                Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "getState", new Object[]{id});
                // A missing or null state counts as a failure, and the whole result map goes into
                // the message.
                if (!result.containsKey("state") || result.get("state") == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("服务流程[%1$s]执行失败：%2$s", "XExtendIntegrationService_2", "fi-bcm-business"), name, result));
                }
                String state = (String) result.get("state");
                if ("Failed".equals(state)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("服务流程[%1$s]执行失败：%2$s", "XExtendIntegrationService_2", "fi-bcm-business"), name, result.get("output")));
                }
                if ("Complete".equals(state)) {
                    // split() freezes the reading so that toSplitString gives the time from start
                    // to completion.
                    sw.split();
                    String spendTime = String.format(ResManager.loadKDString("服务流程执行耗时:%s", "XExtendIntegrationService_6", "fi-bcm-business"), sw.toSplitString());
                    sw.stop();
                    log.info("DIImportDataService callServiceFlow: " + name + " res: " + result);
                    return spendTime;
                }
                if ("Terminated".equals(state)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("服务流程[%s]已撤销", "XExtendIntegrationService_4", "fi-bcm-business"), name));
                }
                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        return "";
    }

    /**
     * 获取源维度Year和Period维度成员
     *
     * @param filterMap 维度映射
     * @return 源年度成员和源期间成员，取各自第一个映射条件的成员
     */
    private Pair<String, String> getSrcFyAndPeriod(Map<String, List<DimMappingFilter>> filterMap) {
        // The keys are target dimension names, matching the entries built by
        // DIImportDataUtil.getParamMap.
        List<DimMappingFilter> yearFilter = filterMap.get("Year");
        List<DimMappingFilter> periodFilter = filterMap.get("Period");
        String srcYear = null;
        String srcPeriod = null;
        if (yearFilter != null) {
            // The labelled break stops at the first cell found, so filters with empty cell lists
            // are passed over.
            yearLoop:
            for (DimMappingFilter dimMapFilter : yearFilter) {
                for (CellFilterInfo cellFilter : dimMapFilter.getCellInfo()) {
                    srcYear = cellFilter.getMember();
                    break yearLoop;
                }
            }
        }
        if (periodFilter != null) {
            periodLoop:
            for (DimMappingFilter dimMapFilter : periodFilter) {
                for (CellFilterInfo cellFilter : dimMapFilter.getCellInfo()) {
                    srcPeriod = cellFilter.getMember();
                    break periodLoop;
                }
            }
        }
        log.info("DIImportDataService getSrcFyAndPeriod: " + srcYear + "#" + srcPeriod);
        return Pair.onePair(srcYear, srcPeriod);
    }
}
