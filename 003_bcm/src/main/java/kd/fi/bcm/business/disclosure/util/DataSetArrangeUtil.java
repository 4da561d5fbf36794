/*
 * Rearranges lists of DataSetResult rows. sort reorders them in place by their order-key strings,
 * and groupbySum merges rows with matching group values by adding their measures.
 * getResultByDataSet turns rows into column-name maps. groupbySum builds its map key with
 * getGroupKey and sums through addMeasure, which adds into the first row of each group rather than
 * making a new row.
 */
package kd.fi.bcm.business.disclosure.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.disclosure.enums.FormulaExceptionEnum;
import kd.fi.bcm.business.disclosure.model.DataSetResult;

/**
 * @description: 结果集工具类
 */
public class DataSetArrangeUtil {

    /**
     * 结果集排序
     *
     * @param isPositiveSequence "1" 为升序
     * @param dataSetResults     原始结果集
     */

    public void sort(String isPositiveSequence, List<DataSetResult> dataSetResults) {
        //参数校验
        if (CollectionUtils.isEmpty(dataSetResults) || dataSetResults.size() < 2) {
            return;
        }
        // Only the first row's order list is checked; the comparator then expects each row's order
        // list to be at least as long as the one it is compared with.
        if (dataSetResults.get(0).getOrderList().size() == 0) {
            return;
        }
        boolean isPositive = "1".equals(isPositiveSequence);
        // 按排序字段逐个比较
        Collections.sort(dataSetResults, (dataSetResult1, dataSetResult2) -> {

            List<String> orderList1 = dataSetResult1.getOrderList();
            List<String> orderList2 = dataSetResult2.getOrderList();
            //比较对象
            int compareRes = 0;
            for (int i = 0; i < orderList1.size(); i++) {
                // Keys compare as strings, so "10" sorts before "9". The first differing key
                // decides and descending just negates it. Rows with all keys equal return 0 and
                // keep their input order because Collections.sort is stable.
                compareRes = orderList1.get(i).compareTo(orderList2.get(i));
                if (compareRes != 0) {
                    //升序
                    if (isPositive) {
                        return compareRes;
                    } else {
                        return 0 - compareRes;
                    }
                }
            }
            return compareRes;
        });

    }

    /**
     * 分组聚合
     */
    public List<DataSetResult> groupbySum(List<DataSetResult> dataSetResults) {
        //分组后的结果
        Map<String, DataSetResult> dataSetMap = new HashMap<>();
        //当前分组键值
        String key = null;

        //遍历待分组的结果集
        for (DataSetResult dataSetResult : dataSetResults) {
            //获取字典分组键值
            key = getGroupKey(dataSetResult.getGroupList());
            //结果集字典中存在参考分组键值区域
            if (dataSetMap.containsKey(key)) {
                //相加，放入当前数据结果
                addMeasure(dataSetMap.get(key), dataSetResult);
                // Later rows with the same key are folded into the first one and dropped; HashMap
                // gives the output no set order.
                continue;
            }
            //不存在，放入当前字段到分组键值中
            dataSetMap.put(key, dataSetResult);
        }
        //返回新的结果集列表
        return Lists.newArrayList(dataSetMap.values());
    }

    public List<DataSetResult> groupbyAvg(List<DataSetResult> dataSetResults) {
        return null;

    }

    public List<DataSetResult> groupbyMax(List<DataSetResult> dataSetResults) {
        return null;

    }

    public List<DataSetResult> groupbyMin(List<DataSetResult> dataSetResults) {
        return null;

    }


    /**
     * 获得分组字段的key
     */
    private String getGroupKey(List<String> list) {
        StringBuilder sb = new StringBuilder();
        // A null value yields "-1:null" and the text "null" yields "4:null", so they stay apart;
        // an empty group list yields an empty key.
        for (String item : list
        ) {
            // Each value is prefixed with its length, so ["a","bc"] and ["ab","c"] give different
            // keys.
            sb.append(item == null ? -1 : item.length()).append(':').append(item);
        }
        return sb.toString();
    }


    /**
     * Values are matched to names by position, so each name list must be at least as long as its
     * value list; LinkedHashMap keeps that column order.
     */
    public <T> T getResultByDataSet(List<String> selectAttrList, List<DataSetResult> dataSets, Integer top, List<String> measureAttrList){
        //map存放[Key(attrNumber):Value(value)]
        List<Map<String, Object>> result = new LinkedList<>();
        Map<String, Object> map = null;
        DataSetResult dataSetResult=null;
        List<String> groupList =null;
        List<String> measureList= null;
        for (int i = 0; i < dataSets.size(); i++) {
            dataSetResult = dataSets.get(i);
            groupList = dataSetResult.getGroupList();
            measureList = dataSetResult.getMeasureList();
            map = new LinkedHashMap<>(16);
            for (int j = 0; j < groupList.size(); j++) {
                map.put(selectAttrList.get(j), groupList.get(j));
            }

            for (int j = 0; j < measureList.size(); j++) {
                map.put(measureAttrList.get(j),measureList.get(j));
            }
            result.add(map);
            //top-1
            if (--top == 0) {
                break;
            }
        }
        return (T)result;
    }

    //原始结果集转化

    public List<DataSetResult> turnDataSetFromObject(org.apache.poi.ss.formula.functions.T object) {
        return null;
    }


    //相加度量
    private void addMeasure(DataSetResult dataSetResultSelf, DataSetResult dataSetResultAdd) {
        //参考对象的度量字段
        List<String> measureListSelf = dataSetResultSelf.getMeasureList();

        //待加入的度量
        List<String> measureListAdd = dataSetResultAdd.getMeasureList();
        //元操作相加
        String measureStr = null;
        // A non-numeric, null or missing value on either side becomes a KDBizException whose
        // message carries measureStr, the first row's value at that index.
        try {
            for (int i = 0; i < measureListSelf.size(); i++) {
                measureStr = measureListSelf.get(i);
                // "1.50" plus "2" gives "3.50", written back into the first row's list at the same
                // index.
                BigDecimal bd = new BigDecimal(measureStr);
                measureListSelf.set(i, bd.add(new BigDecimal(measureListAdd.get(i))).toString());
            }
        } catch (Exception e) {
            //字段不是数字类型
            throw new KDBizException(String.format(FormulaExceptionEnum.MEASURE_NOT_NUMBER.getName(), measureStr));
        }
    }
}
