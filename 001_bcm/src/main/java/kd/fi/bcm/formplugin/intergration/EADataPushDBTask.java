/*
 * Copies multidimensional query results for a list of organizations into a relational table on the
 * "bcm" route, run as a scheduled task. execute parses the task parameters, marks the target table
 * as busy in the app cache so a second run for the same table is turned away, and calls
 * runInThread. That method drops and recreates the table, then hands one callable per organization
 * to a thread pool. Each callable narrows the query to its organization, rewrites the Process and
 * Currency filters with dealWithDataByProcess and transformSqlByECOrDC, streams the rows and
 * inserts them in batches through insertData. A shared Counter drives progress reports, and the
 * summed row count and elapsed time go back through feedbackCustomdata.
 */
package kd.fi.bcm.formplugin.intergration;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.common.util.exception.IllegalConversionException;

import org.apache.commons.lang3.StringUtils;

/**
 * 接收参数执行数导业务
 */
public class EADataPushDBTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(EADataPushDBTask.class);

    /**
     * Joined with the table name to form the cache key that marks a push to that table as running,
     * so two runs for different tables do not block each other.
     */
    private static final String EA_TABLE_KEY_PREFIX = "EA_TABLE_KEY_PREFIX_";

    private static final String FMONEY = "FMONEY";

    /**
     * A letter or underscore followed by letters, digits or underscores; names that pass are the
     * only ones allowed to be spliced into DDL and insert text.
     */
    private static final Pattern SQL_IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        Gson gson = new Gson();
        // tableFieIdList names the columns of the created table, while selectFieldList names the
        // query fields read from each row; both are prefixed by addFToFieId before use as column
        // names.
        List<String> tableFieIdList = (List<String>) map.get("tableFieIdList");
        String sqlStr = map.get("sql").toString();
        SQLBuilder sql = gson.fromJson(sqlStr, SQLBuilder.class);
        List<String> selectFieldList = (List<String>) map.get("selectFieldList");
        String table = map.get("table").toString();
        Long modelId = Long.valueOf(map.get("modelId").toString());
        Map<String, List<String>> DCCurrencyMap = (Map<String, List<String>>)
                SerializationUtils.fromJsonString(map.get("DCCurrencyMap").toString(), Map.class);
        Map<String, String> nodeCurrMap = (Map<String, String>)
                SerializationUtils.fromJsonString(map.get("nodeCurrMap").toString(), Map.class);
        List<String> orgEntityList = (List<String>)
                SerializationUtils.fromJsonString(map.get("orgEntityList").toString(), List.class);
        log.info("EA数据导出执行sql: " + sqlStr);
        StringBuilder message = new StringBuilder();
        Map<String, String> fMoneyErrMap = new ConcurrentHashMap<>();
        String success = "true";
        boolean locked = false;
        long startTime = System.currentTimeMillis();
        try {
            // A non-empty value under the table's key means another run holds it, so this run only
            // records a refusal message and never touches the table.
            Object key = AppCacheServiceHelper.get(EA_TABLE_KEY_PREFIX + table);
            if (key != null && !"".equals(key.toString())) {
                message.append(ResManager.loadKDString("该方案数据正在推送中，请稍后再试！",
                        "EADataPushDBTask_2", "fi-bcm-formplugin"));
            } else {
                // The mark is set before any work starts, with 1200 passed as its lifetime
                // argument to the cache.
                AppCacheServiceHelper.put(EA_TABLE_KEY_PREFIX + table, "1", 1200);
                locked = true;
                log.info("EA数据导出获取到的组织数: " + orgEntityList.toString());
                // Returns the number of rows inserted over all organizations; any failure inside a
                // worker surfaces here and is rethrown below as a RuntimeException.
                int totalData = runInThread(sqlStr, orgEntityList, selectFieldList, table, tableFieIdList, fMoneyErrMap, modelId, DCCurrencyMap, nodeCurrMap);
                message.append(ResManager.loadKDString("数据导出成功,总数据:", "EADataPushDBTask_1",
                        "fi-bcm-formplugin")).append(totalData);
            }
        } catch (Exception e) {
            log.error("EADataPushDBTask执行任务报错:" + e);
            throw new RuntimeException(e);
        } finally {
            // The key is removed only by the request that set it, so a rejected request leaves
            // the mark held by the running one.
            if (locked) {
                AppCacheServiceHelper.remove(EA_TABLE_KEY_PREFIX + table);
            }
        }
        // Any organization recorded with a non-numeric FMONEY value turns the result into a
        // failure, and the success message with row count and timing is not sent.
        if (!fMoneyErrMap.isEmpty()) {
            StringBuilder sbErr = new StringBuilder();
            fMoneyErrMap.forEach((k, v) -> sbErr.append("\r\n").append(v));
            HashMap<String, Object> result = new HashMap<>(16);
            result.put("success", "false");
            result.put("message", ResManager.loadKDString("多维数据库FMONEY字段存在非数字的非法值，请修正后再导出。",
                    "", "fi-bcm-formplugin"));
            feedbackCustomdata(result);
            return;
        }
        long timeConsuming = System.currentTimeMillis() - startTime;
        log.info("总共耗时:" + timeConsuming);
        message.append(ResManager.loadKDString(",总共耗时:", "EADataPushDBTask_3", "fi-bcm-formplugin"));
        message.append(timeConsuming);
        message.append(ResManager.loadKDString("毫秒", "EADataPushDBTask_4", "fi-bcm-formplugin"));
        HashMap<String, Object> result = new HashMap<>(16);
        result.put("success", success);
        result.put("message", message.toString());
        feedbackCustomdata(result);
    }

    /**
     * Drops and rebuilds the table, builds one callable per organization, runs them all and sums
     * the row counts they return.
     */
    private int runInThread(String sqlStr, List<String> entities, List<String> selectFieldList, String table, List<String> tableFieIdList,
                            Map<String, String> fMoneyErrMap, Long modelId, Map<String, List<String>> DCCurrencyMap, Map<String, String> nodeCurrMap) {
        // Dropping first makes every run a full reload; createTable then builds the columns from
        // tableFieIdList with the prefix rule applied.
        dropTable(table);
        createTable(addFToFieId(tableFieIdList), table);
        List<Callable<Integer>> runners = new ArrayList<>(entities.size());
        Counter counter = new Counter();
        // With several organizations progress is counted per finished organization; with one,
        // countType 1 switches to counting rows, and total is filled in by the worker.
        if (entities.size() > 1) {
            counter.total = entities.size();
        } else {
            //entity一维
            counter.countType = 1;
        }
        //读写锁更新进度
        final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
        final ReentrantReadWriteLock.ReadLock r = rwLock.readLock();
        final ReentrantReadWriteLock.WriteLock w = rwLock.writeLock();
        for (String entity : entities) {
            runners.add(() -> {
                Gson gson = new Gson();
                // Each worker parses its own SQLBuilder from the JSON text because it edits the
                // filters, and the workers run concurrently.
                SQLBuilder sql = gson.fromJson(sqlStr, SQLBuilder.class);
                //固定entity
                sql.getFilters().removeIf(pair -> "Entity".equalsIgnoreCase(pair.p1));
                sql.getFilters().add(new Pair<>("Entity", new String[]{entity}));
                List<Object[]> resultList = new ArrayList<>(16);
                List<Object> sqlParams = new ArrayList<>(16);
                //本组织下查出的数据条数
                int totalCount = 0;
                //分批插入数据条数
                int cutCount = 0;
                //分析标准过程维，追踪需要的过程维
                Map<String, String> dataMap = dealWithDataByProcess(sql, modelId);
                boolean isContainsEIRpt = dataMap.containsKey("isContainsEIRpt");
                boolean isContainsERAdj = dataMap.containsKey("isContainsERAdj");
                //由于涉及了EC和DC转换，需要重构取数范围
                transformSqlByECOrDC(sql, DCCurrencyMap, nodeCurrMap, entity);
                // Position of the process value in each output row, used to relabel it; a list
                // without a process field yields 0.
                int processIndex = getSelectFieldIndex(selectFieldList, "process");
                //一维先获取总数
                if (counter.countType == 1) {
                    MDResultSet result = OlapServiceHelper.queryData(sql);
                    counter.total = result.getCount();
                    result = null;
                }
                MDResultSetReader resultSet = OlapServiceHelper.queryDataReader(sql);
                try {
                    while (resultSet.next()) {
                        sqlParams.clear();
                        Row row = resultSet.getRow();
                        try {
                            selectFieldList.forEach(e1 -> {
                                Object value = row.getString(e1);
                                sqlParams.add(value);
                            });
                            String currency = row.getString("Currency");
                            String process = row.getString("Process");
                            // A row whose process is IRpt and whose currency equals the
                            // organization's node currency is written as EIRpt when EIRpt was
                            // requested and folded into IRpt by dealWithDataByProcess; RAdj is
                            // mapped back to ERAdj the same way.
                            if (isContainsEIRpt && "IRpt".equals(process) && currency.equalsIgnoreCase(nodeCurrMap.get(entity))) {
                                sqlParams.set(processIndex, "EIRpt");
                            } else if (isContainsERAdj && "RAdj".equals(process) && currency.equalsIgnoreCase(nodeCurrMap.get(entity))) {
                                sqlParams.set(processIndex, "ERAdj");
                            }
                            resultList.add(sqlParams.toArray());
                        } catch (IllegalConversionException e) {
                            log.error("EAData push DB task error:", e);
                            fMoneyErrMap.put(entity, String.format(ResManager.loadKDString("组织：%s; 多维数据库FMONEY字段存在非数字的非法值，请修正后再导出",
                                    "EADataPushDBTask_5", "fi-bcm-formplugin"), entity));
                            throw new KDBizException(String.format(ResManager.loadKDString("FMONEY存在非法数值; 体系：%1$s; 行值：%2$s",
                                    "EADataPushDBTask_7", "fi-bcm-formplugin"), entity, gson.toJson(row)));
                        }
                        cutCount++;
                        // The increment sits behind the countType check, so completedCount only
                        // counts rows in single-organization mode; a report goes out at rows 5000,
                        // 10000 and so on.
                        if (counter.countType == 1 && ++counter.completedCount % 5000 == 0 ) {
                            feedBack(counter);
                        }
                        // Rows are flushed every 10000: for 25000 rows the loop inserts at 10000
                        // and 20000, and the remaining 5000 are written after the loop, giving
                        // totalCount 25000.
                        if (cutCount == 10000) {
                            insertData(resultList, addFToFieId(selectFieldList), table);
                            totalCount = totalCount + cutCount;
                            cutCount = 0;
                            resultList.clear();
                        }
                    }
                    if (resultList.size() > 0) {
                        insertData(resultList, addFToFieId(selectFieldList), table);
                        totalCount += resultList.size();
                        resultList.clear();
                    }
                    // Called once per finished organization to advance and report progress.
                    reckonCounter(counter, resultList, r, w);
                } catch (Exception e) {
                    log.error("异常报错：" + e);
                    throw new RuntimeException(e);
                } finally {
                    // The reader is closed whether streaming succeeded or failed.
                    resultSet.close();
                }
                return totalCount;
            });
        }
        // Each callable returns its organization's inserted row count; the loop below adds them
        // up.
        List<Integer> countList = ThreadPoolService.runInWaiting4Thread(runners.toArray(new Callable[0]));
        int totalData = 0;
        for (int i = 0; i < countList.size(); i++) {
            totalData += countList.get(i);
        }
        return totalData;
    }

    /**
     * Reports completed units against total as a percentage: with 4 organizations and 3 done,
     * progress is 100*3/4 = 75.
     */
    private void feedBack(Counter counter) {
        String cont = counter.countType == 0
                ? ResManager.loadKDString("个组织数据", "EADataPushDBTask_9", "fi-bcm-formplugin")
                : ResManager.loadKDString("条数据", "EADataPushDBTask_10", "fi-bcm-formplugin");
        String desc = String.format(ResManager.loadKDString(
                "开始执行导数业务，已导出%1$s%2$s。", "EADataPushDBTask_11",
                "fi-bcm-formplugin"), counter.completedCount, cont);
        //无数据时总数为0，直接视为完成
        int progress = counter.total > 0 ? 100 * counter.completedCount / counter.total : 100;
        feedbackProgress(progress, desc, null);
    }

    /**
     * In row mode this only sends a final report; in organization mode it adds one finished
     * organization under the write lock, then reports under the read lock so the value read is not
     * mid-update.
     */
    private void reckonCounter(Counter counter, List<Object[]> resultList, ReentrantReadWriteLock.ReadLock r, ReentrantReadWriteLock.WriteLock w) {
        if (counter.countType == 1) {
            feedBack(counter);
        } else if (counter.countType == 0) {
            w.lock();
            try {
                counter.completedCount++;
            } finally {
                w.unlock();
            }
            r.lock();
            try {
                feedBack(counter);
            } finally {
                r.unlock();
            }
        }
    }

    /**
     * Shared by all workers of one run; countType 0 counts organizations and 1 counts rows.
     */
    private static class Counter {
        int total = 0, completedCount = 0;
        int countType = 0;//默认组织维，否则行维
    }

    /**
     * Rejects null and any name outside the identifier pattern and returns the name unchanged, so
     * it can be used inline while building SQL.
     */
    private static String checkIdentifier(String name) {
        if (name == null || !SQL_IDENTIFIER.matcher(name).matches()) {
            throw new IllegalArgumentException("Illegal SQL identifier: " + name);
        }
        return name;
    }

    private void dropTable(String table) {
        checkIdentifier(table);
        boolean flag = DB.exitsTable(DBRoute.of("bcm"), table);
        if (flag) {
            String dropSql = "drop table " + table;
            DB.execute(new DBRoute("bcm"), dropSql);
            log.info("全量数据清除表成功! " + "DBRoute:" + "bcm" + " table:" + table);
        }
    }

    /**
     * Builds one conditional CREATE TABLE: the KSQL_USERTABLES check skips creation when the table
     * already exists. Every column is a non-null VARCHAR(50) defaulting to an empty string, except
     * FMONEY at VARCHAR(200).
     */
    private boolean createTable(List<String> tableFieIdList, String table) {
        String cont = "VARCHAR(50) DEFAULT '' NOT NULL";
        String fMoneyCont = "VARCHAR(200) DEFAULT '' NOT NULL";
        checkIdentifier(table);
        StringBuilder sbDDL = new StringBuilder();
        sbDDL.append("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '").append(table)
                .append("')    CREATE TABLE ").append(table).append(" (");
        int count = tableFieIdList.size();
        for (int i = 0; i < count; i++) {
            String fileId = checkIdentifier(tableFieIdList.get(i));
            String fileIdCont = FMONEY.equalsIgnoreCase(fileId) ? fMoneyCont : cont;
            // The last column gets no trailing comma: for FENTITY and FMONEY the list is "FENTITY
            // VARCHAR(50)…,FMONEY VARCHAR(200)…".
            String commaCont = i == count - 1 ? "" : ",";
            sbDDL.append(fileId).append(" ").append(fileIdCont).append(commaCont);
        }
        sbDDL.append(");");
        boolean result = DB.execute(new DBRoute("bcm"), sbDDL.toString());
        return result;
    }

    /**
     * Each row array must have the same length and order as selectFieldList, since values bind
     * positionally to the placeholders.
     */
    private void insertData(List<Object[]> obParams, List<String> selectFieldList, String table) {
        checkIdentifier(table);
        selectFieldList.forEach(EADataPushDBTask::checkIdentifier);
        String sbInsertFile = StringUtils.join(selectFieldList.toArray(), ",");
        StringBuilder sbInsertValueIndex = new StringBuilder();
        int size = selectFieldList.size();
        // One placeholder per column, so three columns give "?,?,?".
        for (int i = 0; i < size; i++) {
            String commaCont = i == size - 1 ? "" : ",";
            sbInsertValueIndex.append("?").append(commaCont);
        }
        String insertSql = "insert into " + table + "(" + sbInsertFile + ") "
                + "values(" + sbInsertValueIndex + ")";
        DB.executeBatch(DBRoute.of("bcm"), insertSql, obParams);
    }

    /**
     * Prefixes "f" and uppercases in English locale, so "entity" becomes "FENTITY"; only the
     * exact-case "FMONEY" is left unprefixed, so "fmoney" becomes "FFMONEY".
     */
    private List<String> addFToFieId(List<String> fieIdList) {
        //字段名加f前缀并转大写，FMONEY除外
        List<String> list = new ArrayList<>(10);
        fieIdList.forEach(fieId -> {
            String str = FMONEY.equals(fieId) ? fieId : "f" + fieId;
            list.add(str.toUpperCase(Locale.ENGLISH));
        });
        return list;
    }

    /**
     * 分析标准过程维，追踪需要的过程维
     */
    public Map<String, String> dealWithDataByProcess(SQLBuilder sql, Long modelId) {
        Map<String, String> dataMap = new HashMap<>(16);
        List<String> processList = new ArrayList<>(16);
        // 分析标准过程维
        List<Pair<String, String[]>> processPairs = sql.getFilters().stream().filter(pair -> "Process".equalsIgnoreCase(pair.p1)).collect(Collectors.toList());
        // Without a Process filter every process member number of the model is loaded; only the
        // markers are set then, and the query is left as it was.
        if (processPairs == null || processPairs.size() == 0) {
            QFilter filter = new QFilter("model", "=", modelId);
            DynamicObject[] entityList = BusinessDataServiceHelper.load("bcm_processmembertree", "number", new QFilter[]{filter});
            for (DynamicObject entity : entityList) {
                processList.add(entity.getString("number"));
            }
        } else {
            // Only the first Process filter's values are used.
            processList = Arrays.asList(processPairs.get(0).p2);
        }
        processList = processList.stream().distinct().collect(Collectors.toList());
        // 其中包含 EIRpt
        if (processList.contains("EIRpt")) {
            dataMap.put("isContainsEIRpt", "1");
            // For a filter of EIRpt, IRpt and TT the list becomes IRpt, IRpt, TT here and IRpt, TT
            // after the second distinct, with isContainsEIRpt set.
            Collections.replaceAll(processList, "EIRpt", "IRpt");
        }
        // 其中包含 ERAdj
        if (processList.contains("ERAdj")) {
            dataMap.put("isContainsERAdj", "1");
            Collections.replaceAll(processList, "ERAdj", "RAdj");
        }
        // 更新sql语句
        if (processPairs != null && processPairs.size() > 0) {
            processList = processList.stream().distinct().collect(Collectors.toList());
            sql.getFilters().removeIf(pair -> "Process".equalsIgnoreCase(pair.p1));
            sql.getFilters().add(new Pair<>("Process", processList.toArray(new String[0])));
        }
        log.info("queryDataByProcess输出dataMap:" + dataMap.toString());
        return dataMap;
    }

    /**
     * Case-insensitive lookup that returns the last matching position, or 0 when the field is
     * absent.
     */
    int getSelectFieldIndex(List<String> selectFieldList, String field) {
        int index = 0;
        for (int i = 0; i < selectFieldList.size(); i++) {
            String value = selectFieldList.get(i);
            if (field.equalsIgnoreCase(value)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * 处理币种特殊情况
     */
    void transformSqlByECOrDC(SQLBuilder sql, Map<String, List<String>> DCCurrencyMap, Map<String, String> nodeCurrMap, String entity) {

        // 币种
        List<Pair<String, String[]>> currencyPairs = sql.getFilters().stream()
                .filter(pair -> "Currency".equalsIgnoreCase(pair.p1)).collect(Collectors.toList());
        List<String> currencyData = currencyPairs.size() == 0 ? new ArrayList<>() : Arrays.asList(currencyPairs.get(0).p2);
        List<String> currencyList = new ArrayList<>(currencyData);
        boolean isContainsEC = currencyList.size() != 0 && currencyList.contains("EC");
        boolean isContainsDC = currencyList.size() != 0 && currencyList.contains("DC");
        boolean isSingleVal = !(isContainsEC || isContainsDC);
        if (isSingleVal) {
            return;
        }
        // The tokens stay in the list and the resolved codes are appended: EC and USD with a node
        // currency of CNY gives EC, USD, CNY.
        if (isContainsEC) {
            String ecCurr = nodeCurrMap.get(entity);
            currencyList.add(ecCurr);
            log.info("组织:" + entity + "解析出EC:" + nodeCurrMap.get(entity));
        }
        if (isContainsDC) {
            // DC adds every currency listed for this organization in DCCurrencyMap.
            List<String> setDCData = DCCurrencyMap.get(entity);
            currencyList.addAll(setDCData);
            log.info("组织:" + entity + "解析出DC:" + setDCData);
        }
        // Duplicates are removed before the filter is replaced, so a node currency that was
        // already listed appears once.
        List<String> dupCyList = currencyList.stream().distinct().collect(Collectors.toList());
        sql.getFilters().removeIf(pair -> "Currency".equalsIgnoreCase(pair.p1));
        sql.getFilters().add(new Pair<>("Currency", dupCyList.toArray(new String[0])));
    }
}
