/*
 * Loads templates and report sheets for the multi-report view and turns them into the spread JSON
 * and serialized spread data that a ReportTabModel is initialised with. For report-mode tabs,
 * query4Cache first tries the saved report row, adjusting it when the organisation has its own
 * template. In every other case it falls back to dealString, which derives the sheet from the
 * template under three rules. Template models come from a global immutable cache backed by an
 * application cache keyed by template id. On a miss in both caches, they are loaded from the
 * template entity through the nested TemplateDataProvider.
 */
package kd.fi.bcm.formplugin.report.multi;

import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class ModelDataProvider {
	
	public static final String SPREADJSON ="spreadjson";
	public static final String DATA ="data";
	
	/**
	 * 读取报表数据  report.spreadjson 和 data 字段
	 */
	public ReportTabModel query4Cache(ReportTabInfo tab, IPageCache cache) {
		ReportTabModel item = new ReportTabModel(tab.getTabKey(), cache);
		TemplateModel template = getTemplateModel(tab.getTemplateId());
		String spreadSerial = null;
		String spreadJson = null;
		boolean isFromTemplateModel = false;
		
		String orgid = tab.getOrg();
		if(ReportModelTypeEnum.REPORT ==tab.getModelType()) {
			// Only report-mode tabs read a stored row, queried by report id and selecting just the
			// spread JSON and data columns.
			try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_reportentity", SPREADJSON+","+DATA, new QFilter("id", QCP.equals, ConvertUtil.convertObjToLong(tab.getReportId())).toArray(), null)) {
				if(ds.hasNext()) {
					Row row = ds.next();
					// The stored data and JSON first pass through AutoFloatUtil; pair.p1 becomes
					// the serialized spread and pair.p2 the JSON.
					Pair<String, String> pair = AutoFloatUtil.dealAlternateFloatRecord(template, row.getString(DATA),row.getString(SPREADJSON));
					spreadSerial=pair.p1;
					spreadJson=pair.p2;
					DynamicObject orgTmp = MyTemplateUtil.getOwnOrgTemplate(template,Long.parseLong(orgid));
					String dealJson = null;
					// When the organisation has its own template and the JSON is non-empty, the
					// formulas are reprocessed against the spread rebuilt from the stored data.
					if(orgTmp!=null && !StringUtils.isEmpty(spreadJson)) {
						SpreadManager sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
						dealJson = TempFormulaUtil.dealSpreadJson(sm,spreadJson);
					}
					// Empty stored JSON is replaced by the template's report JSON. Otherwise the
					// own-template result replaces it when such a template exists.
					spreadJson = !StringUtils.isEmpty(spreadJson)?(orgTmp==null?spreadJson:dealJson):template.getRptSpreadJson();
				}
			}
		}
		
		// Reached for template-mode tabs, for a missing report row, and when even the template's
		// report JSON is empty.
		if(StringUtils.isEmpty(spreadJson)) {
			Map<String, String> stringMap = dealString(template, orgid);
			spreadJson = stringMap.get(SPREADJSON);
			spreadSerial = stringMap.get(DATA);
			isFromTemplateModel = Boolean.parseBoolean(stringMap.get("isFromTemplateModel"));
		}
		
		// Passes the negation of isFromTemplateModel, so a sheet taken from a stored report row
		// gives true.
		item.initReportTabModel(spreadJson,spreadSerial,!isFromTemplateModel);
		item.setTemplateModel(template);
		return item;
	}
	
	/**
	 *  规则：
	 *       1. 如果组织有专属模板，则走专属模板逻辑，并清除模板上的公式。
	 *       2. 否则如果模板按维度保存：则走公式列表查询实时公式
	 *       3. 否则如果支持新版专属模板，则走实时查询公式，保留模板上的所有公式
	 * 
	 * @param template
	 * @param orgid
	 * @return
	 */
	public static Map<String,String> dealString(TemplateModel template,String orgid){
		Map<String,String> map = new HashMap<>(8);
		String spreadJson = template.getRptSpreadJson();
		// Prefers the template's report data and uses its base data when that is empty.
		String spreadSerial = StringUtils.isNotEmpty(template.getRptData())?template.getRptData():template.getData();
		boolean isFromTemplateModel = true;
		// orgid goes through Long.parseLong here and in each branch below, so a non-numeric id
		// throws NumberFormatException.
		DynamicObject orgTmp = MyTemplateUtil.getOwnOrgTemplate(template,Long.parseLong(orgid));
		if(orgTmp!=null) { 
			SpreadManager sm = null;
			// An own template without saved data keeps the base template's spread and only
			// overlays this organisation's live formulas and locks onto sheet 0's JSON.
			if(StringUtils.isEmpty(orgTmp.getString(DATA))) {
				sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
				//专属模板未保存数据，此处查询实时公式
				List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm,template.getModelId(),template.getId(),Long.parseLong(orgid),true);
				spreadJson = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), spreadJson);
			}else {
				spreadJson = orgTmp.getString(SPREADJSON);
				spreadSerial = orgTmp.getString(DATA);
				sm = JsonSerializerUtil.toSpreadManager(spreadSerial);;
			}
			spreadJson = TempFormulaUtil.removeAccFormula(sm, spreadJson); // 专属模板情况清除公式
			// Re-serializes sm after the formula removal, so the returned data carries the changes
			// made to that spread.
			spreadSerial = JsonSerializerUtil.toJson(sm);
			isFromTemplateModel = false;
		}else if(template.isSaveByDim()) {
			
			SpreadManager sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
			// In the dimension-saved branch, the live-formula overlay applies only when the model
			// enables isSupportNewMytemplate.
			if(ConfigServiceHelper.getBoolParam(template.getModelId(), "isSupportNewMytemplate")){
				List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm,template.getModelId(),template.getId(),Long.parseLong(orgid),true);
				spreadJson = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), spreadJson);
			}
			
			Table table = TempFormulaUtil.collectFormulas(template,sm,Long.parseLong(orgid));
			if(table!=null) {
				// A non-null formula table rewrites the JSON and data together and marks the
				// result as not taken from the template model.
				Map<String, String> managerAndSpreadJson = TempFormulaUtil.dealSpreadManagerAndSpreadJson(table,sm, spreadJson);
				spreadJson=managerAndSpreadJson.get(SPREADJSON);
				spreadSerial = managerAndSpreadJson.get(DATA);
				isFromTemplateModel = false;
			}
			spreadSerial = JsonSerializerUtil.toJson(sm);
		}else if(ConfigServiceHelper.getBoolParam(template.getModelId(), "isSupportNewMytemplate")){// 依然保留公式，所以这样处理
			SpreadManager sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
			List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm,template.getModelId(),template.getId(),Long.parseLong(orgid),true);
			spreadJson = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), spreadJson);
			spreadSerial = JsonSerializerUtil.toJson(sm);
		}
		map.put(SPREADJSON, spreadJson);
		map.put(DATA, spreadSerial);
		// Stored as a string because the map holds strings; query4Cache reads it back with
		// Boolean.parseBoolean.
		map.put("isFromTemplateModel", Boolean.toString(isFromTemplateModel));
		return map;
	}
	
	
	/**
	 * Returns a TemplateModel from the application cache by id. On a miss it loads the template
	 * entity, fills a new model and caches the serialized form. Unlike getTemplateModel, it skips
	 * the global immutable-model cache.
	 */
	public TemplateModel initTemplateModel(Object tempId) {
		String tempIdStr = tempId.toString();
		String templateSerial = AppCacheServiceHelper.get(tempIdStr, String.class);
		DynamicObject templateDy = null;
		TemplateModel template=new TemplateModel();
		if(StringUtils.isEmpty(templateSerial)) {
			templateDy = new TemplateDataProvider().query(tempId);
			template.loadDynaObj2Model(templateDy);
			AppCacheServiceHelper.put(tempIdStr, ObjectSerialUtil.toByteSerialized(template));
		}else {
			template = (TemplateModel)ObjectSerialUtil.deSerializedBytes(templateSerial);
		}
		return template;
	}
	
	public static List<TemplateModel> batchGetTemplateModel(List<Long> templateIds,Long modelId) {
		return TemplateUtil.batchGetTemplateModel(templateIds,modelId);
	}
	
	/**
	 * Uses two cache levels. The global immutable-model cache is asked first; its loader tries the
	 * application cache, then queries the template entity and stores the serialized immutable
	 * model there.
	 */
	public static TemplateModel getTemplateModel(Object templateId) {
		String templateIdStr = templateId.toString();
		TemplateModel template=GlobalCacheServiceHelper.getImmutableTemplateModelOn(templateIdStr,()->{
			String templateSerial = AppCacheServiceHelper.get(templateIdStr, String.class);
			DynamicObject templateDy = null;
			TemplateModel templateRef = null;
			if(StringUtils.isEmpty(templateSerial)) {
				templateDy = new TemplateDataProvider().query(templateId);
				templateRef = TemplateModel.genImmutableModel(templateDy);
				AppCacheServiceHelper.put(templateIdStr, ObjectSerialUtil.toByteSerialized(templateRef));
			}else {
				templateRef = (TemplateModel)ObjectSerialUtil.deSerializedBytes(templateSerial);
			}
			
			return templateRef;
		});

		return template;
	}
	
	/**
	 * Strategy for fetching one entity by primary key. The defaults offer a single-row query of
	 * selected fields or a full entity load.
	 */
	interface IDataProvider {
		public DynamicObject query(Object pk);
		
		default DynamicObject toPlainQuery(String entityName,String selectFields,QFilter[] filters) {
			return QueryServiceHelper.queryOne(entityName, selectFields, filters);
		}
		
		default DynamicObject queryModel(String entityName,Object pk) {
			return BusinessDataServiceHelper.loadSingle(pk, entityName);
		}
	}
	
	/**
	 * Reads only the spread JSON and data columns of one report row.
	 */
	static class ReportDataProvider implements IDataProvider {
		@Override
		public DynamicObject query(Object pk) {
			return toPlainQuery("bcm_reportentity", SPREADJSON+","+DATA, new QFilter[] {new QFilter("id", QCP.equals, ConvertUtil.convertObjToLong(pk))});
		}
	}
	
	/**
	 * Loads the complete template entity rather than selected fields.
	 */
	static class TemplateDataProvider implements IDataProvider {
		@Override
		public DynamicObject query(Object pk) {
			return queryModel("bcm_templateentity", pk);
		}
	}
}
