/*
 * Turns flat source rows into chart series for bar and line analysis charts. getDataSet converts
 * the money columns to numbers and filters the rows into an algo DataSet. createXY builds a
 * two-level list of series, each with a name, a type and data. createBySeriesChar builds a
 * three-level list whose outer entries hold a "detail" list of inner series. Both place values by
 * their position in an x-axis list held by the caller. sortByKey and sortByValue then reorder that
 * result in place, using the sortSelectX and sortSelectY settings of the request property, and
 * sortByKey keeps each series' data aligned with the reordered axis.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.faranalysis.enums.SortEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class AnalysisAbstractCalculate extends AbstractCalculate {

    private static final Log log = LogFactory.getLog(AnalysisAbstractCalculate.class);

    /**
     * Key under which an outer entry of a three-level series list keeps its inner series, each of
     * which has a name, a type and data.
     */
    public static final String NODE_DETAIL = "detail";

    public AnalysisAbstractCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    /**
     * 获取过滤后的DataSet
     *
     * @return
     */
    protected DataSet getDataSet() {
        // Each money column of each source row is rewritten in place as a BigDecimal before the
        // DataSet is built. A null or unparsable value becomes zero and the parse failure is
        // logged, so the later sums never see strings or nulls.
        for (Map<String, Object> item : multiSourceData) {
            for (String valeCol : multiMoneyKeys) {
                BigDecimal val = new BigDecimal(0);
                Object d = item.get(valeCol);
                if (Objects.nonNull(d)) {
                    try {
                        val = new BigDecimal(d.toString());
                    } catch (Exception ex) {
                        log.warn(ex);
                    }
                }
                item.put(valeCol, val);
            }
        }

        DataSet dataSet = CalculateHelper.createAlgoDataSet(multiSourceData, multiMoneyKeys);
        dataSet = CalculateHelper.whereByFilter(dataSet, multiFilterItems, multiMoneyKeys);
        return dataSet;
    }

    /**
     * 柱状图、折线图，不堆叠模式
     *
     * @param xAxisList     x坐标，成员，传入空的list，方法内给赋值
     * @param dataSet       过滤后的DataSet
     * @param typeName      图表的type
     * @param xAxisNumber   x坐标的number
     * @param yAxisNumber   y坐标值的number
     * @param legendNumber  图例的number
     * @return
     */
    protected List<Map<String, Object>> createXY(List<String> xAxisList, DataSet dataSet, String typeName,
                                                 String xAxisNumber, String yAxisNumber, String legendNumber) {
        return createXY(xAxisList, dataSet, typeName, xAxisNumber, yAxisNumber, legendNumber, 0);
    }

    /**
     * 柱状图、折线图，不堆叠模式
     *
     * @param xAxisList     x坐标，成员，传入空的list，方法内给赋值
     * @param dataSet       过滤后的DataSet
     * @param typeName      图表的type
     * @param xAxisNumber   x坐标的number
     * @param yAxisNumber   y坐标值的number
     * @param legendNumber  图例的number
     * @param yAxisIndex    右轴index
     * @return
     */
    protected List<Map<String, Object>> createXY(List<String> xAxisList, DataSet dataSet, String typeName,
                                                 String xAxisNumber, String yAxisNumber, String legendNumber, int yAxisIndex) {
        List<Map<String, Object>> seriesList = new ArrayList<>(10);
        // An empty y column yields an empty series list and leaves xAxisList untouched.
        if(StringUtil.isEmptyString(yAxisNumber)){
            return seriesList;
        }

        if (StringUtil.isEmptyString(legendNumber)) {
            List<BigDecimal> data = new ArrayList<>(2);
            // Without a legend the caller's xAxisList is cleared and refilled in the group order
            // of the summed DataSet, so the x names and the values of the single unnamed series
            // line up index for index.
            xAxisList.clear();
            dataSet.groupBy(new String[]{xAxisNumber}).sum(yAxisNumber).finish().forEach(e -> {
                xAxisList.add(getMemberName(e, xAxisNumber));
                data.add(convertValueToDecimal(e.getString(yAxisNumber)));
            });
            Map<String, Object> series = new HashMap<>();
            series.put("name", "");
            series.put("type", typeName);
            series.put("data", data);
            // yAxisIndex is only written when it is positive, so the default of 0 leaves the key
            // out of the series.
            if (yAxisIndex > 0) {
                series.put("yAxisIndex", yAxisIndex);
            }
            seriesList.add(series);
        } else {
            // With a legend, xAxisList is not rebuilt and must already hold every x member name.
            // Each grouped row (x, legend, sum) writes its sum at the x name's position in that
            // legend's series. Example: with xAxisList [A, B, C], row (B, L1, 5) creates series L1
            // with data [0, 5, 0], and a later row (C, L1, 2) makes it [0, 5, 2].
            dataSet.groupBy(new String[]{xAxisNumber, legendNumber}).sum(yAxisNumber).finish().forEach(e -> {
                String legendName = getMemberName(e, legendNumber);
                String xAxisName = getMemberName(e, xAxisNumber);

                // The series for a legend is found by a linear search on name, so each lookup
                // walks all the legends seen so far.
                Map<String, Object> findSeries = seriesList.stream().filter(x -> Objects.equals(x.get("name").toString(), legendName)).findAny().orElse(null);
                if (Objects.nonNull(findSeries)) {
                    List<BigDecimal> valList = (List<BigDecimal>)findSeries.get("data");
                    valList.set(xAxisList.indexOf(xAxisName), convertValueToDecimal(e.getString(yAxisNumber)));
                } else {
                    List<BigDecimal> valList = new ArrayList<>(xAxisList.size());
                    // A new series starts as zeros of xAxisList's length, so an x value with no
                    // row for this legend plots as 0.
                    xAxisList.forEach(v -> valList.add(new BigDecimal(0)));
                    valList.set(xAxisList.indexOf(xAxisName), convertValueToDecimal(e.getString(yAxisNumber)));

                    Map<String, Object> series = new HashMap<>();
                    series.put("name", legendName);
                    series.put("type", typeName);
                    series.put("data", valList);
                    if (yAxisIndex > 0) {
                        series.put("yAxisIndex", yAxisIndex);
                    }
                    seriesList.add(series);
                }
            });
        }

        return seriesList;
    }

    /**
     * X坐标-小系列-图例 三级结构
     *
     * @param xAxisList             x坐标，成员，传入空的list，方法内给赋值
     * @param dataSet               过滤后的DataSet
     * @param typeName              图表的type
     * @param xAxisNumber           x坐标的number
     * @param yAxisNumber           y坐标值的number
     * @param legendNumber          图例的number
     * @param smallSeriesChartNumber
     *                可以补个空的
     * @return
     */
    protected List<Map<String, Object>> createBySeriesChar(List<String> xAxisList, DataSet dataSet, String typeName,
                                                           String xAxisNumber, String yAxisNumber, String legendNumber, String smallSeriesChartNumber) {
        return createBySeriesChar(xAxisList, dataSet, typeName, xAxisNumber, yAxisNumber, legendNumber, smallSeriesChartNumber, 0);
    }

    /**
     * X坐标-小系列-图例 三级结构
     *
     * @param xAxisList             x坐标，成员，传入空的list，方法内给赋值
     * @param dataSet               过滤后的DataSet
     * @param typeName              图表的type
     * @param xAxisNumber           x坐标的number
     * @param yAxisNumber           y坐标值的number
     * @param legendNumber          图例的number
     * @param smallSeriesChartNumber
     *                              可以补个空的
     * @return
     */
    protected List<Map<String, Object>> createBySeriesChar(List<String> xAxisList, DataSet dataSet, String typeName,
                                                           String xAxisNumber, String yAxisNumber, String legendNumber, String smallSeriesChartNumber, int yAxisIndex) {
        List<Map<String, Object>> seriesList = new ArrayList<>(10);
        if(StringUtil.isEmptyString(yAxisNumber)){
            return seriesList;
        }

        // Unlike createXY, this method never clears or fills xAxisList. The caller must fill it
        // with all x member names beforehand, since each value is placed by indexOf. Without a
        // legend, each small-series name gets one outer entry whose detail list holds a single
        // unnamed inner series.
        if (StringUtil.isEmptyString(legendNumber)) {
            dataSet.groupBy(new String[]{xAxisNumber, smallSeriesChartNumber}).sum(yAxisNumber).finish().forEach(e -> {
                String smallSeriesChartName = getMemberName(e, smallSeriesChartNumber);
                String xAxisName = getMemberName(e, xAxisNumber);

                Map<String, Object> findSeries = seriesList.stream().filter(x -> Objects.equals(x.get("name").toString(), smallSeriesChartName)).findAny().orElse(null);
                if (Objects.nonNull(findSeries)) {
                    List<Map<String, Object>> detailList = (List<Map<String, Object>>)findSeries.get(NODE_DETAIL);
                    List<BigDecimal> valList = (List<BigDecimal>)detailList.get(0).get("data");
                    valList.set(xAxisList.indexOf(xAxisName), convertValueToDecimal(e.getString(yAxisNumber)));
                } else {
                    List<BigDecimal> valList = new ArrayList<>(xAxisList.size());
                    xAxisList.forEach(v -> valList.add(new BigDecimal(0)));
                    valList.set(xAxisList.indexOf(xAxisName), convertValueToDecimal(e.getString(yAxisNumber)));

                    List<Map<String, Object>> detailList = new ArrayList<>(1);
                    Map<String, Object> detail = new HashMap<>();
                    detail.put("name", "");
                    detail.put("type", typeName);
                    detail.put("data", valList);
                    if (yAxisIndex > 0) {
                        detail.put("yAxisIndex", yAxisIndex);
                    }
                    detailList.add(detail);

                    Map<String, Object> series = new HashMap<>();
                    series.put("name", smallSeriesChartName);
                    series.put(NODE_DETAIL, detailList);
                    seriesList.add(series);
                }
            });
        } else {
            // With a legend, rows are grouped by x, small series and legend. The outer entry is
            // found by small-series name and the inner series by legend name within its detail
            // list, and each is created with zero-filled data when first seen. Example: with
            // xAxisList [A, B], rows (A, S1, L1, 3) and (B, S1, L2, 4) give S1 with details L1 [3,
            // 0] and L2 [0, 4].
            dataSet.groupBy(new String[]{xAxisNumber, smallSeriesChartNumber, legendNumber}).sum(yAxisNumber).finish().forEach(e -> {
                String smallSeriesChartName = getMemberName(e, smallSeriesChartNumber);
                String xAxisName = getMemberName(e, xAxisNumber);
                String legendName = getMemberName(e, legendNumber);

                Map<String, Object> findSeries = seriesList.stream().filter(x -> Objects.equals(x.get("name").toString(), smallSeriesChartName)).findAny().orElse(null);
                if (Objects.nonNull(findSeries)) {
                    List<Map<String, Object>> detailList = (List<Map<String, Object>>)findSeries.get(NODE_DETAIL);
                    Map<String, Object> findDetail = detailList.stream().filter(x -> Objects.equals(x.get("name").toString(), legendName)).findAny().orElse(null);
                    if (Objects.nonNull(findDetail)) {
                        List<BigDecimal> valList = (List<BigDecimal>)findDetail.get("data");
                        valList.set(xAxisList.indexOf(xAxisName), convertValueToDecimal(e.getString(yAxisNumber)));
                    } else {
                        List<BigDecimal> valList = new ArrayList<>(xAxisList.size());
                        xAxisList.forEach(v -> valList.add(new BigDecimal(0)));
                        valList.set(xAxisList.indexOf(xAxisName), convertValueToDecimal(e.getString(yAxisNumber)));

                        Map<String, Object> detail = new HashMap<>();
                        detail.put("name", legendName);
                        detail.put("type", typeName);
                        detail.put("data", valList);
                        if (yAxisIndex > 0) {
                            detail.put("yAxisIndex", yAxisIndex);
                        }
                        detailList.add(detail);
                    }
                } else {
                    List<BigDecimal> valList = new ArrayList<>(xAxisList.size());
                    xAxisList.forEach(v -> valList.add(new BigDecimal(0)));
                    valList.set(xAxisList.indexOf(xAxisName), convertValueToDecimal(e.getString(yAxisNumber)));

                    List<Map<String, Object>> detailList = new ArrayList<>(1);
                    Map<String, Object> detail = new HashMap<>();
                    detail.put("name", legendName);
                    detail.put("type", typeName);
                    detail.put("data", valList);
                    if (yAxisIndex > 0) {
                        detail.put("yAxisIndex", yAxisIndex);
                    }
                    detailList.add(detail);

                    Map<String, Object> series = new HashMap<>();
                    series.put("name", smallSeriesChartName);
                    series.put(NODE_DETAIL, detailList);
                    seriesList.add(series);
                }
            });
        }

        return seriesList;
    }

    /**
     * 合并两个小系列（三级结构）数据结构
     *
     * @param seriesList
     * @param combineSeriesList
     */
    protected void MergeSeriesChar(List<Map<String, Object>> seriesList, List<Map<String, Object>> combineSeriesList) {
        // Merges a second three-level list into seriesList in place, matching outer entries by
        // name. An empty target takes every entry of the combine list as the same map objects, not
        // copies.
        if (combineSeriesList.size() == 0){
            return;
        }
        if (seriesList.size() == 0) {
            seriesList.addAll(combineSeriesList);
            return;
        }

        for (Map<String, Object> combine : combineSeriesList) {
            String seriesName = combine.get("name").toString();

            List<Map<String, Object>> detailList = (List<Map<String, Object>>) combine.get(NODE_DETAIL);
            // An entry with no inner series adds nothing and is skipped, even when its name is new
            // to the target.
            if (detailList.size() == 0){
                continue;
            }

            // 找到一样的大系列名称的数据
            Map<String, Object> findSeries = seriesList.stream().filter(x -> Objects.equals(x.get("name").toString(), seriesName)).findAny().orElse(null);
            if (Objects.nonNull(findSeries)) {
                // 追加到小系列detail后面
                List<Map<String, Object>> seriesDetailList = (List<Map<String, Object>>) findSeries.get(NODE_DETAIL);
                // Legend names that already exist in the target's detail list are not combined, so
                // the same legend can appear twice in one entry.
                seriesDetailList.addAll(detailList);
            } else {
                // A series name that is not in the target is appended, and the loop goes on
                // with the later entries in combineSeriesList.
                seriesList.add(combine);
                continue;
            }
        }
    }

    /**
     * Looks up each array item's string form in multiColumnNameMap and keeps the non-empty results
     * in array order. A null array gives an empty list.
     */
    protected List<String> getJsonStringList(JSONArray jsonArray) {
        List<String> result = new ArrayList<>(2);
        if (Objects.isNull(jsonArray)) {
            return result;
        }
        for (Object item : jsonArray) {
            String yAxisNumber = multiColumnNameMap.get(item.toString());
            if (!StringUtil.isEmptyString(yAxisNumber)) {
                result.add(yAxisNumber);
            }
        }

        return result;
    }

    /**
     * 排序图例
     * @param data
     */
    protected void sortByValue(Map<String, Object> data) {
        // Reorders the outer series list by the sortSelectY setting. A missing or unknown setting,
        // or an empty series list, leaves data unchanged.
        JSONObject requrestObject = (JSONObject) property;
        String sortY = requrestObject.getString("sortSelectY");
        final SortEnum sortEnum = SortEnum.getEnumByName(sortY);
        if (sortEnum == null) {
            return;
        }
        List<Map<String, Object>> seriesList = (List<Map<String, Object>>) data.get("series");
        if (CollectionUtils.isEmpty(seriesList)) {
            return;
        }

        switch (sortEnum) {
            case NAME_ASC:
            case NAME_DESC:
                // Name sorts compare the pinyin form of each series name. Multiplying by
                // getOrderBy lets one comparator serve both directions.
                seriesList.sort(new Comparator<Map<String, Object>>() {
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        String name1 = toPinYinString((String) o1.get("name"));
                        String name2 = toPinYinString((String) o2.get("name"));
                        return name1.compareTo(name2) * sortEnum.getOrderBy();
                    }
                });
                break;
            case MONEY_ASC:
            case MONEY_DESC:
                // Money sorts rank a series by the sum of all its data values, and that sum is
                // recomputed on every comparison.
                seriesList.sort(new Comparator<Map<String, Object>>() {
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        List<Object> data1 = (List<Object>) o1.get("data");
                        List<Object> data2 = (List<Object>) o2.get("data");
                        BigDecimal totalMoney1 = BigDecimal.ZERO;
                        BigDecimal totalMoney2 = BigDecimal.ZERO;
                        for (Object data : data1) {
                            totalMoney1 = totalMoney1.add(new BigDecimal(data.toString()));
                        }
                        for (Object data : data2) {
                            totalMoney2 = totalMoney2.add(new BigDecimal(data.toString()));
                        }
                        return totalMoney1.compareTo(totalMoney2) * sortEnum.getOrderBy();
                    }
                });
                break;
            case custom:
                String custom = requrestObject.getString("customValueY");
                if (StringUtils.isEmpty(custom)) {
                    break;
                }
                // 排重
                List<String> customList = Arrays.stream(custom.split(";")).distinct().collect(Collectors.toList());

                // When two series share a name, this map keeps the later one.
                Map<Object, Map<String, Object>> nameMap = seriesList.stream().collect(Collectors.toMap(t -> t.get("name"), k -> k, (v1, v2) -> v2));
                customList.retainAll(nameMap.keySet());
                if (CollectionUtils.isEmpty(customList)) {
                    break;
                }
                List<Map<String, Object>> newSeriesList = Lists.newArrayList();
                // 排好序的小系列
                customList.forEach(t -> newSeriesList.add(nameMap.get(t)));
                // 未出现的小系列接在最后
                for (Map<String, Object> seriesMap : seriesList) {
                    String name = (String) seriesMap.get("name");
                    if (!customList.contains(name)) {
                        newSeriesList.add(nameMap.get(name));
                    }
                }

                seriesList = newSeriesList;
                break;
            default:
        }
        // The custom case builds a new list, so the result is put back into data; the name and
        // money cases have already sorted the same list in place.
        data.put("series", seriesList);
    }

    /**
     * 排序图表横坐标
     * @param data
     * @param sortKey
     */
    protected void sortByKey(Map<String, Object> data, String sortKey) {
        // Reorders the axis list stored under sortKey by the sortSelectX setting and applies the
        // same permutation to every series' data. sortMap maps each new position to the old index
        // its value comes from.
        JSONObject requrestObject = (JSONObject) property;
        String sortX = requrestObject.getString("sortSelectX");
        final SortEnum sortEnum = SortEnum.getEnumByName(sortX);
        if (sortEnum == null) {
            return;
        }
        List<String> axis = (List<String>) data.get(sortKey);
        List<Map<String, Object>> seriesList = (List<Map<String, Object>>) data.get("series");
        if (CollectionUtils.isEmpty(seriesList)) {
            return;
        }

        Map<Integer, Integer> sortMap = Maps.newHashMapWithExpectedSize(axis.size());
        switch (sortEnum) {
            case NAME_ASC:
            case NAME_DESC:
                // The sorted copy replaces the axis in data, while the original order is still
                // needed to derive sortMap.
                List<String> axisCopy = Lists.newArrayList(axis);
                buildSortMapByString(sortEnum, axis, sortMap, axisCopy);
                data.put(sortKey, axisCopy);
                sortValue(seriesList, sortMap);
                break;
            case MONEY_ASC:
            case MONEY_DESC:
                // Totals are summed per x position across all series, and the list grows to the
                // length of the longest data list.
                List<BigDecimal> totalMoney = Lists.newArrayListWithCapacity(axis.size());
                for (Map<String, Object> series : seriesList) {
                    List<Object> fMoney = (List<Object>) series.get("data");
                    for (int i = 0; i < fMoney.size(); i++) {
                        if (totalMoney.size() > i) {
                            BigDecimal money = totalMoney.get(i).add(new BigDecimal(fMoney.get(i).toString()));
                            totalMoney.set(i, money);
                        } else {
                            totalMoney.add(new BigDecimal(fMoney.get(i).toString()));
                        }
                    }
                }
                List<BigDecimal> totalMoneyCopy = Lists.newArrayList(totalMoney);
                buildSortMapByBigDecimal(sortEnum, totalMoney, sortMap, totalMoneyCopy);
                // Example: axis [A, B, C] with totals [5, 1, 3], sorted ascending, gives sortMap
                // {0→1, 1→2, 2→0}. The axis becomes [B, C, A], and each data list is reordered the
                // same way.
                List<String> axisCopy2 = Lists.newArrayListWithCapacity(axis.size());
                for (int i = 0; i < axis.size(); i++) {
                    axisCopy2.add(axis.get(sortMap.get(i)));
                }
                data.put(sortKey, axisCopy2);
                sortValue(seriesList, sortMap);
                break;
            case custom:
                String custom = requrestObject.getString("customValueX");
                if (StringUtils.isEmpty(custom)) {
                    return;
                }
                // 排重
                List<String> customList = Arrays.stream(custom.split(";")).distinct().collect(Collectors.toList());
                // Only custom names found on the axis are kept, in custom order, each mapped to
                // its old index; the other axis members follow in their original order. Example:
                // axis [A, B, C] with "C;A" gives [C, A, B] and sortMap {0→2, 1→0, 2→1}.
                customList.retainAll(axis);
                if (CollectionUtils.isEmpty(customList)) {
                    return;
                }
                for (int i = 0; i < customList.size(); i++) {
                    int index = axis.indexOf(customList.get(i));
                    sortMap.put(i, index);
                }
                List<String> axisCopy3 = Lists.newArrayList(customList);
                for (int i = 0; i < axis.size(); i++) {
                    String value = axis.get(i);
                    if (!customList.contains(value)) {
                        axisCopy3.add(value);
                        sortMap.put(axisCopy3.size() - 1, i);
                    }
                }
                data.put(sortKey, axisCopy3);
                sortValue(seriesList, sortMap);
                break;
            default:
        }
    }

    /**
     * 处理x轴排列后y轴的值
     * @param seriesList
     * @param sortMap
     */
    private void sortValue(List<Map<String, Object>> seriesList, Map<Integer, Integer> sortMap) {
        // Rebuilds each series' data so that position i takes the old value at sortMap.get(i),
        // converting each entry to BigDecimal through its string form. sortMap therefore needs a
        // key for every data position.
        for (Map<String, Object> series : seriesList) {
            List<Object> fMoney = (List<Object>) series.get("data");
            List<BigDecimal> newFMoney = Lists.newArrayListWithCapacity(fMoney.size());
            for (int i = 0; i < fMoney.size(); i++) {
                newFMoney.add(new BigDecimal(fMoney.get(sortMap.get(i)).toString()));
            }
            series.put("data", newFMoney);
        }
    }

    /**
     * Sorts newMoney, a copy of oldMoney, then records for each old index the sorted position it
     * moved to. Equal values are told apart by occurrence: the k-th equal value in the old list
     * goes to the k-th equal value in the sorted list, so ties still fill distinct positions.
     */
    private void buildSortMapByBigDecimal(SortEnum sortEnum, List<BigDecimal> oldMoney, Map<Integer, Integer> sortMap, List<BigDecimal> newMoney) {
        Map<BigDecimal, Integer> map = Maps.newHashMapWithExpectedSize(oldMoney.size());
        newMoney.sort(new Comparator<BigDecimal>() {
            public int compare(BigDecimal o1, BigDecimal o2) {
                return o1.compareTo(o2) * sortEnum.getOrderBy();
            }
        });
        for (int i = 0; i < oldMoney.size(); i++) {
            BigDecimal old = oldMoney.get(i);
            Integer occurrence = map.getOrDefault(old, 1);
            sortMap.put(findByOrderNumber(newMoney, old, occurrence), i);
            map.put(old, occurrence + 1);
        }
    }

    /**
     * Returns the index of the orderNumber-th element equal to value, counting occurrences from 1.
     */
    private <T> Integer findByOrderNumber(List<T> newList, T value, int orderNumber) {
        int order = 1;
        for (int i = 0; i < newList.size(); i++) {
            if (newList.get(i).equals(value)) {
                if (order == orderNumber) {
                    return i;
                }
                order++;
            }
        }
        return order;
    }

    /**
     * Works like buildSortMapByBigDecimal, but compares strings by their pinyin form.
     */
    private void buildSortMapByString(SortEnum sortEnum, List<String> oldStr, Map<Integer, Integer> sortMap, List<String> newStr) {
        Map<String, Integer> map = Maps.newHashMapWithExpectedSize(oldStr.size());
        newStr.sort(new Comparator<String>() {
            public int compare(String o1, String o2) {
                return toPinYinString(o1).compareTo(toPinYinString(o2)) * sortEnum.getOrderBy();
            }
        });
        for (int i = 0; i < oldStr.size(); i++) {
            String old = oldStr.get(i);
            Integer occurrence = map.getOrDefault(old, 1);
            sortMap.put(findByOrderNumber(newStr, old, occurrence), i);
            map.put(old, occurrence + 1);
        }
    }
}
