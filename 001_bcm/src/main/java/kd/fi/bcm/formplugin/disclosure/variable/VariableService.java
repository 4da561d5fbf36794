/*
 * Reads and maintains disclosure variables stored in "fidm_disc_variable". It builds flat
 * tree-node lists for scope "1" or scope "2" variables, opens the modal add/edit form, guards
 * deletion, and loads or copies one chapter's variables to another chapter. Deletion runs in a
 * fixed order: showDelVarConfirmView checks the selected id, reloads the record, asks
 * isVariableUsed for dataset references, and only then shows a Yes/No box. The delete itself is
 * not done here. The calling plugin receives the confirm id and the form-close id as callbacks, so
 * it can act after the user answers or the form closes.
 */
package kd.fi.bcm.formplugin.disclosure.variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * Holds no instance state; every member is static and takes the calling plugin or ids as
 * arguments.
 */
public class VariableService {
    private static final String MODELID = "model";
    /**
     * Action id of the close callback that the calling plugin receives when the variable edit form
     * closes.
     */
    private static final String closedcallback_add_variable = "dm_disc_variable_close";
    /**
     * Action id that the plugin's confirm callback receives after the user answers the delete
     * prompt.
     */
    private static final String callbackid_del_confirm = "callbackid_delVar_confirm";
    public static final String KEY_DISC_MODEL_ID = "DISC_MODEL_ID";
	public static final String	VAR_SCOP		= "varscop";
	public static final String	VAR_CHAPTERID	= "chapterid";
	
	
	/**
	 * Lists every scope "1" variable of the model, with no chapter restriction.
	 */
	public static List<Map<String, String>> getVariableTreeList(Long modelId) {
		return getDBTreeList(modelId,"1",null);
	}
    
    /**
     * Lists scope "2" variables. A null chapterId returns the chapter variables of all chapters in
     * the model.
     */
    public static List<Map<String, String>> getChapterTreeList(Long modelId,Long chapterId) {
        return getDBTreeList(modelId,"2",chapterId);
    }
    
    private static List<Map<String, String>> getDBTreeList(Long modelId,String scope,Long chapterId) {
        // A null modelId is queried as 0L, so the filter still builds and matches only records
        // whose model id is 0.
        QFilter filter = new QFilter(MODELID, QCP.equals, Objects.nonNull(modelId) ? modelId.longValue() : 0L);
        filter.and("scope", QCP.equals, scope);
        if(chapterId != null) {
            filter.and(VAR_CHAPTERID, QCP.equals, chapterId);
        }
        DynamicObjectCollection gv_list = QueryServiceHelper.query("fidm_disc_variable", "id,name,number",
                new QFilter[] {filter});
        List<Map<String, String>> treeList = new ArrayList<>(gv_list.size());
        for (DynamicObject chapter : gv_list) {
            String number = chapter.getString("number");
            String name = chapter.getString("name");
            Map<String, String> treeNode = new HashMap<>();
            treeNode.put("id", chapter.get("id").toString());
            treeNode.put("number", number);
            treeNode.put("name", name);
            // Every node hangs under parent "0", so the result is a flat list below a root with id
            // "0". That is why showDelVarConfirmView rejects "0".
            treeNode.put("parentid", "0");
            // The displayed text is the variable name; number is kept only as data.
            treeNode.put("text", treeNode.get("name"));
            // Both callers pass "1" or "2", so vartype is set on every node they receive.
            if("1".equals(scope) || "2".equals(scope)) {
                treeNode.put("vartype", scope);
            }
            treeList.add(treeNode);
        }
        return treeList;
    }
    
    /**
     * 
     * @param id 有值时为编辑模式，为空时为新增模式
     */
    public static void openVariableEditView(AbstractFormPlugin plugin,String id,String modelId,Long chapterId) {
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "fidm_disc_variable");
        openParameter.put("pkId", id);
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        // A null id opens a blank form for a new record; any other id opens that record for
        // editing.
        formShowParameter.setStatus(id == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        formShowParameter.setCustomParam(KEY_DISC_MODEL_ID, modelId);
        // The form always receives scope "2" and the given chapter, so records created here are
        // chapter variables.
        formShowParameter.setCustomParam(VAR_SCOP, "2");
        formShowParameter.setCustomParam(VAR_CHAPTERID, chapterId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (id == null) {
        	formShowParameter.setCaption(ResManager.loadKDString("变量新增", "VariableListPlugin_11",
        			"fi-bcm-formplugin", new Object[0]));
        } else {
        	formShowParameter.setCaption(ResManager.loadKDString("变量编辑", "VariableListPlugin_5",
        			"fi-bcm-formplugin", new Object[0]));
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, closedcallback_add_variable));
        // The model id is passed again under a second key alongside KEY_DISC_MODEL_ID, so both
        // keys carry the same value.
        formShowParameter.setCustomParam("dmmodelid", modelId);
        plugin.getView().showForm(formShowParameter);
    }
    
    public static void showDelVarConfirmView(AbstractFormPlugin plugin,String focusId) {
    	if (focusId == null) {
    		plugin.getView()
    		.showTipNotification(ResManager.loadKDString("先选中节点再删除。",
    				"VariableListPlugin_12", "fi-bcm-formplugin", new Object[0]));
    		return;
    	}
    	if ("0".equals(focusId)) {
    		plugin.getView().showTipNotification(ResManager.loadKDString("根节点无法删除。",
    				"VariableListPlugin_13", "fi-bcm-formplugin", new Object[0]));
    		return;
    	}
    	// Any non-numeric id other than "0" throws NumberFormatException here.
    	Long id = Long.parseLong(focusId);
    	DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "fidm_disc_variable");

    	// The record may have been deleted since the list was loaded, so it is reloaded before the
    	// user is prompted.
    	if (dynamicObject == null) {
    		plugin.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", 
    				"VariableListPlugin_6", "fi-bcm-formplugin", new Object[0]));
    		return;
    	}
    	
    	//校验是否被数据集引用
    	Pair<Boolean, String> isVariableUsed = isVariableUsed(id, dynamicObject.getString("name"));
    	if (isVariableUsed.p1) {
    		plugin.getView().showTipNotification(isVariableUsed.p2);
    		return;
    	}
    	
    	// The message shows the number and name. For example, number "V01" and name "Rate" fill
    	// %1$s and %2$s.
    	plugin.getView().showConfirm(
    			String.format(ResManager.loadKDString("您正在删除编码为“%1$s”，" + 
    					"名称为“%2$s”的章节变量，是否继续？",
    					"VariableListPlugin_14", "fi-bcm-formplugin", new Object[0]),
    					dynamicObject.getString("number"), dynamicObject.getString("name"))
    			, MessageBoxOptions.YesNo,
    			new ConfirmCallBackListener(callbackid_del_confirm, plugin));
    }
    
    public static DynamicObject[] queryChapterVariables(Long chapterId) {
    	// Returns null rather than an empty array for a missing or 0 chapter id, so callers must
    	// null-check.
    	if(chapterId == null || chapterId == 0) {
    		return null;
    	}
    	QFilter filter = new QFilter(VAR_CHAPTERID, QCP.equals, chapterId);
    	filter.and("scope", QCP.equals, "2");
    	// Only the listed fields are loaded, which is enough to display the variables or pick
    	// which ones to copy.
    	DynamicObject[] dyns = BusinessDataServiceHelper.load("fidm_disc_variable", "id,number,name,valuetype,defaultvalue", filter.toArray());
    	return dyns;
    }
    
    public static void copyChapterVariables(Long toChapterId,Long[] variableIds) {
    	// Does nothing when the target chapter is missing or 0, or when no ids are given.
    	if(toChapterId == null || toChapterId == 0 || variableIds == null || variableIds.length == 0) {
    		return;
    	}
    	DynamicObjectType objectType = EntityMetadataCache.getDataEntityType("fidm_disc_variable");
    	DynamicObject[] dyns = BusinessDataServiceHelper.load(variableIds, objectType);
    	DynamicObject[] copyDyns =  new DynamicObject[dyns.length];
    	for(int i = 0; i < dyns.length; i++) {
    		// Each loaded variable is cloned, so the saved records are the copies and not the
    		// source objects.
    		copyDyns[i] = (DynamicObject) OrmUtils.clone(dyns[i], false, true);
    	}
    	for(DynamicObject copyDyn:copyDyns) {
    		copyDyn.set(VAR_CHAPTERID, toChapterId);
    		// The platform returns the user id as a string, so it is parsed into the Long the
    		// creator field stores.
    		copyDyn.set("creator", Long.parseLong(RequestContext.get().getUserId()));
    		copyDyn.set("createdate", TimeServiceHelper.now());
    		// Modifier and modify date are cleared, so each copy carries only the current user's
    		// creation data.
    		copyDyn.set("modifier", 0L);
    		copyDyn.set("modifydate", null);
    	}
    	// All copies are saved in one call.
    	SaveServiceHelper.save(copyDyns);
    }
    
    /**
     * 检查变量是否被使用
     *
     * @param id 变量ID
     * @return p1-变量是否被使用,p2-不可删除的提示文本
     */
    public static Pair<Boolean, String> isVariableUsed(Long id, String name) {

		//数据集检查
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("fidm_dataset_variable",
				"dataset.id,dataset.number,dataset.name",
				new QFilter[]{new QFilter("variable.id", QCP.equals, id)});
		// queryOne returns a single matching row. The variable counts as used only when that row
		// has a dataset id above 0.
		if (dynamicObject != null && dynamicObject.getLong("dataset.id") > 0L) {
			return Pair.onePair(true,
					String.format(ResManager.loadKDString("变量%1$s已被数据集【%2$s(%3$s)】使用，不可删除。",
							"VariableEditPlugin_11", "fi-bcm-formplugin", new Object[0]), name,
							dynamicObject.getString("dataset.name"), dynamicObject.getString("dataset.number")));
		}

		// When no dataset uses the variable, the result is false with an empty message.
		return Pair.onePair(false, "");
	}
}
