/*
 * Turns a dataset into pie slices and orders them. getMultiRow sums the value column in one of
 * three ways: one total when no legend column is set, one slice per legend member, or one slice
 * per legend and detail pair. Each slice is a map holding name, detailName and value as they
 * apply. sortReturnData then reorders that list in place, first by detail name and then by legend
 * name, through sort, which regroups rows by a key and moves whole groups by name, summed value or
 * a custom list.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.bcm.business.faranalysis.enums.SortEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 
 * 饼状图维度处理 计算
 */
public class AnalysisPieCalculate extends AnalysisAbstractCalculate {

    public AnalysisPieCalculate(String datasetType, Object sourceData, Object property,Map<String,Object> params) {
        super(datasetType, sourceData, property,params);      

    }

    @Override
    public Map<String,Object> getMultiRow(){
    	Map<String,Object> returnData=new HashMap<>();
    	
     JSONObject requrestObject = (JSONObject)property;
	 String legendNumber =getDataSetColumnName(requrestObject.getString("legendNumber"));
	 String displayValueNumber =getDataSetColumnName(requrestObject.getString("displayValueNumber"));
	 String legendDetailNumber =getDataSetColumnName(requrestObject.getString("legendDetailNumber"));
	
	 List<Map<String, Object>> list=new ArrayList<>(10);	
	 
	// The list is registered under data before it is filled, so the caller gets an empty list when
	// the dataset has no fields.
	returnData.put("data", list);
	DataSet dataSet=getDataSet();	
	try {
	if(dataSet.getRowMeta().getFieldCount()>0) {
	if(StringUtil.isEmptyString(legendNumber)) {
		BigDecimal value=BigDecimal.ZERO;	
		// Grouping on the value column itself gives one sum per distinct value, and adding those
		// sums gives the overall total; for values 5, 5 and 3 the groups give 10 and 3, and the
		// slice value is 13.
		for(Row e: dataSet.groupBy(new String[] { displayValueNumber }).sum(displayValueNumber).finish()) {
			value=value.add(convertValueToDecimal(e.getString(displayValueNumber)));						
			}	
		Map<String,Object> r=new HashMap<>();
			r.put("value", value);		
			list.add(r);
	}
	else if(StringUtil.isEmptyString(legendDetailNumber)){
		   for(Row e: dataSet.groupBy(new String[] { legendNumber }).sum(displayValueNumber).finish())
			{
				Map<String,Object> r=new HashMap<>();
				r.put("name", getMemberName(e,legendNumber));
				r.put("value",convertValueToDecimal( e.getString(displayValueNumber)));
				list.add(r);
			}
	}
	else {
		   // Rows are keyed by legend and detail together, so one legend name can appear in
		   // several slices, one per detail member.
		   for(Row e: dataSet.groupBy(new String[] { legendNumber, legendDetailNumber }).sum(displayValueNumber).finish())
			{
				Map<String,Object> r=new HashMap<>();
				r.put("name", getMemberName(e,legendNumber));
				r.put("detailName",getMemberName(e,legendDetailNumber));
				r.put("value",convertValueToDecimal(e.getString(displayValueNumber)));
				list.add(r);
			}
	}
	}
	}finally {
		dataSet.close();
	}
	return returnData;
	}


    @Override
    protected void sortReturnData(Object data) {
        //排序
    	//外：legendNumber
    	//内：legendDetailNumber
        List<Map<String, Object>> list = (List<Map<String, Object>>) data;
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // Snapshot of the order getMultiRow produced, taken before any sorting and used below to
        // rebuild the legend order.
        List<Map<String, Object>> copyList = Lists.newArrayList(list);
        JSONObject requrestObject = (JSONObject) property;
        // The raw request field is checked here, not the mapped column name, only to decide
        // whether a detail sort applies.
        String legendDetailNumber = requrestObject.getString("legendDetailNumber");
        if (StringUtils.isNotEmpty(legendDetailNumber)) {
        	//对内排序         	
        	sort(list,SortEnum.getEnumByName(requrestObject.getString("sortSelectY")),false);
        }
        String legendNumber = requrestObject.getString("legendNumber");
        if (StringUtils.isNotEmpty(legendNumber)) {        	
        	//对外排序           
        	sort(list,SortEnum.getEnumByName(requrestObject.getString("sortSelectX")),true);
        }
        //由图例详情字段单独排序时，需要将图例字段的配置设置为默认sort，custom
        //如果 y轴有排序，x轴无排序，认为是内部排序，
        if(StringUtils.isNotEmpty(legendNumber) && StringUtils.isNotEmpty(requrestObject.getString("sortSelectY")) &&StringUtils.isEmpty(requrestObject.getString("sortSelectX")) )
        {


            // With a detail sort but no legend sort, legend groups go back to the order in which
            // names first appeared in the snapshot. The names are written to customValueX in
            // property, and a custom sort on name follows. Rows inside each legend group keep the
            // order the detail sort gave them, since grouping keeps encounter order.
            StringBuilder sb=new StringBuilder();
            copyList.forEach(t->{sb.append(t.get("name")).append(";");});
            requrestObject.put("customValueX",sb.toString());
            
        	sort(list,SortEnum.custom,true);
        }
    }

    /**
     * Groups rows by name when isX is true, otherwise by detailName, and reorders whole groups
     * while rows inside a group keep their relative order. A null sortEnum, or a custom sort with
     * no usable list, leaves the list unchanged.
     */
    private void sort(List<Map<String, Object>> list, SortEnum sortEnum,boolean isX ) {
        if (sortEnum == null) {
            return;
        }
        
        String sortKey=isX ? "name" : "detailName";

        // 维度名字<数值集合>
        Map<String, List<Map<String, Object>>> sortMap = list.stream().
                collect(Collectors.groupingBy(t -> (String) t.get(sortKey)));
        List<Map<String, Object>> newList = Lists.newArrayListWithCapacity(list.size());

        switch (sortEnum) {
            case NAME_ASC:
            case NAME_DESC:
                Stream<String> sortedX = sortMap.keySet().stream().sorted(new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        // Names compare by their pinyin form, and multiplying by getOrderBy sets
                        // the direction.
                        return toPinYinString(o1).compareTo(toPinYinString(o2)) * sortEnum.getOrderBy();
                    }
                });//升序降序
                sortedX.forEach(t -> newList.addAll(sortMap.get(t)));
                list.clear();
                list.addAll(newList);
                break;
            case MONEY_ASC:
            case MONEY_DESC:
                Stream<String> sortedX1 = sortMap.keySet().stream().sorted(new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                    	// Each comparison re-adds the value entries of both groups, so a group
                    	// ranks by its total; each value's text is parsed as BigDecimal.
                    	List<Map<String, Object>> rows1= sortMap.get(o1);
                    	List<Map<String, Object>> rows2= sortMap.get(o2);
                    	BigDecimal totalMoney1=BigDecimal.ZERO;
                    	BigDecimal totalMoney2=BigDecimal.ZERO;
                    	for(Map<String, Object> map:rows1) {
                    		totalMoney1=totalMoney1.add(new BigDecimal(map.get("value").toString()));
                    	}
                    	for(Map<String, Object> map:rows2) {
                    		totalMoney2=totalMoney2.add(new BigDecimal(map.get("value").toString()));
                    	}
                        return totalMoney1.compareTo(totalMoney2) * sortEnum.getOrderBy();
                    }
                });//升序降序
                sortedX1.forEach(t -> newList.addAll(sortMap.get(t)));
                list.clear();
                list.addAll(newList);
                break;
            case custom:
                String customValue;
                JSONObject requrestObject = (JSONObject) property;
                if (isX) {
                    customValue = requrestObject.getString("customValueX");
                } else {
                    customValue = requrestObject.getString("customValueY");
                }
                if (StringUtils.isEmpty(customValue)) {
                    break;
                }
                // The custom string is split on semicolons, duplicates are dropped and names with
                // no group are removed; for groups B, A and C and the string C;X;B the result is C
                // then B, with A placed after them below.
                List<String> customList = Arrays.stream(customValue.split(";")).
                        distinct().collect(Collectors.toList());//维度值
                customList.retainAll(sortMap.keySet());
                if (CollectionUtils.isEmpty(customList)) {
                    break;
                }
                customList.forEach(t -> newList.addAll(sortMap.get(t)));
                // Groups not named in the list follow in the map's iteration order, which for the
                // HashMap that groupingBy builds by default is not specified.
                for (Map.Entry<String, List<Map<String, Object>>> entry : sortMap.entrySet()) {
                    if (!customList.contains(entry.getKey())) {
                        newList.addAll(entry.getValue());
                    }
                }
                list.clear();
                list.addAll(newList);
                break;
            default:
                break;
        }
    }
	
}
