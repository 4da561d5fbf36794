/*
 * Builds the SQL text and the column lists used to read data-integration extension data for an
 * execute id, in three steps chosen by the strings "step1", "step2" and "step3". Steps 1 and 3
 * select a filtered column list from one table, restricted to rows whose fexecuteid equals the
 * execute id. Step 2 left-joins the copy table to the extend table and adds one aliased column per
 * matched dimension mapping of the execute's scheme. getColumnNames gives the column list for the
 * same step names. queryData runs the finished SQL on the BCM route.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DIExDataQueryService extends AbstractDIDataQueryService {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIExDataQueryService.class);

    @Override
    public String buildDataSql(String curStep, String extendsTable, String extendsTableCp, Long executeId, String otherFilter) {
        // Steps are matched by exact string, so a null or unknown step falls through to the null
        // return.
        if ("step1".equals(curStep)) {
            return getDataSqlStep1(extendsTable, executeId, otherFilter);
        } else if ("step2".equals(curStep)) {
            return getDataSqlStep2(extendsTable, extendsTableCp, executeId, otherFilter);
        } else if ("step3".equals(curStep)) {
            return getDataSqlStep3(extendsTableCp, executeId, otherFilter);
        }
        return null;
    }

    private String getDataSqlStep3(String tableName, Long executeId, String otherFilter) {
        List<String> columnNames = getColumnNamesStep3(executeId, tableName);
        return getDataSql(columnNames, tableName, executeId, otherFilter);
    }
    
    private String getDataSqlStep2(String extendsTable, String extendsTableCp, Long executeId, String otherFilter) {
        DynamicObject scheme =  getScheme(executeId);
        DIExtendDim4SchemeService dss = new DIExtendDim4SchemeService(scheme);
        // Keys are lowercased so they can be prefix-matched in getFieldList against mapping
        // numbers that are lowercased too.
        Set<String> fieldNumber2Name = dss.getFieldNumber2Name_DT_ID().keySet();
        fieldNumber2Name = fieldNumber2Name.stream().map(String::toLowerCase).collect(Collectors.toSet());
        List<Map<String, String>> fieldList = getFieldList(fieldNumber2Name, scheme.getLong("id"));
        List<String> columnNames = getCpColumnNames(extendsTableCp);
        List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, extendsTable);
        primaryKeys.remove("fexecuteid");
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        for (String col : columnNames) {
            sb.append("a.").append(col).append(",");
        }
        // Each mapping becomes an aliased column; for example key "x1" and value "dim" give "b.fx1
        // as __x1__dim".
        for (Map<String, String> field : fieldList) {
            sb.append("b.f").append(field.get("key")).append(" as ").append("__").append(field.get("key")).append("__").append(field.get("value")).append(",");
        }
        List<String> needAddList = getNeedAddSet();
        // Only the last extra column is written without a trailing comma, which closes the select
        // list left open by the loops above.
        for (int i = 0; i < needAddList.size(); i++) {
            if (i == needAddList.size() - 1) {
                sb.append("a.").append(needAddList.get(i));
            } else {
                sb.append("a.").append(needAddList.get(i)).append(",");
            }
        }
        // A left join keeps every copy-table row even when the extend table has no match. Because
        // the execute-id test on b sits in the ON clause, it limits the joined rows without
        // dropping any a rows.
        sb.append(" from ").append(extendsTableCp).append(" a left join ").append(extendsTable).append(" b");
        sb.append(" on a.fimpid = b.").append(primaryKeys.get(0));
        sb.append(" and b.fexecuteid = ").append(executeId);
        sb.append(" where a.fexecuteid = ").append(executeId);
        // The filter is appended after a space, so it has to start with its own connective such as
        // "and".
        if (otherFilter != null) {
            sb.append(" ").append(otherFilter);
        }
        return sb.toString();
    }

    /**
     * These two columns are excluded by getHideSet from the copy columns and re-added at the end,
     * so each appears only once.
     */
    private List<String> getNeedAddSet() {
        List<String> needAddList = new ArrayList<>();
        needAddList.add("fmsg");
        needAddList.add("fmatchingstatus");
        return needAddList;
    }

    /**
     * fidnew is put first, and columns ending in "_sum", hidden ones and the table's own fidnew
     * are dropped. For example [fid, fidnew, amt_sum, fmsg, fx] becomes [fidnew, fid, fx].
     */
    private List<String> getCpColumnNames(String extendsTableCp) {
        List<String> columnNames = getColumnNames(extendsTableCp);
        List<String> newColumnNames = new ArrayList<>();
        newColumnNames.add("fidnew");
        Set<String> hideSet = getHideSet();
        for (String col : columnNames) {
            if (!col.endsWith("_sum") && !hideSet.contains(col) && !"fidnew".equals(col)) {
                newColumnNames.add(col);
            }
        }
        return newColumnNames;
    }

    private Set<String> getHideSet() {
        Set<String> hideSet = new HashSet<>();
        hideSet.add("ftraceid");
        hideSet.add("fmsg");
        hideSet.add("fmatchingstatus");
        return hideSet;
    }

    /**
     * The loop reads each bcm_isdimmap row of the scheme and compares its lowercased number with
     * each prefix. The first prefix that matches adds one entry and stops the inner loop. The text
     * after the first hyphen is the key and the text before it is the value, so "entity-ab-c"
     * gives key "ab" and value "entity".
     */
    private List<Map<String, String>> getFieldList(Set<String> fieldNumber2Name, Long schemeId) {
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        DynamicObjectCollection dimMapping = QueryServiceHelper.query("bcm_isdimmap", "id, number", new QFilter[]{schemeQf});
        List<Map<String, String>> fieldList = new ArrayList<>(16);
        Map<String, String> fieldMap = null;
        for (DynamicObject dynamicObject : dimMapping) {
            for (String preKey : fieldNumber2Name) {
                String number = dynamicObject.getString("number").toLowerCase();
                if (number.startsWith(preKey)) {
                    fieldMap = new HashMap<>();
                    fieldMap.put("key", number.split("-")[1].toLowerCase());
                    fieldMap.put("value", number.split("-")[0].toLowerCase());
                    fieldList.add(fieldMap);
                    break;
                }
            }
        }
        return fieldList;
    }

    private String getDataSqlStep1(String tableName, Long executeId, String otherFilter) {
        List<String> columnNames = getColumnNamesStep1(executeId, tableName);
        return getDataSql(columnNames, tableName, executeId, otherFilter);
    }

    /**
     * The filter is appended with no space in front, unlike step 2, and a null or empty filter is
     * skipped. Columns [a, b] on table t with execute id 5 give "select a,b from t where
     * fexecuteid = 5".
     */
    private String getDataSql(List<String> columnNames, String tableName, Long executeId, String otherFilter) {
        String attrStr = String.join(",", columnNames);
        String sql = "select " + attrStr + " from " + tableName + " where fexecuteid = " + executeId;
        if (StringUtils.isNotEmpty(otherFilter)) {
            sql = sql + otherFilter;
        }
        return sql;
    }

    @Override
    public DataSet queryData(String sql, Object[] params, String curStep) {
        // curStep is not used here, so every step runs on the same route under the "DI" key.
        return DB.queryDataSet("DI", BCMConstant.DBROUTE, sql, params);
    }

    @Override
    public List<String> getColumnNames(String curStep, Long executeId, String tableName) {
        if ("step1".equals(curStep)) {
            return getColumnNamesStep1(executeId, tableName);
        } else if ("step2".equals(curStep)) {
            return getColumnNamesStep2(executeId, tableName);
        } else if ("step3".equals(curStep)) {
            return getColumnNamesStep3(executeId, tableName);
        }
        return null;
    }

    /**
     * The list is built like the step-3 select: fidnew comes first and columns ending in "_s" are
     * dropped. List.remove then takes out only the first occurrence of each bookkeeping column.
     */
    private List<String> getColumnNamesStep3(Long executeId, String tableName) {
        List<String> columnNames = getColumnNames(tableName);
        List<String> newColumnNames = new ArrayList<>();
        newColumnNames.add("fidnew");
        for (String col : columnNames) {
            if (!col.endsWith("_s") && !"fidnew".equals(col)) {
                newColumnNames.add(col);
            }
        }
        newColumnNames.remove("fexecuteid");
        newColumnNames.remove("fimpid");
        newColumnNames.remove("ftraceid");
        newColumnNames.remove("fmatchingstatus");
        return newColumnNames;
    }
    
    /**
     * The order follows the step-2 select list: copy columns, then the __key__value aliases, then
     * fmsg and fmatchingstatus. After that, fexecuteid, fimpid and folapstatus are removed.
     */
    private List<String> getColumnNamesStep2(Long executeId, String tableName) {
        DynamicObject scheme =  getScheme(executeId);
        DIExtendDim4SchemeService dss = new DIExtendDim4SchemeService(scheme);
        Set<String> fieldNumber2Name = dss.getFieldNumber2Name_DT_ID().keySet();
        fieldNumber2Name = fieldNumber2Name.stream().map(String::toLowerCase).collect(Collectors.toSet());
        List<Map<String, String>> fieldList = getFieldList(fieldNumber2Name, scheme.getLong("id"));
        List<String> columnNames = getCpColumnNames(tableName);
        List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, tableName);
        primaryKeys.remove("fexecuteid");
        for (Map<String, String> field : fieldList) {
            columnNames.add("__" + field.get("key") + "__" + field.get("value"));
        }
        columnNames.addAll(getNeedAddSet());
        columnNames.remove("fexecuteid");
        columnNames.remove("fimpid");
        columnNames.remove("folapstatus");
        return columnNames;
    }
    
    /**
     * The table's columns are narrowed by the scheme's dimension mapping through p1 of the
     * returned pair, and fdatafrom is then appended.
     */
    private List<String> getColumnNamesStep1(Long executeId, String tableName) {
        List<String> columnNames = getColumnNames(tableName);
        DynamicObject scheme =  getScheme(executeId);
        columnNames = getFieldListByDimMapping(columnNames, scheme.getLong("id")).p1;
        columnNames.add("fdatafrom");
        return columnNames;
    }

}
