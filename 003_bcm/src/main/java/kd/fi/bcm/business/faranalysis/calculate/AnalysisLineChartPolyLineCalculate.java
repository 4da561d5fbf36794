/*
 * Builds the data for a combined chart. The member names of the distinct x values form the x axis.
 * The main y column gives series marked with an empty areaStyle, and each extra y column in
 * yAxisLineNumbers adds plain line series. Request fields come from property and are mapped to
 * dataset column names, and the result sits under data as xAxis and series. When a small-series
 * column is set, series are built per small series and the line series are merged into them rather
 * than appended.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.fi.bcm.spread.common.util.StringUtil;

public class AnalysisLineChartPolyLineCalculate extends AnalysisAbstractCalculate{
	
	 public AnalysisLineChartPolyLineCalculate(String datasetType, Object sourceData, Object property,Map<String,Object> params) {
        super(datasetType, sourceData, property,params);
    }
	 
	@Override
	public Map<String,Object> getMultiRow(){
		Map<String,Object> returnData=new HashMap<>();
		JSONObject requrestObject = (JSONObject)property;
		String xAxisNumber =getDataSetColumnName(requrestObject.getString("xAxisNumber"));
		String yAxisNumber =getDataSetColumnName(requrestObject.getString("yAxisNumber"));
		List<String> yAxisLineNumberList = getJsonStringList(requrestObject.getJSONArray("yAxisLineNumbers"));
		
		String legendNumber =getDataSetColumnName(requrestObject.getString("legendNumber"));
		
		String sSeriesCharNumber =getDataSetColumnName(requrestObject.getString("smallSeriesChartNumber"));
		
		String typeName="line";
		String lineTypeName="line";
		// Nothing is put under data when no x column is set, or when neither a main y column nor
		// any extra line column is set.
		if(StringUtil.isEmptyString(xAxisNumber)||(StringUtil.isEmptyString(yAxisNumber)&&yAxisLineNumberList.size()==0)) {
			 return returnData;
		 }
		
		List<String> xAxisList=new ArrayList<>();
	    List<Map<String, Object>> seriesList=new ArrayList<>(10);
		
	    DataSet dataSet=getDataSet();
	    try {
	    	 if(dataSet.getRowMeta().getFieldCount()>0)
	    	 {
	    		 // The original set feeds the x-axis query, the main series read one copy, and
	    		 // every extra line column reads a fresh copy of the second copy.
	    		 DataSet copyDataSet=dataSet.copy();
	    		 DataSet copyDataSet2=dataSet.copy();
	    		//x轴
	             dataSet.select(new String[] { xAxisNumber }).distinct().forEach(e->{xAxisList.add(getMemberName(e,xAxisNumber));});
	             if(xAxisList.size()>0)
	             {
    		    if(StringUtil.isEmptyString(sSeriesCharNumber)) {
		    		//y轴
		    		seriesList=createXY(xAxisList,copyDataSet,typeName,xAxisNumber,yAxisNumber,legendNumber);
		    		 if(seriesList.size()>0)
		    		 {
		    			 for(Map<String, Object> series:seriesList)
		    			 {
		    				 // Both series groups use the type name line, so this empty areaStyle
		    				 // is what marks the main y series; the extra lines never get it.
		    				 series.put("areaStyle", new LinkedHashMap<String,Object>(1));
		    			 }
		    		 }
		    		 //第2轴
		    		 int index=0;
		    		 for(String yAxisLineNumber:yAxisLineNumberList) {
		    			 // index counts from 1 in the order of yAxisLineNumbers and is passed to
		    			 // the builder with each extra column.
		    			 index++;
		    			 List<Map<String, Object>> seriesList2=createXY(xAxisList,copyDataSet2.copy(),lineTypeName,xAxisNumber,yAxisLineNumber,legendNumber,index);
		    			 if(seriesList2.size()>0)
		    			 seriesList.addAll(seriesList2);
		    		 }
		        }
    		else {
    			//按小系列图表
    			//y轴
    			seriesList=createBySeriesChar(xAxisList,copyDataSet,typeName,xAxisNumber,yAxisNumber,legendNumber,sSeriesCharNumber);
    			if(seriesList.size()>0)
	    		 {
	    			 for(Map<String, Object> series:seriesList)
	    			 {
	    				 series.put("areaStyle", new LinkedHashMap<String,Object>(1));
	    			 }
	    		 }
	    		 //第2轴
	    		 int index=0;
	    		 for(String yAxisLineNumber:yAxisLineNumberList) {
	    			 index++;	    		 	
	    			 List<Map<String, Object>> lineSeriesList=createBySeriesChar(xAxisList,copyDataSet2.copy(),lineTypeName,xAxisNumber,yAxisLineNumber,legendNumber,sSeriesCharNumber,index);
	    			 MergeSeriesChar(seriesList,lineSeriesList);    			
	    		 }
    		}
             } 
	    	 }
		     // When the dataset has no fields or yields no x values, data still holds empty xAxis
		     // and series lists.
		     Map<String,Object> r=new HashMap<>();
		     r.put("xAxis", xAxisList);
		     r.put("series", seriesList);
		     returnData.put("data", r);
	    }finally {
	    	 dataSet.close();
	    }  
		return returnData;
	}
	
	
	
	
}
