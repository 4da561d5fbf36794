/*
 * Fills the formula value from rows already given as maps. In each row, a dimension key holds a
 * nested map with number and name entries, and the amount key holds the money. It reads the same
 * parameter positions as VSDmvFormula through that class's static helpers. Position 7 is added:
 * when it is "1", each member is shown as number;name. Without group-by or order-by, rows are
 * copied straight with the TOP limit; otherwise DataSetArrangeUtil groups, sorts and rebuilds
 * them, with the limit passed through.
 */
package kd.fi.bcm.business.formula.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.disclosure.model.DataSetResult;
import kd.fi.bcm.business.disclosure.util.DataSetArrangeUtil;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

public class VSDsFormula extends VDsFormula {

    private static final int DIMS_INDEX = 1;

    private static final int GROUPBY_INDEX = 3;

    private static final int ORDERBY_INDEX = 4;

    private static final int SEQ_INDEX = 5;

    private static final int TOP_INDEX = 6;

    private static final int WITHNAME_INDEX = 7;

    /**
     * Only this exact value of the position-7 parameter gives number;name output; any other value,
     * empty included, gives the number alone.
     */
    private static final String WITHNAME = "1";

    @Override
    public String getName() {
        return "VS_DS";
    }

    @Override
    public void fillBack(Map<String, Object> result) {

    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public void fillBack(List<Map<String, Object>> res) {
        List<Map<String, Object>> result = null;
        List<String> selectList = VSDmvFormula.getNeedListByIndex(getShortNumber2Num(), this, DIMS_INDEX);
        List<String> groupList = VSDmvFormula.getNeedListByIndex(getShortNumber2Num(), this, GROUPBY_INDEX);
        List<String> orderList = VSDmvFormula.getNeedListByIndex(getShortNumber2Num(), this, ORDERBY_INDEX);
        String isPositiveSequence = VSDmvFormula.getParam(this, SEQ_INDEX);
        // An empty TOP keeps every row, as in VSDmvFormula. TOP is applied with or without
        // grouping and ordering.
        String topParam = VSDmvFormula.getParam(this, TOP_INDEX);
        // A null or blank TOP becomes -1 and " 5 " becomes 5; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        Integer top = (topParam == null || topParam.trim().isEmpty()) ? -1 : Integer.valueOf(topParam.trim());
        String withName = VSDmvFormula.getParam(this, WITHNAME_INDEX);

        //groupList和orderList为空，直接取值赋值
        if (CollectionUtils.isEmpty(groupList) && CollectionUtils.isEmpty(orderList)) {
            result = getResultByRow(selectList, res, top, withName);
            setValue(result);
            return;
        }

        List<DataSetResult> dataSets = null;
        DataSetArrangeUtil dsau = new DataSetArrangeUtil();
        // Selected dimensions key the data sets when there is no grouping; group-by columns key
        // them otherwise.
        if (CollectionUtils.isEmpty(groupList)) {
            dataSets = buildDataSetResult(selectList, orderList, res, withName);
        } else {
            dataSets = buildDataSetResult(groupList, orderList, res, withName);
            //分组汇总
            dataSets = dsau.groupbySum(dataSets);
        }
        if (!CollectionUtils.isEmpty(orderList)) {
            dsau.sort(isPositiveSequence, dataSets);
        }

        //组装金额字段
        List<String> measureList = new LinkedList<>();
        measureList.add(FacTabFieldDefEnum.FIELD_MONEY.getField());

        // getResultByDataSet, like getResultByRow, keeps every row for a TOP of 0 or below.
        if (CollectionUtils.isEmpty(groupList)) {
            result = (List<Map<String, Object>>) dsau.getResultByDataSet(selectList, dataSets, top, measureList);
        } else {
            result = (List<Map<String, Object>>) dsau.getResultByDataSet(groupList, dataSets, top, measureList);
        }

        setValue(result);
    }

    /**
     * Keeps only the selected dimension keys and renames amount to FMONEY, dropping all other
     * keys; output maps are HashMaps, so key order is not kept. The loop stops only when the count
     * reaches exactly zero. With TOP 2 it breaks after the second row, while 0 or any negative
     * value never reaches zero, so all rows are kept.
     */
    private List<Map<String, Object>> getResultByRow(List<String> selectList, List<Map<String, Object>> res, Integer top, String withName) {
        List<Map<String, Object>> result = new LinkedList<>();
        Map<String, Object> map = null;
        Map<String, Object> dataMap;
        for (Map<String, Object> row : res) {
            map = new HashMap<>();
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                if (selectList.contains(entry.getKey())) {
                    dataMap = (Map<String, Object>) entry.getValue();
                    if (WITHNAME.equals(withName)) {
                        map.put(entry.getKey(), dataMap.get("number") + ";" + dataMap.get("name"));
                    } else{
                        map.put(entry.getKey(), dataMap.get("number"));
                    }
                }else if("amount".equals(entry.getKey())){
                    map.put("FMONEY", entry.getValue());
                }
            }
            result.add(map);
            top--;
            if(top == 0){
                break;
            }
        }
        return result;
    }


    /**
     * Every listed attribute and order key must be present in each row, because its nested map is
     * read without a null check. The amount is stringified with String.valueOf, so a missing
     * amount becomes the text "null".
     */
    public List<DataSetResult> buildDataSetResult(List<String> attrList, List<String> orderList, List<Map<String,Object>> res, String withName) {
        List<DataSetResult> dsrs = new LinkedList<>();
        DataSetResult dsr = null;
        Map<String,String> dataMap = null;
        for (Map<String,Object> row : res) {
            dsr = new DataSetResult();

            for (int i = 0; i < attrList.size(); i++) {
                dataMap = (Map<String, String>) row.get(attrList.get(i));
                dsr.addGroupList(WITHNAME.equals(withName) ? dataMap.get("number") + ";" + dataMap.get("name"): dataMap.get("number"));
            }
            for (int i = 0; i < orderList.size(); i++) {
                dataMap = (Map<String, String>) row.get(orderList.get(i));
                dsr.addOrderList(WITHNAME.equals(withName) ? dataMap.get("number") + ";" + dataMap.get("name"): dataMap.get("number"));

            }

            dsr.addMeasureList(String.valueOf(row.get("amount")));
            dsrs.add(dsr);
        }
        return dsrs;
    }
}
