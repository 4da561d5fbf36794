/*
 * Builds a two-entry target versus actual list. The formula configurations come from the dataset
 * object of the inherited item, and each value is looked up by the formula's number in sourceData,
 * treated as a map.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalysisPieRateCalculate extends AnalysisAbstractCalculate{

	
	 public AnalysisPieRateCalculate(String datasetType, Object sourceData, Object property,Map<String,Object> params) {
        super(datasetType, sourceData, property,params);
    }
	 
    @Override
    public Map<String,Object> getMultiValue() { 
    	List<Map<String, String>> data=new ArrayList<>(2);
    	Map<String,Object> returnData=new HashMap<>();
    	
		JSONObject dataset = item.getJSONObject("dataset");
		JSONObject targetFormula = dataset.getJSONObject("targetformula");
		JSONObject actualFormula = dataset.getJSONObject("actualformula");
    	
    	HashMap<String, String> targetMap=Maps.newHashMapWithExpectedSize(2);
		targetMap.put("name", targetFormula.getString("name"));
		
		// sourceData needs an entry for each formula number, since the value found is converted
		// with toString.
		targetMap.put("value", ((Map<String, Object>)sourceData).get(targetFormula.getString("number")).toString());
		
		HashMap<String, String> actualMap=Maps.newHashMapWithExpectedSize(2);
		actualMap.put("name", actualFormula.getString("name"));
		actualMap.put("value", ((Map<String, Object>)sourceData).get(actualFormula.getString("number")).toString());
		
		// Target always comes first and actual second in data.
		data.add(targetMap);
		data.add(actualMap);
		
		returnData.put("data", data);
		
		return returnData;
    }
}
