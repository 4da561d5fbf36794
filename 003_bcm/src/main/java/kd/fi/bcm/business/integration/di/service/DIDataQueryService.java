/*
 * Builds and runs the select statements that read one execution's rows for the three processing
 * steps. buildDataSql picks the import table for step1 and the copy table otherwise.
 * getColumnNames then chooses a step-specific column list from the table's columns, split by
 * getFieldListByDimMapping into the lists p1 and p2, plus the scheme's metric and text fields with
 * step-specific suffixes. queryData runs the result on BCMConstant.DBROUTE.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.common.util.StringUtil;

public class DIDataQueryService extends AbstractDIDataQueryService {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIDataQueryService.class);

    @Override
    public DataSet queryData(String sql, Object[] params, String curStep){
        // curStep is not used here; every step runs on the same route under the "DI" name.
        return DB.queryDataSet("DI", BCMConstant.DBROUTE, sql, params);
    }

    @Override
    public String buildDataSql(String curStep, String extendsTable, String extendsTableCp, Long executeId, String otherFilter) {
        String tableName = extendsTableCp;
        if("step1".equals(curStep)) {
            tableName = extendsTable;
        }
        List<String> columnNames = this.getColumnNames(curStep, executeId, tableName);

        String attrStr = String.join(",", columnNames);
        String sql = "select " + attrStr  + " from " + tableName + " where fexecuteid = " + executeId;
        if (StringUtils.isNotEmpty(otherFilter)) {
            sql += otherFilter;
        }
        return sql;
    }

    @Override
    public List<String> getColumnNames(String curStep, Long executeId, String tableName) {
        // Any step other than step1 to step3 returns null.
        if("step1".equals(curStep)){
            return getColumnNamesStep1(executeId, tableName);
        } else if("step2".equals(curStep)){
            return getColumnNamesStep2(executeId, tableName);
        } else if("step3".equals(curStep)){
            return getColumnNamesStep3(executeId, tableName);
        }

        return null;
    }

    /**
     * Returns p1 of the mapping split plus "f"+singlemetric, "f"+textfield (each only when set)
     * and fdatafrom. Example: singlemetric "amt" adds "famt". The extras are appended to the p1
     * list itself.
     */
    private List<String> getColumnNamesStep1(Long executeId, String tableName){
        List<String> columnNames = this.getColumnNames(tableName);
        DynamicObject scheme = getScheme(executeId);

        Pair<List<String>, List<String>> fieldList = getFieldListByDimMapping(columnNames, scheme.getLong("id"));

        List<String> resList = fieldList.p1;
        String singlemetric = scheme.getString("singlemetric");
        if(!StringUtil.isEmptyString(singlemetric)){
            resList.add("f" + singlemetric);
        }

        String textfield = scheme.getString("textfield");
        if(!StringUtil.isEmptyString(textfield)){
            resList.add("f" + textfield);
        }

        resList.add("fdatafrom");
        return resList;
    }

    /**
     * Returns fidnew, the p2 list, then the metric and text fields with the suffix "_sum_s" when
     * they are set, and finally fmsg and folapstatus. Example: singlemetric "amt" gives
     * "famt_sum_s".
     */
    private List<String> getColumnNamesStep3(Long executeId, String tableName){
        List<String> columnNames = this.getColumnNames(tableName);

        DynamicObject scheme = this.getScheme(executeId);

        Pair<List<String>, List<String>> fieldList = getFieldListByDimMapping(columnNames, scheme.getLong("id"));

        List<String> resList = new ArrayList<>();
        resList.add("fidnew");
        resList.addAll(fieldList.p2);

        String singlemetric = scheme.getString("singlemetric");
        if(!StringUtil.isEmptyString(singlemetric)){
            resList.add("f" + singlemetric + "_sum_s");
        }
        String textfield = scheme.getString("textfield");
        if(!StringUtil.isEmptyString(textfield)){
            resList.add("f" + textfield + "_sum_s");
        }

        resList.add("fmsg");
        resList.add("folapstatus");

        return resList;
    }

    /**
     * Returns fidnew, the p1 and p2 lists, then the metric and text fields with the suffix "_s"
     * when they are set, and finally fmsg and fmatchingstatus. Example: textfield "memo" gives
     * "fmemo_s".
     */
    private List<String> getColumnNamesStep2(Long executeId, String tableName){
        List<String> columnNames = this.getColumnNames(tableName);

        DynamicObject scheme = this.getScheme(executeId);

        Pair<List<String>, List<String>> fieldList = this.getFieldListByDimMapping(columnNames, scheme.getLong("id"));

        List<String> resList = new ArrayList<>();
        resList.add("fidnew");
        resList.addAll(fieldList.p1);
        resList.addAll(fieldList.p2);

        String singlemetric = scheme.getString("singlemetric");
        if(!StringUtil.isEmptyString(singlemetric)){
            resList.add("f" + singlemetric + "_s");
        }
        String textfield = scheme.getString("textfield");
        if(!StringUtil.isEmptyString(textfield)){
            resList.add("f" + textfield + "_s");
        }

        resList.add("fmsg");
        resList.add("fmatchingstatus");

        return resList;
    }
}
