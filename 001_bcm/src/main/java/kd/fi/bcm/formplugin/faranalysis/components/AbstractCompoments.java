/*
 * Base type for turning a stored report module (moduleDy) into the JSON of an analysis component,
 * keyed by the module's type code. The code-mapping method returns null here. setDataSet rewrites
 * the "dataset" part of a component's JSON from a stored fidm_dataset record, as resolved by
 * AnalysisServiceHelper.dsF7Result, and it also rewrites the component's own name, title, type and
 * id.
 */
package kd.fi.bcm.formplugin.faranalysis.components;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.faranalysis.enums.ModuleEnum;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisServiceHelper;

public class AbstractCompoments {
	
	protected DynamicObject moduleDy;
	
	/**
	 * The module's type code; CompomentsFactory passes only codes that are in
	 * ModuleServiceHelper.FIDMCOMBOITEM, which the mapping in setDataSet relies on.
	 */
	protected String  moduletype;
	
	public AbstractCompoments(DynamicObject moduleDy, String moduletype) {
		this.moduleDy=moduleDy;
		this.moduletype = moduletype;
	}

	/**
	 * Returns null in this base version.
	 */
	public String  changeToAnalysisProporties(String fidmProporties,Long dmModelId,Long sourceModelId,Long chapterId) {
		return null;
	}

	protected void setDataSet(JSONObject farObject,Long dmModelId,Long sourceModelId,Long chapterId,Long dataSetId) {
		//模板数据集考虑
		if(farObject.getJSONObject("dataset")!=null) {
			DynamicObject dataset = BusinessDataServiceHelper
					.loadSingle(dataSetId, "fidm_dataset");
			
			if (dataset == null) {
				return;
			}
			//将组件类型转换为分析组件类型
			String changetofartype = ModuleServiceHelper.FARCOMBOITEM.get(ModuleServiceHelper.FIDMCOMBOITEM.indexOf(moduletype));
			String moduleNumber = ModuleEnum.getModuleByType(changetofartype).getNumber();
			// The result is treated as a JSONObject whose "data" object holds the dataset's
			// number, name, dimension parameters, columns, filter items, type and variable
			// parameters.
			Object data2 = AnalysisServiceHelper.dsF7Result(dmModelId, sourceModelId, chapterId, dataset, "");
			String dataSetNumber = ((JSONObject) data2).getJSONObject("data").getString("number");
			String dataSetName = ((JSONObject) data2).getJSONObject("data").getString("name");
			JSONArray dimparams = ((JSONObject) data2).getJSONObject("data").getJSONArray("dimParams");
			JSONArray detail = ((JSONObject) data2).getJSONObject("data").getJSONArray("columns");
			JSONArray datasetFilterItems = ((JSONObject) data2).getJSONObject("data").getJSONArray("datesetFilterItems");
			String datasetType = ((JSONObject) data2).getJSONObject("data").getString("type");
			JSONArray varParams = ((JSONObject) data2).getJSONObject("data").getJSONArray("varParams");
			// JSONObject.replace follows Map.replace, so it only overwrites keys that already
			// exist; any key missing from farObject stays missing.
			farObject.replace("name", moduleDy.getString("name"));
			farObject.replace("title",
					ResManager.loadKDString("标题", "ModuleRepositoryListPlugin_15", "fi-bcm-formplugin", new Object[0]));
			farObject.replace("type", moduleNumber);
			farObject.replace("id", moduleDy.getString("id"));
			farObject.getJSONObject("dataset").replace("number", dataSetNumber);
			farObject.getJSONObject("dataset").replace("name", dataSetName);
			farObject.getJSONObject("dataset").replace("dimParams", dimparams);
			farObject.getJSONObject("dataset").replace("datesetFilterItems", datasetFilterItems);
			// The dataset id is stored as a string, and the "columns" array is written under the
			// key "detail".
			farObject.getJSONObject("dataset").replace("id", String.valueOf(dataSetId));
			farObject.getJSONObject("dataset").replace("detail", detail);
			farObject.getJSONObject("dataset").replace("type", datasetType);
			farObject.getJSONObject("dataset").replace("varParams", varParams);
		}
	}
}
