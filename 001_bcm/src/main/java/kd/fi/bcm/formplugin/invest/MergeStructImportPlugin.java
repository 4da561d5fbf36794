/*
 * Validates and saves rows imported into the merge-structure records (bcm_mergestructinfo) for a
 * model, scenario, fiscal year, period and organisation/parent-organisation pair. For each row,
 * beforeImportData runs checkRequiredParams and then checkScenePeriod; these resolve the row's
 * references into instance fields and collect error text in a shared buffer. importData then uses
 * those fields: it looks up an existing record by the six-part key, fills or updates it in
 * saveData inside a transaction, and writes an operation log entry marked as success or failure.
 * Because the resolved objects live in fields, beforeImportData must run for a row before
 * importData handles it.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ScenePeriodServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * Holds per-row state between the before-import check and the import call, so one instance carries
 * the values of the most recently validated row.
 */
public class MergeStructImportPlugin  implements IImportPlugin,IOperationLog{
	
	private static final String NUMBER = "number";
	private static final String SHOWNUMBER = "shownumber";
	private static final String NAME = "name";
	private static final String MODEL = "model";
	private static final String SCENA = "scenario";
	private static final String PERIOD = "period";
	private static final String YEAR = "year";
	private static final String MERGEMETHOD = "mergemethod";
	private static final String ORGNUMBER = "orgnumber";
	private static final String PARENTORGNUMB = "orgpnumber";
	private static final String SELECTFIELD = "id";
	private static final String SELECTFIELD_ORG = "id,parent";
	private static final String ENTITY_MM = "bcm_mergemethod";
	
	/**
	 * Resolved by checkRequiredParams for the current row and read by getUniqueFilters, saveData
	 * and checkScenePeriod; a lookup that fails leaves the value from an earlier row in place.
	 */
	private DynamicObject model;
	private DynamicObject scenario;
	private DynamicObject year;
	private DynamicObject period;
	private DynamicObject mergemethod;
	/**
	 * Set by isExist: the stored record matching the current row's key, or null when none exists,
	 * which tells saveData whether to create a record or update one.
	 */
	private DynamicObject mergeStructInfo;
	/**
	 * Trimmed organisation and parent-organisation numbers; they are only assigned once both are
	 * non-blank.
	 */
	private String orgNumb;
	private String parentOrgNumb;
	
	
	/**
	 * The same list instance is returned each time addNew or override rejects a row.
	 */
	private List<Object> emptyList = new ArrayList<>();
	private static final String BIZAPPID = "cm";
	
    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "MergeStructImportPlugin_2","fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "MergeStructImportPlugin_1","fi-bcm-formplugin", new Object[0]);
    }
    
    private String getOperationImport() {
    	return ResManager.loadKDString("导入", "MergeStructImportPlugin_0","fi-bcm-formplugin", new Object[0]);
    }
	
	/**
	 * Collects every validation message for a row with no separator; beforeImportData turns it
	 * into a single log entry and then empties it.
	 */
	private StringBuffer errorMessage = new StringBuffer();
 
    @Override
    public void init(Map<String, Object> importParams) {
    	IImportPlugin.super.init(importParams);
    }


    /**
     * Validation stops at the first failing step because of the short-circuit &&, so
     * checkScenePeriod only runs once checkRequiredParams has resolved the model, scenario and
     * period fields.
     */
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option ,
                                    List<ImportLog> importlogs) {
        if(checkRequiredParams(data) && checkScenePeriod()){
            return true;
        }else {
            importlogs.add(new ImportLog(errorMessage.toString()));
            // Clearing the buffer stops this row's messages from being repeated in the next failed
            // row's log; when both checks pass nothing was appended, because every append in them
            // also returns or records false.
            errorMessage.delete(0, errorMessage.length());
            writeOperationLog(getOperationImport(), getOperationStstusFail());
            return false;
        }  
    }

    /**
     * Always goes through the create-or-update path in overrideNew, whatever the option map holds.
     */
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option ,
    			List<ImportLog> importlogs) { 
    	
    	List<Object> objList = overrideNew(data, option, importlogs);
    	
    	// Any entry in importlogs counts as failure, whichever step added it, including a save
    	// exception caught in saveData.
    	if (importlogs.size()>0) {
    		writeOperationLog(getOperationImport(), getOperationStstusFail());
    	}else {
    		writeOperationLog(getOperationImport(), getOperationStstusSuccess());
    	}
    	return objList;   	
    }

    /**
     * The lookup assigns mergeStructInfo as a side effect; the boolean result just reports whether
     * a record was found.
     */
    private boolean isExist(Map<String, Object> data) {
    	String selectField = "id,orgnumber,orgpnumber,ismerge,mergemethod,userdefined1,userdefined2,userdefined3,model,scenario,year,period,modifier,modifytime";
    	mergeStructInfo = BusinessDataServiceHelper.loadSingle("bcm_mergestructinfo", 
    			selectField, getUniqueFilters(data));
    	return mergeStructInfo != null;
    }

    /**
     * Saves only when no record matches the row's key; otherwise the row is logged with its
     * organisation number and nothing is saved.
     */
    private List<Object> addNew(Map<String, Object> data, Map<String, Object> option ,
                                List<ImportLog> importlogs) {
    	if (isExist(data)) {
    		importlogs.add(
					new ImportLog(String.format(ResManager.loadKDString("本条组织为[%s]的数据已存在,不支持新增！",
							"MergeStructImportPlugin_27", "fi-bcm-formplugin"), orgNumb)));
    		return emptyList;
    	}
    	return saveData(data, importlogs);
    }
    
    /**
     * Saves only when a matching record already exists; otherwise it logs and returns the shared
     * empty list.
     */
    private List<Object> override(Map<String, Object> data, Map<String, Object> option ,
    								List<ImportLog> importlogs) {
    	if (!isExist(data)) {
    		importlogs.add(
					new ImportLog(String.format(ResManager.loadKDString("本条组织为[%s]的数据已存在,不支持新增！",
							"MergeStructImportPlugin_27", "fi-bcm-formplugin"), orgNumb)));
    		return emptyList;
    	}
    	return saveData(data, importlogs);
    }
    
    private List<Object> overrideNew(Map<String, Object> data, Map<String, Object> option ,
			List<ImportLog> importlogs) {
    	// The return value is ignored; this call is only needed so saveData sees the current row's
    	// existing record or null.
    	isExist(data);
    	return saveData(data, importlogs);
    }
    
    
    /**
     * Returns a one-element list with the saved record's id, or null when the save throws.
     */
    private List<Object> saveData(Map<String, Object> data, List<ImportLog> importlogs) {
    	List<Object> success = new ArrayList<>();
    	
    	// The key fields are only written on a new record; an existing record already matches them
    	// through getUniqueFilters, so only the descriptive fields below are overwritten.
    	if (mergeStructInfo == null) {
    		mergeStructInfo = BusinessDataServiceHelper.newDynamicObject("bcm_mergestructinfo");
        	mergeStructInfo.set("model", model.getPkValue());
        	mergeStructInfo.set("scenario", scenario.getPkValue());
        	mergeStructInfo.set("year", year.getPkValue());
        	mergeStructInfo.set("period", period.getPkValue());
        	mergeStructInfo.set("orgnumber", orgNumb);
        	mergeStructInfo.set("orgpnumber", parentOrgNumb);
    	}
    	mergeStructInfo.set("ismerge", data.get("ismerge"));
    	mergeStructInfo.set("userdefined1", data.get("userdefined1"));
    	mergeStructInfo.set("userdefined2", data.get("userdefined2"));
    	mergeStructInfo.set("userdefined3", data.get("userdefined3"));
    	// A row without a merge method clears any method stored on an existing record.
    	mergeStructInfo.set("mergemethod", mergemethod == null ? null : mergemethod.getPkValue());
    	mergeStructInfo.set("modifier", RequestContext.get().getUserId());
    	mergeStructInfo.set("modifytime",TimeServiceHelper.now());
    	
    	try (TXHandle tx = TX.required()) {
    		try {
    			DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[]{mergeStructInfo});
    			success.add(sucessIds[0].get("id"));
    		} catch (Exception e) {
    			importlogs.add(new ImportLog(e.getMessage()));
    			tx.markRollback();
    			return null;
    		}
    	}
    	return success;
    }

    /**
     * All six conditions are ANDed, so a record counts as the same only when model, scenario,
     * year, period, organisation and parent organisation all match.
     */
    private QFilter[] getUniqueFilters(Map<String, Object> data) {
    	QFilter qf;
    	qf = new QFilter(MODEL,QCP.equals,model.getPkValue());
    	qf.and(new QFilter(SCENA,QCP.equals,scenario.getPkValue()));
    	qf.and(new QFilter(YEAR,QCP.equals,year.getPkValue()));
    	qf.and(new QFilter(PERIOD,QCP.equals,period.getPkValue()));
    	qf.and(new QFilter(ORGNUMBER,QCP.equals,orgNumb));
    	qf.and(new QFilter(PARENTORGNUMB,QCP.equals,parentOrgNumb));
        return new QFilter[]{qf};
    }
    
	/**
	 * Returns true only if every check passes. Most failures append a message and continue, so the
	 * user sees all problems at once. A missing or unknown model ends the check early because
	 * every later lookup filters on the model's id.
	 */
	private boolean checkRequiredParams(Map<String, Object> data){
		boolean result = true;
		
		DynamicObject modelobj = null;
		DynamicObject scenarioobj = null;
		DynamicObject yearobj = null;
		DynamicObject periodobj = null;
		QFBuilder qfBuilder = new QFBuilder();
		
		if (data.get("ismerge") == null) {
			errorMessage.append(ResManager.loadKDString("是否参与合并不能为空！","MergeStructImportPlugin_24","fi-bcm-formplugin",new Object[0]));
            result =false;
		}
		
		if (data.get(MODEL) == null) {
			errorMessage.append(ResManager.loadKDString("体系不能为空！","MergeStructImportPlugin_25","fi-bcm-formplugin",new Object[0]));
            return false;
		} else {
			// The model is matched on its shownumber, while scenario, year, period, entities and
			// merge method are matched on number within that model.
			JSONObject modelJson = (JSONObject) data.get(MODEL);
			String modelnumber = (String) modelJson.get(SHOWNUMBER);
			qfBuilder.add(SHOWNUMBER, "=", modelnumber);
			modelobj = BusinessDataServiceHelper.loadSingle("bcm_model", "id", qfBuilder.toArray());
			if(modelobj == null){
				errorMessage.append(ResManager.loadKDString("体系[","MergeStructImportPlugin_14","fi-bcm-formplugin",new Object[0])).append(modelnumber).append(ResManager.loadKDString("]不存在！","MergeStructImportPlugin_15","fi-bcm-formplugin",new Object[0]));
				return false;
			} else {
				model = modelobj;
			}
			qfBuilder.clear();
		}
	
		if (data.get(SCENA) == null) {
			errorMessage.append(ResManager.loadKDString("情景不能为空！","MergeStructImportPlugin_22","fi-bcm-formplugin",new Object[0]));
        	result = false;
		} else {
			JSONObject scenarioJson = (JSONObject) data.get(SCENA);
			String scenarionum = (String) scenarioJson.get(NUMBER);
			qfBuilder.add(NUMBER, "=", scenarionum);
			qfBuilder.add(MODEL,"=",model.getPkValue());
			scenarioobj = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", SELECTFIELD, qfBuilder.toArray());
			if(scenarioobj == null){
				errorMessage.append(ResManager.loadKDString("情景[","MergeStructImportPlugin_16","fi-bcm-formplugin",new Object[0])).append(scenarionum).append(ResManager.loadKDString("]不存在！","MergeStructImportPlugin_15","fi-bcm-formplugin",new Object[0]));
				result = false;
			} else {
				scenario = scenarioobj;
			}
		}
		qfBuilder.clear();
		
		if (data.get(YEAR) == null) {
			errorMessage.append(ResManager.loadKDString("财年不能为空！","MergeStructImportPlugin_23","fi-bcm-formplugin",new Object[0]));
        	result = false;
		}else {
			JSONObject yearJson = (JSONObject) data.get(YEAR);
			String yearnum = (String) yearJson.get(NUMBER);
			qfBuilder.add(NUMBER, "=", yearnum);
			qfBuilder.add(MODEL,"=",model.getPkValue());
			yearobj = BusinessDataServiceHelper.loadSingle("bcm_fymembertree", SELECTFIELD, qfBuilder.toArray());
			if(yearobj == null){
				errorMessage.append(ResManager.loadKDString("财年[","MergeStructImportPlugin_17","fi-bcm-formplugin",new Object[0])).append(yearnum).append(ResManager.loadKDString("]不存在！","MergeStructImportPlugin_15","fi-bcm-formplugin",new Object[0]));
				result = false;
			} else {
				year = yearobj;
			}
		}
		qfBuilder.clear();
				
		if (data.get(PERIOD) == null) {
			errorMessage.append(ResManager.loadKDString("期间不能为空！","MergeStructImportPlugin_26","fi-bcm-formplugin",new Object[0]));
        	result = false;
		}else {
			JSONObject periodJson = (JSONObject) data.get(PERIOD);
			String periodnum = (String) periodJson.get(NUMBER);
			qfBuilder.add(NUMBER, "=", periodnum);
			qfBuilder.add(MODEL,"=",model.getPkValue());
			periodobj = BusinessDataServiceHelper.loadSingle("bcm_periodmembertree", SELECTFIELD, qfBuilder.toArray());
			if(periodobj == null){
				errorMessage.append(ResManager.loadKDString("期间[","MergeStructImportPlugin_18","fi-bcm-formplugin",new Object[0])).append(periodnum).append(ResManager.loadKDString("]不存在！","MergeStructImportPlugin_15","fi-bcm-formplugin",new Object[0]));
				result = false;
			} else {
				period = periodobj;
			}
		}
		qfBuilder.clear();		
		
		String orgnumb = (String) data.get(ORGNUMBER);
		if (StringUtils.isBlank(orgnumb)) {
            errorMessage.append(ResManager.loadKDString("组织编码不能为空！","MergeStructImportPlugin_7","fi-bcm-formplugin",new Object[0]));
            result = false;
        }
		String porgnumb = (String) data.get(PARENTORGNUMB);
		if (StringUtils.isBlank(porgnumb)) {
            errorMessage.append(ResManager.loadKDString("上级组织编码不能为空！","MergeStructImportPlugin_8","fi-bcm-formplugin",new Object[0]));
            result = false;
        }
		// This return prevents trim() from running on a null number; it also skips the entity
		// checks when any earlier check has failed.
		if (!result) {
			return result;
		}
		orgNumb = orgnumb.trim();
		parentOrgNumb = porgnumb.trim();

		qfBuilder.add(MODEL,"=",modelobj.getPkValue());
		qfBuilder.add(NUMBER,"=",orgNumb);
		DynamicObject orgobj = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", SELECTFIELD_ORG, qfBuilder.toArray());
		// The organisation and its parent are each checked separately so the message can name
		// whichever one is missing in the model's entity tree.
		if(orgobj == null){
			errorMessage.append(ResManager.loadKDString("当前体系组织编码[","MergeStructImportPlugin_19","fi-bcm-formplugin",new Object[0])).append(orgNumb).append(ResManager.loadKDString("]不存在！","MergeStructImportPlugin_15","fi-bcm-formplugin",new Object[0]));
			result = false;
		}
		qfBuilder.clear();
		qfBuilder.add(MODEL,"=",modelobj.getPkValue());
		qfBuilder.add(NUMBER,"=",parentOrgNumb);
		DynamicObject parentOrgobj = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", SELECTFIELD_ORG, qfBuilder.toArray());
		if(parentOrgobj == null){
			errorMessage.append(ResManager.loadKDString("当前体系上级组织编码[","MergeStructImportPlugin_20","fi-bcm-formplugin",new Object[0])).append(parentOrgNumb).append(ResManager.loadKDString("]不存在！","MergeStructImportPlugin_15","fi-bcm-formplugin",new Object[0]));
			result = false;
		}
		
		// Checked only when both entities exist: the organisation must have a parent whose number
		// equals the given parent number. For example, org B with parent A passes for the row (B,
		// A) and fails for (B, C).
		if (result) {
			qfBuilder.clear();
			qfBuilder.add(MODEL,"=",modelobj.getPkValue());
			qfBuilder.add(NUMBER,"=",orgNumb);
			qfBuilder.add("parent.number","=",parentOrgNumb);
			DynamicObject reOrgobj = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", SELECTFIELD_ORG, qfBuilder.toArray());
			if(reOrgobj == null){
				errorMessage.append(ResManager.loadKDString("组织编码与上级组织编码的上下级关系不成立！","MergeStructImportPlugin_11","fi-bcm-formplugin",new Object[0]));
				result = false;
			}
		}
		qfBuilder.clear();
		
		// The remaining checks use the parent organisation, the merge node, read from the member
		// cache; a number that is not found skips both the permission and the period-status check.
		IDNumberTreeNode entityMember = MemberReader.findEntityMemberByNum(
				MemberReader.findModelNumberById(modelobj.getPkValue()),
				parentOrgNumb);
		// An empty result from dealNoPermOrg for the parent's id is treated as having no write
		// permission on that merge node.
		if (entityMember != IDNumberTreeNode.NotFoundTreeNode && InvRelationSearchService
				.dealNoPermOrg(Sets.newHashSet(entityMember.getId()), LongUtil.toLong(modelobj.getPkValue()))
				.isEmpty()) {
			errorMessage.append(
					String.format(ResManager.loadKDString("无合并节点[%1$s]写入权限!", "MergeStructImportPlugin_28",
							"fi-bcm-formplugin"), parentOrgNumb));
			result = false;
		}

		// The data-status check runs on the parent node's number and the row's scenario, year and
		// period, while the message names the child organisation.
		if (entityMember != IDNumberTreeNode.NotFoundTreeNode
				&& !PeriodSettingHelper.checkPeriodStatus(LongUtil.toLong(modelobj.getPkValue()),
				entityMember.getNumber(), scenario.getLong("id"), year.getLong("id"),
				period.getLong("id"), "datastatus")) {
			errorMessage.append(String.format(
					ResManager.loadKDString("组织[%1$s]数据期间已关闭或未开启，无法进行操作。", "MergeStructImportPlugin_30",
							"fi-bcm-formplugin"), orgNumb));
			result = false;
		}
		
		JSONObject mmJson = (JSONObject) data.get(MERGEMETHOD);
		// Reset for every row so that a row without a merge method never inherits the previous
		// row's value.
		mergemethod = null;
		// The merge method is optional and only looked up once all other checks have passed, so
		// its error message appears alone.
		if (mmJson != null && result) {
			String mmnumb = (String) mmJson.get(NUMBER);
			qfBuilder.add(MODEL,"=",modelobj.getPkValue());
			qfBuilder.add(NUMBER,"=",mmnumb);
			DynamicObject mmobj = BusinessDataServiceHelper.loadSingle(ENTITY_MM, SELECTFIELD, qfBuilder.toArray());
			
			if(mmobj == null){
				errorMessage.append(String.format(ResManager.loadKDString("当前体系合并方法[%s]不存在！","MergeStructImportPlugin_21",
						"fi-bcm-formplugin"),mmnumb));
				result = false;
			}else {
				mergemethod = mmobj;
			}
			qfBuilder.clear();
		}
			
		return result;
	}
	
    /**
     * The localized status text is appended to the operation name, giving the import label
     * followed by the success or failure text.
     */
    public void writeOperationLog(String opName, String result) {
        writeLog(opName, opName +
                ResManager.loadKDString(result, "AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
    }

    @Override
    public String getBizEntityNumber() {
        return null;
    }

    @Override
    public String getBizAppId() {
        return null;
    }

    /**
     * The entry is tied to the current model's id, or to none if no model was resolved, and is
     * always recorded against bcm_invrelation_search.
     */
    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion,
                model == null ? null : (Long) model.getPkValue(),
                "bcm_invrelation_search");
        logService.addLog(logInfo);
    }
    
    /**
     * Returns true without checking when the model, scenario or period is missing or has id 0;
     * otherwise the period must be one of the periods configured as applicable to the scenario.
     */
    private boolean checkScenePeriod() {
    	if(Objects.isNull(model) || model.getLong("id") == 0 || Objects.isNull(scenario) || scenario.getLong("id") == 0 || Objects.isNull(period) || period.getLong("id") == 0)
    		return true;

    	IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(model.getLong("id"), scenario.getLong("id"));
    	String sceneNumber = sceneMember.getNumber();
    	// A scenario with no entry in the returned map yields an empty list, so every period is
    	// rejected for it.
    	List<Long> periodIds = ScenePeriodServiceHelper.getScenePeriodByModel(model.getLong("id"), Collections.singletonList(sceneNumber)).getOrDefault(sceneNumber, Collections.emptyList());
    	if(!periodIds.contains(period.getLong("id"))){
    		errorMessage.append(String.format(ResManager.loadKDString("源期间%1$s不存在于“源情景%2$s”的适用期间。", "MergeStructImportPlugin_29",
    				"fi-bcm-formplugin",new Object[0]),
					MemberReader.findPeriodMemberById(model.getLong("id"), period.getLong("id")).getNumber(), sceneNumber));
    		return false;
    	}
    	return true;
    }

}
