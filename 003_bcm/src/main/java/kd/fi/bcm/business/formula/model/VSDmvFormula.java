/*
 * Turns a multidimensional query result into a list of row maps and stores it as the formula's
 * value. The columns to use come from the formula's own parameters. Dimension pairs, group-by and
 * order-by lists are each mapped through getShortNumber2Num. fillBack then either copies rows
 * straight through, or builds DataSetResult entries that DataSetArrangeUtil groups, sorts and
 * turns back into maps. The TOP row limit is applied last in both paths. getParam,
 * getNeedListByIndex and splitDimAndMemb are static and are also used by VSDsFormula.
 */
package kd.fi.bcm.business.formula.model;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.model.DataSetResult;
import kd.fi.bcm.business.disclosure.util.DataSetArrangeUtil;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.sql.MDColumn;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class VSDmvFormula extends FidmCommonFormula{

    /**
     * Positions in the parameter list read by getParam: 1 holds comma-separated dim.member pairs,
     * 3 group-by columns, 4 order-by columns, 5 the sort direction passed to
     * DataSetArrangeUtil.sort, and 6 the row limit.
     */
    private static final int DIMS_INDEX = 1;

    private static final int GROUPBY_INDEX = 3;

    private static final int ORDERBY_INDEX = 4;

    private static final int SEQ_INDEX = 5;

    private static final int TOP_INDEX = 6;

    public void fillBack(MDResultSet mdrs) {
        List<Map<String, Object>> result = null;
        List<String> selectList = getNeedListByIndex(getShortNumber2Num(), this, DIMS_INDEX);
        List<String> groupList = getNeedListByIndex(getShortNumber2Num(), this, GROUPBY_INDEX);
        List<String> orderList = getNeedListByIndex(getShortNumber2Num(), this, ORDERBY_INDEX);
        String isPositiveSequence = getParam(this, SEQ_INDEX);

        //如果mdrs返回的结果集为空，直接返回
        if (mdrs.isEmpty()) {
            // An empty result stores an empty list and returns before the TOP parameter is parsed.
            setValue(new ArrayList<>());
            return;
        }
        //groupList和orderList为空，直接取值赋值
        if (CollectionUtils.isEmpty(groupList) && CollectionUtils.isEmpty(orderList)) {
            // With no grouping or ordering, every column of each row is kept as returned, not just
            // the selected dimensions.
            result = getResultByRow(mdrs);
            setValue(result.subList(0, getSqlTop(this, TOP_INDEX, result.size())));
            return;
        }

        List<DataSetResult> dataSets = null;
        DataSetArrangeUtil dsau = new DataSetArrangeUtil();
        // Without grouping, the selected dimension columns key the data sets; with grouping, the
        // group-by columns do and groupbySum is applied to them.
        if (CollectionUtils.isEmpty(groupList)) {
            dataSets = buildDataSetResult(selectList, orderList, mdrs);
        } else {
            dataSets = buildDataSetResult(groupList, orderList, mdrs);
            //分组汇总
            dataSets = dsau.groupbySum(dataSets);
        }
        // Sorting runs only when order-by columns exist, so a grouped result without ordering
        // keeps the order groupbySum returns.
        if (!CollectionUtils.isEmpty(orderList)) {
            dsau.sort(isPositiveSequence, dataSets);
        }

        //组装金额字段
        List<String> measureList = new LinkedList<>();
        measureList.add(FacTabFieldDefEnum.FIELD_MONEY.getField());

        // The same column list that built the data sets is passed back here; -1 is passed as the
        // limit and the TOP cut is made afterwards with getSqlTop.
        if (CollectionUtils.isEmpty(groupList)) {
            result = (List<Map<String, Object>>) dsau.getResultByDataSet(selectList, dataSets, -1, measureList);
        } else {
            result = (List<Map<String, Object>>) dsau.getResultByDataSet(groupList, dataSets, -1, measureList);
        }

        setValue(result.subList(0, getSqlTop(this, TOP_INDEX, result.size())));
    }

    /**
     * Returns how many leading rows to keep: an empty or "0" TOP means all rows, and any other
     * value is capped at the row count. With 10 rows, TOP "3" gives 3 and "20" gives 10; a
     * non-numeric TOP makes Integer.parseInt throw NumberFormatException.
     */
    private Integer getSqlTop(VSDmvFormula formula, int topIndex, int length) {
        String top = getParam(formula, topIndex);
        int topInt = Integer.parseInt(StringUtils.isEmpty(top) || "0".equals(top) ? String.valueOf(length) : top);
        return length < topInt ? length : topInt;
    }

    /**
     * Copies each non-null row into an insertion-ordered map keyed by column name, holding back
     * the money column so it is put last, after all other columns.
     */
    private List<Map<String, Object>> getResultByRow(MDResultSet rs) {
        List<Map<String, Object>> result = new LinkedList<>();
        Map<String, Object> map = null;
        List<MDColumn> metaDatas = rs.getMetaData().getMetaDatas();
        int moneyIndex;
        Row[] rows = rs.getRows();
        for (Row row : rows) {
            if (Objects.isNull(row)) {
                continue;
            }
            map = new LinkedHashMap<>(16);
            moneyIndex = 0;
            for (MDColumn col : metaDatas) {
                if (FacTabFieldDefEnum.FIELD_MONEY.getField().equals(col.getMdName())) {
                    moneyIndex = col.getColIndex();
                    continue;
                }
                map.put(col.getMdName(), row.getValue(col.getColIndex()));
            }
            map.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), row.getValue(moneyIndex));
            result.add(map);
        }
        return result;
    }

    /**
     * Splits the parameter at selectIndex on commas and maps each piece through shortNumber2Num.
     * At DIMS_INDEX only the part before the first dot is looked up, so "d1.m1,d2.m2" looks up d1
     * and d2. Other indexes look up each piece as is and untrimmed. An empty parameter gives an
     * empty list, and a piece absent from the map adds null.
     */
    public static List<String> getNeedListByIndex(Map<String, String> shortNumber2Num, Formula formula, int selectIndex) {
        List<String> needList = new LinkedList<>();

        String dimAndMembers = getParam(formula, selectIndex);
        if (StringUtils.isEmpty(dimAndMembers)) {
            return needList;
        }

        List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
        if(selectIndex == DIMS_INDEX){
            String[] arrays = null;
            for (String s : dim2MemList) {
                arrays = splitDimAndMemb(s);
                needList.add(shortNumber2Num.get(arrays[0]));
            }
        } else{
            for (String s : dim2MemList) {
                needList.add(shortNumber2Num.get(s));
            }
        }
        return needList;
    }


    @Override
    public String getName() {
        return "VS_DM_V";
    }

    @Override
    public void fillBack(Map<String, Object> result) {

    }

    @Override
    public String getKey() {
        return null;
    }

    /**
     * 拆分属性字段
     */
    public static String[] splitDimAndMemb(String param) {
        // Splits at the first dot, so "d.m.x" gives {"d", "m.x"}; a piece without a dot makes
        // substring throw StringIndexOutOfBoundsException.
        param = param.trim();
        int first = param.indexOf('.');
        String dim = param.substring(0, first);
        String member = param.substring(first + 1);
        return new String[] { dim, member };
    }

    /**
     * 获取指定index的参数
     */
    public static String getParam(Formula formula, int index) {
        // A StringExpr yields its raw string value; any other parameter expression is rendered
        // with toString.
        ParamItem modelParam = formula.getParamList().get(index);
        String paramStr = " ";
        if(modelParam.getParam() instanceof StringExpr){
            paramStr = ((StringExpr) modelParam.getParam()).getValue();
        } else {
            paramStr = modelParam.getParam().toString();
        }
        return paramStr;
    }


    /**
     * Builds one DataSetResult per non-null row. Attribute column values form the group list,
     * order-by column values the order list, and the money column, stringified with
     * String.valueOf, is the only measure. Each column name is resolved to an index through the
     * result set metadata.
     */
    public List<DataSetResult> buildDataSetResult(List<String> attrList, List<String> orderList, MDResultSet rs) {
        List<DataSetResult> dsrs = new LinkedList<>();
        DataSetResult dsr = null;
        MDResultSetMetaData metaData = rs.getMetaData();
        Row[] rows = rs.getRows();
        for (Row row : rows) {
            if (Objects.isNull(row)) {
                continue;
            }
            dsr = new DataSetResult();

            for (int i = 0; i < attrList.size(); i++) {
                dsr.addGroupList((String) row.getValue(metaData.getColIndex(attrList.get(i))));
            }
            for (int i = 0; i < orderList.size(); i++) {
                dsr.addOrderList((String) row.getValue(metaData.getColIndex(orderList.get(i))));
            }

            dsr.addMeasureList(String.valueOf(row.getValue(metaData.getColIndex(FacTabFieldDefEnum.FIELD_MONEY.getField()))));
            dsrs.add(dsr);
        }

        return dsrs;
    }

}
