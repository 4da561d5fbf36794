/*
 * Builds table rows from a dataset and sorts them. For each dataset row, getMultiRow reads every
 * column configured in TableColumns: dimension columns give member names, other stored columns
 * give decimals, and computed columns evaluate a formula once the row's column numbers in it are
 * replaced with values. While rows are built, sortData gathers each column's values across rows.
 * The TableSorts entries then become one chained comparator, with custom orders checking their
 * listed values against sortData. The two buildComparator methods supply the ascending or
 * descending comparator and the custom-rank comparator.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.convert.convertor.calculate.CalculateEngine;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * 
 * 表格 计算
 */
public class AnalysisTableCalculate extends AnalysisAbstractCalculate {

    private static final String NUMBER = "number";

    private static final String COL_TYPE = "col_type";

    private static final String COMPUTED_TYPE = "3";

    private final CalculateEngine engine = CalculateEngine.engine(t -> t);


    public AnalysisTableCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }


    @Override
    public Map<String, Object> getMultiRow() {
        Map<String, Object> returnData = new HashMap<>();

        JSONObject requrestObject = (JSONObject) property; //已配置维度列
        JSONArray tableColumns = requrestObject.getJSONArray("TableColumns");
        // When TableColumns is missing or empty, the result map holds no data entry at all.
        if (Objects.nonNull(tableColumns) && tableColumns.size() != 0) {
            List<Map<String, Object>> data = new ArrayList<>(10);
            DataSet dataSet = getDataSet();
            // Maps each column number to that column's values across all rows, in row order; the
            // custom sorts below use it to test which listed values occur and to rank the unlisted
            // ones.
            Map<String, List<Object>> sortData=Maps.newHashMapWithExpectedSize(tableColumns.size());
            try {
                if (dataSet.getRowMeta().getFieldCount() > 0) {
                    dataSet.forEach(e -> {
                        Map<String, Object> item = new HashMap<>(tableColumns.size());
                        Map<String,String> computes=Maps.newHashMapWithExpectedSize(tableColumns.size());
                        for (Object cloumn : tableColumns) {
                            JSONObject cloumnObject = (JSONObject) cloumn;
                            String sourceColumn = cloumnObject.getString(NUMBER); //已配置维度列值
                            String typeStr = cloumnObject.getString(COL_TYPE);//col_type维度列配置 维度=1 度量=2 计算=3
                            boolean isCompute=typeStr.equals(COMPUTED_TYPE); //计算列不取数据库值
                            String columnStr=isCompute? sourceColumn : getDataSetColumnName(sourceColumn);

                            if(!isCompute){

                                //构建排序map值
                                sortData.putIfAbsent(sourceColumn,Lists.newArrayListWithExpectedSize(tableColumns.size()));

                                if (typeStr.equals("1")) {
                                    // When the name mapping returns the configured number
                                    // unchanged, the column is treated as missing from the dataset
                                    // and the request fails with a business exception.
                                    if (Objects.equals(columnStr, sourceColumn)){
                                        throw new KDBizException(ResManager.loadKDString("数据集度量值已变动,请重新选择数据集!","AnalysisTableCalculate_3",
                                                "fi-bcm-business"));
                                    }
                                    item.put(sourceColumn, getMemberName(e,columnStr));
                                    sortData.get(sourceColumn).add(getMemberName(e,columnStr));
                                } else {
                                    // Measure cells are stored as decimals, and the same decimal
                                    // goes into both the row and sortData.
                                    item.put(sourceColumn, convertValueToDecimal(e.getString(columnStr)));
                                    sortData.get(sourceColumn).add(convertValueToDecimal(e.getString(columnStr)));
                                }
                            }else {
                                String computed = cloumnObject.getString("computed");
                                // Full-width parentheses become ASCII ones before the formula is
                                // kept for evaluation, which waits until every column of the row
                                // is read.
                                computed=computed.replaceAll("（", "(");
                                computed=computed.replaceAll("）", ")");
                                computes.put(columnStr,computed);
                            }
                        }

                        // Formulas run only after the whole row is read, so every stored column of
                        // the row can be substituted; each result is also put into the row.
                        for(Map.Entry<String,String> ety:computes.entrySet()){
                            String cmp=ety.getValue();
                            List<Map.Entry<String, Object>> entries = new ArrayList<>(item.entrySet());
                            entries.sort(Comparator.comparingInt((Map.Entry<String, Object> en) -> en.getKey().length()).reversed());
                            for (Map.Entry<String, Object> entry : entries) {
                                // Column numbers are used as regular expressions and replaced
                                // longest first, so a number that is a substring of another is
                                // not replaced inside it, e.g. "A1" inside "A10".
                                cmp=cmp.replaceAll(entry.getKey(), entry.getValue().toString());
                            }
                            if(Objects.equals(cmp,ety.getValue())){
                                ety.setValue(cmp);
                            }
                            //构建排序map值
                            sortData.putIfAbsent(ety.getKey(),Lists.newArrayListWithExpectedSize(tableColumns.size()));
                            // A formula that is empty after substitution yields zero.
                            if (Objects.equals("", cmp)) {
                                item.put(ety.getKey(), BigDecimal.ZERO);
                                sortData.get(ety.getKey()).add(BigDecimal.ZERO);

                            } else {
                                try {
                                    // Errors become business exceptions: an evaluation error whose
                                    // cause reports division by zero gets its own message, other
                                    // evaluation errors pass their message on, and any other
                                    // failure gets a generic formula message.
                                    engine.parse(cmp);
                                    BigDecimal res = engine.calculate(cmp);
                                    item.put(ety.getKey(), res);
                                    sortData.get(ety.getKey()).add(res);
                                }catch (EvalException evExp){
                                    if (Objects.equals(evExp.getCause().getMessage(),"Division by zero")){
                                        throw new KDBizException(ResManager.loadKDString("公式列除零错误，请检查公式。","AnalysisTableCalculate_2",
                                                "fi-bcm-business"));
                                    }
                                    throw new KDBizException(evExp.getMessage());
                                }catch (Exception exp){
                                    throw new KDBizException(ResManager.loadKDString("公式列未知错误无法解析，请检查公式。","AnalysisTableCalculate_1",
                                            "fi-bcm-business"));
                                }

                            }
                        }
                        //跳过空行
                        if (item.size() > 0) {
                            data.add(item);
                        }
                    });
                }
                // Each TableSorts entry adds a key to one comparator, where the first entry is the
                // primary key and each later entry breaks ties left by the ones before it.
                JSONArray tableSorts = requrestObject.getJSONArray("TableSorts");//已经配置的排序列  顺序=第一个 value=asc/desc/custom
                if (Objects.nonNull(tableSorts) && tableSorts.size() > 0) {
                    Comparator<Map<String, Object>> comparators=null;
                    for (int i = 0; i < tableSorts.size(); i++) {
                        JSONObject cur = tableSorts.getJSONObject(i);
                        String number = cur.getString("number");
                        String sort = cur.getString("sort");
                        // Measure and computed columns compare as decimals, all others by their
                        // pinyin form.
                        boolean isMoney=Objects.equals(cur.getString("col_type"),"2")
                                ||Objects.equals(cur.getString("col_type"),"3");
                        // Any sort value other than asc or custom sorts descending.
                        boolean isAsc=Objects.equals(sort,"asc");
                        if (Objects.equals(sort,"custom")) {

                            // The sort's number must be a configured column, since its values are
                            // looked up in sortData.
                            String[] customValues = cur.getString("customValue").split(";");
                            Map<Object,Integer> sortMap=Maps.newHashMapWithExpectedSize(customValues.length);
                            for (int j = 0; j < customValues.length; j++) {
                                if(isMoney){
                                    // Custom entries for numeric columns are parsed as BigDecimal
                                    // and matched with contains, which relies on BigDecimal equals
                                    // and so also compares scale: 1.0 does not match a stored
                                    // 1.00.
                                    BigDecimal cV=new BigDecimal(customValues[j]);
                                    if(sortData.get(number).contains(cV)){
                                        // A listed value keeps its position j in the custom
                                        // string, so entries that match no row still use up a
                                        // position.
                                        sortMap.put(cV, j);
                                    }
                                }else{
                                    if(sortData.get(number).contains(customValues[j])){
                                        sortMap.put(customValues[j], j);
                                    }
                                }
                            }
                            //判断全局维度是否都在自定义维度列表内 没有就添加进去
                            List<Object> objects = sortData.get(number);
                            // Values not in the custom list are ranked after every listed
                            // position, in row order. Example: 3 rows and list "X;Y" give X=0, Y=1
                            // and the remaining values 2 or higher.
                            int finalLen=customValues.length;
                            for(Object o:objects){
                                sortMap.putIfAbsent(o,finalLen++);
                            }

                            if(comparators==null){
                                comparators = buildComparator(number, sortMap);
                            }else{
                                comparators = comparators.thenComparing(buildComparator(number, sortMap));
                            }
                        }else{//asc,desc
                            if(comparators==null){
                                comparators = buildComparator(number, isAsc,isMoney);
                            }else{
                                comparators=comparators.thenComparing(buildComparator(number, isAsc,isMoney));
                            }

                        }
                    }
                    // List.sort is stable, so rows tied on every key keep their dataset order.
                    data.sort(comparators);
                }
                returnData.put("data", data);
            } finally {
                dataSet.close();
            }
            return returnData;
        }
        return returnData;
    }


    /**
     * Values are read back from each row map: numeric ones pass through String.valueOf into
     * BigDecimal, and text goes through toPinYinString.
     */
    private Comparator<Map<String, Object>> buildComparator(String number, boolean isAsc, boolean isMoney) {
        if (isAsc) {
            if (isMoney) {
                return Comparator.comparing(a -> new BigDecimal(String.valueOf(a.get(number))));
            } else {
                return Comparator.comparing(a -> toPinYinString(a.get(number).toString()));
            }
        } else {
            if (isMoney) {
                return Comparator.comparing(a -> new BigDecimal(String.valueOf(a.get(number))),
                        Comparator.reverseOrder());//降序
            } else {
                return Comparator.comparing(a -> toPinYinString(a.get(number).toString()),
                        Comparator.reverseOrder());//降序
            }
        }

    }
    /**
     * Every value found in the rows has a rank in sortMap, since the unlisted ones were added
     * after the listed ones.
     */
    private Comparator<Map<String, Object>> buildComparator(String number, Map<Object, Integer> sortMap) {
        return Comparator.comparingInt(map -> sortMap.get(map.get(number)));
    }

}
