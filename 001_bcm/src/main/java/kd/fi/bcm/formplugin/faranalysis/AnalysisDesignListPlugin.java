/*
 * Manages a list of analysis templates (the fidm_template entity) shown beside a catalog tree for
 * the chosen model. When the form opens or the model changes, the code makes sure a root catalog
 * record exists, rebuilds the tree and refilters the list. The list filter combines the model, the
 * focused catalog node (with its descendants when the tree checkbox is ticked) and the user's
 * permission groups. Toolbar items and row clicks read and write shared page-cache keys such as
 * dmmodelid, focusnodeid, nodeperm and template. Destructive or renaming actions first ask for
 * confirmation, which is handled in confirmCallBack, and child forms report back through
 * closedCallBack, keyed by the id of the form that was opened.
 */
package kd.fi.bcm.formplugin.faranalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DiscTemplateCatalogTypeEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.disclosure.template.AbstractDiscTemplateTreePlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisHelper;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisHelper;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 分析模板列表插件类
 */
public class AnalysisDesignListPlugin extends AbstractDiscTemplateTreePlugin{
	/**
	 * Key of the list control that every list operation here looks up; FOCUS_NODE_ID is the
	 * page-cache key holding the id of the tree node currently in focus.
	 */
	private static final String BILL_LIST_AP = "billlistap";
	private static final String FOCUS_NODE_ID = "focusnodeid";
	private static final String TREE_CHECK_BOX="treecheckbox";
	private static final String TEMPLATE_CATALOG = "templatecatalog";
	private static final String CTL_MODEL="modelbd";
	
	/**
	 * Binds the list to the business entity number supplied by the base class, and sends hyperlink
	 * clicks on rows to hyperLinkClick, which opens the template editor tab.
	 */
	@Override
	public void initialize() {
		super.initialize();
		BillList billList = getControl(BILL_LIST_AP);
		billList.setBillFormId(getBizEntityNumber());
		billList.addHyperClickListener(this::hyperLinkClick);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BillList billList = getView().getControl(BILL_LIST_AP);
		billList.addListRowClickListener(this);
	}

	/**
	 * The root catalog is checked and created before the base-class handling runs, so the record
	 * already exists in storage by the time that handling runs.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Long dmModelId = getDMModelId();
		addCatalogRoot(dmModelId);
		super.afterCreateNewData(e);
		getModel().setValue(CTL_MODEL, dmModelId);
		// Stored as a string; bar_add and buildOpenFormPageParams parse it back with Long.valueOf,
		// so this must be set before those actions run.
		getPageCache().put("dmmodelid", dmModelId.toString());
		refrushBillList();
	}

	/**
	 * Handles two fields: the tree checkbox only refilters the list, while a model change rebuilds
	 * the catalog tree and the list for the new model.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Every property change stops here when the base-class validator fails.
		if(!validator())
			return;
		
		String key = e.getProperty().getName();
		if(key.equals(TREE_CHECK_BOX)) {
			refrushBillList();//刷新列表数据，树上勾选和不选的方式不一样
		}else if(key.equals(CTL_MODEL)){
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
			// 该字段的值没有发生变化时：
			if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
				return;
			}
			IPageCache pageCache = getPageCache();
			String modelID = getDMModelId().toString();
			// The model id is written under two cache keys because other code reads each of them.
			pageCache.put("KEY_MODEL_ID", modelID);
			pageCache.put("dmmodelid", modelID);
			// The new model may not have a root catalog yet; it is created first so that the
			// rebuilt tree has a node to show.
			addCatalogRoot(getDMModelId());
			TreeView tree = getControl(TEMPLATE_CATALOG);
			tree.deleteAllNodes();
			
			initTree();
			refrushBillList();
		}
		
	}
	/**
	 * Looks for a catalog whose number is "root" for this model and catalog type, and creates one
	 * only when none exists, so calling it repeatedly for the same model adds no duplicates.
	 */
	private void addCatalogRoot(Long dmModelId) {
		QFilter mqFilter = new QFilter("model", "=", dmModelId);
		QFilter nqFilter = new QFilter("number","=","root");
		boolean exists = QueryServiceHelper.exists("fidm_tmplcatalog", new QFilter[]{mqFilter,nqFilter,getCatalogtypeQFilter()});
		if (!exists) {
			createRootNode(dmModelId);
		}
	}
	/**
	 * Builds the root catalog record: the catalog type and display name come from the enum entry
	 * for the business app id, it starts as a leaf, and it is saved with status "C" and enable "1"
	 * before the tree is refreshed to show it.
	 */
	private void createRootNode(Long dmModelId) {
		DiscTemplateCatalogTypeEnum catalogTypeEnum = DiscTemplateCatalogTypeEnum.getCatalogByAppId(getBizAppId());
		DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("fidm_tmplcatalog");
		catalog.set("model",dmModelId);
		catalog.set("number", "root");
		catalog.set("longnumber", "root");
		catalog.set("name", catalogTypeEnum.getLanguageName());
		catalog.set("isleaf",true); 
		catalog.set("catalogtype", catalogTypeEnum.getType());
		catalog.set("status", "C");
		catalog.set("enable","1");
		SaveServiceHelper.save(catalog.getDynamicObjectType(), new Object[] {catalog});
		refrushTree();
	}
	/**
	 * Dispatches toolbar items; when the base-class validator fails, no item runs.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if(!validator())
			return;
		
		String key = evt.getItemKey();
		switch (key) {
		case "bar_add":
            // A template can only be added under a catalog, so a focused tree node is required.
            String catelogId = getPageCache().get(FOCUS_NODE_ID);
            if (catelogId == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择分类后再操作。",
            			"AnalysisDesignListPlugin_0","fi-bcm-formplugin",new Object[0]));
                return;
            }
            Map<String,Object> params=new HashMap<String,Object>();
            params.put("modelId",Long.valueOf(getPageCache().get("dmmodelid")));
			params.put("templateCatalogId",Long.valueOf(getPageCache().get(FOCUS_NODE_ID)));
            String title = ResManager.loadKDString("新增看板","AnalysisDesignListPlugin_1","fi-bcm-formplugin",new Object[0]);
            // openFormPage uses the form id as the close-callback id, so the result returns to
            // closedCallBack as "fidm_template", which opens the editor for the id that comes
            // back.
            openFormPage("fidm_template",title,params);
			break;
		case "bar_delete":
			deleteTemplate();
			break;
		case "bar_copy":
			copyTempalte();
			break;
		case "bar_enable":
			setStatus(true);
			break;
		case "bar_disable":
			// Only the first selected row is examined. A null result skips both the
			// already-disabled check and the confirmation; a Yes answer comes back as
			// "disableTempalte_comfirm" and calls setStatus(false).
			DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2","fi-bcm-formplugin",new Object[0]));
			if(tempObjs!=null&&!tempObjs[0].getBoolean("status")) {
				getView().showTipNotification(ResManager.loadKDString("该分析设计已经是禁用状态。", "AnalysisDesignListPlugin_3","fi-bcm-formplugin",new Object[0]));
				return;
			}
			if(tempObjs!=null)
				getView().showConfirm(String.format(ResManager.loadKDString("您正在禁用名称为“%s”的分析设计，禁用后分析设计将不能发布，是否继续？", "AnalysisDesignListPlugin_4","fi-bcm-formplugin",new Object[0]),tempObjs[0].getString("name")), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("disableTempalte_comfirm",this));
			break;
		case "bar_preview":
			Object[] selectedIds = getSelectedIds();
			if(selectedIds!=null) {
				// Previews the first selected template together with the source model id and this
				// page's id.
				AnalysisServiceHelper.previewSelect(this ,getDMModelId(),getSourceModel().getLong("id"),getView().getPageId(),LongUtil.toLong(selectedIds[0]));
			}
			break;
		case "bar_refresh":
			// Rebuilds the tree first, then recomputes the read-only state of the focused node,
			// and only then reloads the list.
			refrushTree();
			refreshPermCache();
			refrushBillList();
			break;
		case "my_analysis":
			DynamicObject[] tempSelectObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2","fi-bcm-formplugin",new Object[0]));
			if(tempSelectObjs==null || tempSelectObjs.length<=0){
				break;
			}
			// A disabled template cannot be published as a personal analysis, so the helper is not
			// opened.
			if(!tempSelectObjs[0].getBoolean("status")){
				getView().showTipNotification(ResManager.loadKDString("当前分析看板已禁用，请先启用后再发布。","AnalysisDesignListPlugin_18","fi-bcm-formplugin",new Object[0]));
				break;
			}
			MyAnalysisHelper.openAdd(this,getDMModelId(),tempSelectObjs[0].getLong("id"));
			break;
		case "subject_analysis":
			DynamicObject[] tempThemSelectObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2","fi-bcm-formplugin",new Object[0]));
			if(tempThemSelectObjs==null||tempThemSelectObjs.length<=0){
				break;
			}
			// The same rule applies to publishing as a theme analysis.
			if(!tempThemSelectObjs[0].getBoolean("status")){
				getView().showTipNotification(ResManager.loadKDString("所选数据已经是禁用状态。","AnalysisDesignListPlugin_5","fi-bcm-formplugin",new Object[0]));
				break;
			}
			ThemeAnalysisHelper.openAdd(this,getDMModelId(),tempThemSelectObjs[0].getLong("id"));
			break;
		case "bar_baseinfo":
			modifyBaseInfo();
			break;
		}
	}

	/**
	 * 基础数据维护
	 */
	private void modifyBaseInfo() {
		// Acts on the first selected row only; getSelectedIds has already shown a tip when nothing
		// is selected.
		Object[] selectedIds = getSelectedIds();
		if(selectedIds!=null && selectedIds.length>0) {
			Object templateID = selectedIds[0];
			openAnalysisBaseInfo(templateID);
		}
	}
	
	/**
	 * 刷新页面只读缓存值
	 */
	private void refreshPermCache(){
		// Clears any cached read-only list, then caches the focused node's permission: "2" means
		// read-only and "3" means editable. listRowClick reads "2" to skip toggling buttons for
		// each row.
		getPageCache().remove("readonlylist");
		String nodeId = getPageCache().get("focusnodeid");
		if(!StringUtil.isEmptyString(nodeId) && isNodeReadOnly(nodeId)){
			getPageCache().put("nodeperm","2");
			//当前分类只读，“删除”和“修改”按钮不可用
			this.setButtonEnable(Boolean.FALSE,Boolean.TRUE);
		}else{
			getPageCache().put("nodeperm","3");
			//可编辑状态，所有按钮启用
			this.setButtonEnable(Boolean.TRUE,Boolean.TRUE);
		}
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		BillList billList = getControl(BILL_LIST_AP);
		
		if(billList.getSelectedRows().size()>0 && !StringUtil.equals("2",getPageCache().get("nodeperm"))){
			Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues(); 
			
			// Stays 0 when the list returns no primary keys.
			Long selectNodeId = 0L;
			if (selectNodeIds != null)
				selectNodeId = LongUtil.toLong(selectNodeIds[0]);
			
			DynamicObject template = BusinessDataServiceHelper.loadSingle(selectNodeId,"fidm_template");
			String cataLogId = template.getString("templatecatalog.id");
			
			boolean isCatalogOnlyRead = isNodeReadOnly(cataLogId);
			if(isCatalogOnlyRead){
				//如果所属分类只读，对选中行不可写，禁用修改按钮
				setButtonEnable(Boolean.FALSE,Boolean.TRUE);
				getPageCache().put("template", "true");
			}else{
				// 根据模板设置权限,参数：实体标识，实体Id，模型ID，用户ID，权限域标识，应用id
				String perm = PermClassEntityHelper.getSingleDiscPermission("fidm_template",selectNodeId,getDMModelId(),getUserId(),"fidmmodel",getBizAppId());
				// The permission string is parsed as an integer, so a non-numeric value throws
				// NumberFormatException.
				if(PermEnum.READONLY.getValue() == Integer.parseInt(perm)){
					setButtonEnable(Boolean.FALSE,Boolean.FALSE);
					getPageCache().put("template", "true");
				}else{
					//可编辑，将可操作按钮均开放
					setButtonEnable(Boolean.TRUE,Boolean.FALSE);
					getPageCache().put("template", "false");
				}
			}
			
		}else if(billList.getSelectedRows().size()==0 && !StringUtil.equals("2",getPageCache().get("nodeperm"))){
			setButtonEnable(Boolean.TRUE,Boolean.FALSE);
		}
	}
	
	/**
	 * Builds the copy's code and name by appending "copy" (code "A01" becomes "A01copy"). It
	 * copies directly only when the code fits in 50 characters, the name fits in 100, and no
	 * template in the same model already uses the new code. Otherwise it asks whether to rename; a
	 * Yes opens fidm_tmpl_edit4copy through confirmCallBack.
	 */
	private void copyTempalte() {
		DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2","fi-bcm-formplugin",new Object[0]));
		if(tempObjs!=null) {
			String newNumber = tempObjs[0].getString("number").concat("copy");
			String newName = tempObjs[0].getString("name").concat("copy");
			
			QFilter qf = new QFilter("model","=",tempObjs[0].getLong("model.id"));
			qf.and("number","=",newNumber);
			if(newNumber.length()>50 || newName.length()>100) {
				getView().showConfirm(ResManager.loadKDString("编码或名称超过长度限制，是否重新命名？", "AnalysisDesignListPlugin_6","fi-bcm-formplugin",new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("copyTempalte_comfirm",this));
			}else if(QueryServiceHelper.exists("fidm_template",qf.toArray())){
				getView().showConfirm(ResManager.loadKDString("编码已存在，是否重新命名？", "AnalysisDesignListPlugin_7","fi-bcm-formplugin",new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("copyTempalte_comfirm",this));
			}else {
				AnalysisCommonOperateHelper.copyTempalte(tempObjs[0],newNumber,newName);
				getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "AnalysisDesignListPlugin_8","fi-bcm-formplugin",new Object[0]));
				refrushBillList();
			}
		}
	}
	/**
	 * Parameters for the rename-on-copy form: the model, the first selected template and type
	 * "generate". It returns null when nothing is selected, and the caller then opens nothing.
	 */
	private Map<String, Object> buildOpenFormPageParams() {
		Object[] selectedIds = getSelectedIds();
		if(selectedIds!=null) {
			Map<String,Object> params=new HashMap<String,Object>();
			params.put("modelId",Long.valueOf(getPageCache().get("dmmodelid")));
			params.put("templateId",selectedIds[0]);
			params.put("type","generate");
			return params;
		}
		return null;
	}
	/**
	 * Checks in order before asking for confirmation: the template must be disabled, must not be
	 * open in an editor tab, and must not be locked by another user. The real deletion happens in
	 * doDeleteTemplate after a Yes answer.
	 */
	private void deleteTemplate() {
		Object[] selectedIds = getSelectedIds();
		if(selectedIds!=null) {
			BillList billList = getControl(BILL_LIST_AP);
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedIds[0], billList.getEntityType());
			Boolean status = dynamicObject.getBoolean("status");
			if(status) {
				getView().showTipNotification(ResManager.loadKDString("当前看板已启用，请先禁用后再删除", "AnalysisDesignListPlugin_20","fi-bcm-formplugin",new Object[0]));
				return;
			}
			IFormView mainPageView = getView().getMainView();
			if(Objects.nonNull(mainPageView)) {
				// Composed the same way as in showAnyliscTemplateEdit, so this finds an editor tab
				// opened from this list for the same template.
				String pageId = getView().getPageId() + selectedIds[0] + "far_analysisdesign";
				IFormView openTemplateView = mainPageView.getView(pageId);
				if (Objects.nonNull(openTemplateView)) {
					String templateNum = dynamicObject.getString("number");
					getView()
							.showTipNotification(String.format(ResManager.loadKDString("当前看板已在其他页签中打开，请先关闭分析看板【%s】页签。","AnalysisDesignListPlugin_21","fi-bcm-formplugin",new Object[0]),templateNum));
					return;
				}
			}
			// A non-null lock record means someone holds the edit lock for this template; the tip
			// names the template code and the locking user.
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(String.valueOf(selectedIds[0]),"far_analysisdesign", "ANALYSIS_DESIGN");
			if(Objects.nonNull(lockInfo)){
				String lockedUserId = lockInfo.get("userid");
				@SuppressWarnings("deprecation")
				Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(lockedUserId));
				String currentUserName = (String)userInfo.get("name");
				String templateNum = dynamicObject.getString("number");
				getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：%2$s正在PC端编辑该记录，请稍后再试或联系系统管理员。","AnalysisDesignListPlugin_22","fi-bcm-formplugin",new Object[0]),
						templateNum,currentUserName));
				return;
			}
			
			getView().showConfirm(ResManager.loadKDString("请确认是否删除？", "AnalysisDesignListPlugin_9","fi-bcm-formplugin",new Object[0]), MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener("deleteTemplate_comfirm",this));
		}
	}
	
	/**
	 * Writes status as "1" or "0" on the first selected row, saves it and reloads the list.
	 * Enabling an already-enabled template is refused here; the matching check for disabling is
	 * done in the bar_disable branch.
	 */
	private void setStatus(boolean status) {
		DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2","fi-bcm-formplugin",new Object[0]));
		if(tempObjs!=null) {
			if(status && tempObjs[0].getBoolean("status")) {
				getView().showTipNotification(ResManager.loadKDString("该分析设计已经是启用状态。", "AnalysisDesignListPlugin_10","fi-bcm-formplugin",new Object[0]));
			}else {
				tempObjs[0].set("status", status?"1":"0");
				SaveServiceHelper.save(tempObjs);
				if(status)
					getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "AnalysisDesignListPlugin_11","fi-bcm-formplugin",new Object[0]));
				else
					getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "AnalysisDesignListPlugin_12","fi-bcm-formplugin",new Object[0]));
				refrushBillList();
			}
		}
	}

	/**
	 * Deletes the first selected template and what depends on it: the template, its permission
	 * entries for this model, its reports, the module-repository records referenced by its
	 * chapters, the chapters' variables and datasets, and finally the chapters.
	 */
	private void  doDeleteTemplate() {
        Object[] selectedIds = getSelectedIds();
        if(selectedIds==null)
        	return;
        //删除看板模板
		QFilter filter = new QFilter("id","in",selectedIds[0]);
		DeleteServiceHelper.delete("fidm_template", filter.toArray());
        //删除模板权限
		QFilter permFilter = new QFilter("entityid","in",selectedIds[0]);
		permFilter.and("fidmmodel", "=", getDMModelId());
        DeleteServiceHelper.delete("bcm_permclass_entity", permFilter.toArray());
        //删除看板下对应的报表
        QFilter qf = new QFilter("template","=",selectedIds[0]);
        DeleteServiceHelper.delete("fidm_report", qf.toArray());
        //查询看板所有章节
        QFilter chapterfilter = new QFilter("template","=",selectedIds[0]);
        // Chapter ids are collected before any chapter is deleted, because the variable and
        // dataset filters below need them.
        DynamicObjectCollection chapters=QueryServiceHelper.query("fidm_chapter", "id", chapterfilter.toArray());
        List<Long> chapterIds=new ArrayList<>(2);
        chapters.stream().forEach(m->{
        	chapterIds.add(m.getLong("id"));
        }); 
        //删除看板章节下的模块库数据
        for ( Long chapterId : chapterIds) {
        	DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId,"fidm_chapter");
        	//删除看板下模块库
        	DynamicObjectCollection chapterModules=chapter.getDynamicObjectCollection("entryentity");
        	// Module references equal to 0 mean an empty reference and are dropped; distinct
        	// ensures each repository id is deleted once even when several entries share it.
        	List<Long> moduleIds = chapterModules.stream()
        										 .map(e -> e.getLong("module.id"))
        										 .filter(e -> !e.equals(0L))
        										 .distinct()
        										 .collect(Collectors.toList());
        	
        	if(moduleIds.size()>0) {
        		QFilter qfModleRepositoryFilter = new QFilter("id","in",moduleIds);
                DeleteServiceHelper.delete("fidm_modulerepository", qfModleRepositoryFilter.toArray());
        	}
		}
        //删除章节下的变量、数据集及看板下所有章节
        QFilter variablefilter = new QFilter("chapterid","in",chapterIds);
        QFilter datasetfilter = new QFilter("chapterid","in",chapterIds);
        DeleteServiceHelper.delete("fidm_disc_variable", variablefilter.toArray());
        DeleteServiceHelper.delete("fidm_dataset", datasetfilter.toArray());
        // Chapters go last so that they are still queryable while their modules, variables and
        // datasets are removed.
        DeleteServiceHelper.delete("fidm_chapter", chapterfilter.toArray());
		getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AnalysisDesignListPlugin_13","fi-bcm-formplugin",new Object[0]));
		refrushBillList();
	}

	/**
	 * Returns the primary keys of the selected rows, or shows a tip and returns null when none are
	 * selected; every caller checks for null before using the result.
	 */
	private Object[] getSelectedIds() {
		BillList billList = getControl(BILL_LIST_AP);
		if(billList.getSelectedRows().size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2","fi-bcm-formplugin",new Object[0]));
			return null;
		}
		return billList.getSelectedRows().getPrimaryKeyValues();
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		if(actionId.equals("fidm_template")) {
			if(returnData!=null)
				showAnyliscTemplateEdit((Long)returnData);
			refrushBillList();
		}else if(actionId.equals("fidm_tmpl_edit4copy")&&returnData!=null) {
			getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "AnalysisDesignListPlugin_8","fi-bcm-formplugin",new Object[0]));
			refrushBillList();
		}else if(Objects.equals("far_myanalysis", actionId)){
			if(Objects.nonNull(returnData)){
				getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "AnalysisDesignListPlugin_14","fi-bcm-formplugin",new Object[0]));
			}
		}else if(Objects.equals("far_themeanalysisboard", actionId)){
			if(Objects.nonNull(returnData)){
				getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "AnalysisDesignListPlugin_14","fi-bcm-formplugin",new Object[0]));
			}
		}else if(actionId.equals("fidm_tmpl_modifyBaseInfo") && returnData!=null) {
			refrushBillList();
		}else if(Objects.equals("far_analysis_preview",actionId) || Objects.equals("far_preview_config",actionId)){
			if(Objects.nonNull(returnData)){
				Object[] selectedIds = getSelectedIds();
				if(selectedIds == null || selectedIds.length == 0){
					return;
				}
				// The preview result comes back as serialized bytes in string form, decoding to a
				// map. A preview window is shown only when the map has a "previewresult" entry and
				// a row is still selected.
				Map<String,String> returnInfo = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(String.valueOf(returnData));
				String previewResult = returnInfo.get("previewresult");
				if(Objects.nonNull(previewResult)){
					AnalysisServiceHelper.previewWindow(AnalysisDesignListPlugin.this,getDMModelId(),previewResult,LongUtil.toLong(selectedIds[0]));
				}
			}
		}else if("openAnalysisBaseInfo".equals(actionId)){
			refrushBillList();
			if(Objects.nonNull(returnData)){
				getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalysisTemplateInfoPlugin_0","fi-bcm-formplugin",new Object[0]));
			}
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		
		String callBackId = mbce.getCallBackId();
        if ("deleteTemplate_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
        	doDeleteTemplate();
        }else if ("copyTempalte_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
        	Map<String, Object> preview =  buildOpenFormPageParams();
        	if(preview!=null) { 
        		openFormPage("fidm_tmpl_edit4copy",ResManager.loadKDString("编码名称维护", "AnalysisDesignListPlugin_15","fi-bcm-formplugin",new Object[0]),preview);
        	}
        }else if ("disableTempalte_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
        	setStatus(false);
        }else if("settingmodel".equals(callBackId)){
        	ListShowParameter lShowParameter = new ListShowParameter();
            lShowParameter.setBillFormId("fidm_model");
            Map<String, Object> parameter = new HashMap<>();
            lShowParameter.setCustomParams(parameter);
            lShowParameter.setCustomParam("billFormId", "fidm_model");
            lShowParameter.setCustomParam("ServiceAppId", getView().getFormShowParameter().getServiceAppId());
            lShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(lShowParameter);
            getView().invokeOperation("close");
        }
	}
	@Override
	protected void refrushBillList() {
		BillList billList = getControl(BILL_LIST_AP);
		QFilter filter = new QFilter("model","=",getDMModelId());
    	getCatalogqFilter(filter);
    	addPermClassFilter(filter);
    	billList.clearSelection();
		billList.setFilterParameter(new FilterParameter(filter,"sequence asc,number asc"));
		billList.refresh();
	}
	
	/**
	 * 权限组控制，如果该张模板没有权限组，不显示
	 */
	private void addPermClassFilter(QFilter qFilter) {
		// Ids listed under key "1" of the permission map are excluded from the list.
		List<Long> noPermIds = new ArrayList<>();
		noPermIds.addAll(PermClassEntityHelper.getDiscPermissionMap("fidm_template", getDMModelId(), Long.valueOf(getUserId()), getBizAppId()).get("1"));
		qFilter.and(new QFilter("id", "not in", noPermIds));
	}
	
	private void getCatalogqFilter(QFilter filter) {
		// Adds the catalog condition to the filter. When no node has focus, the condition "1 != 1"
		// matches nothing, so the list is empty. With the checkbox ticked, the descendants found
		// in the cached "treelist" are ORed in; for example, focused node 10 with children 11 and
		// 12 gives templatecatalog = 10 or templatecatalog in (11, 12).
		String nodeId = getPageCache().get(FOCUS_NODE_ID);
		if(nodeId!=null) {
			QFilter qFilter1 = new QFilter(TEMPLATE_CATALOG,"=",LongUtil.toLong(nodeId));
			boolean isallchild = Boolean.parseBoolean(getModel().getValue(TREE_CHECK_BOX).toString());
			if(isallchild) {
				List<Map<String,String>> treeList= (List<Map<String,String>>)SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
				List<String> list = new ArrayList<>(16);
				queryAllChildNodeList(nodeId, treeList, list);
				if(list.size()>0)
					qFilter1.or(TEMPLATE_CATALOG,"in",LongUtil.toLongList(list));
			}
			filter.and(qFilter1);
		}else {
			filter.and(new QFilter("1","!=",1));
		}
	}
	
	/**
	 * Opens the editor for the clicked row's primary key; the event is cast to the list-specific
	 * hyperlink event to reach that row.
	 */
	public void hyperLinkClick(HyperLinkClickEvent arg) {
		ListSelectedRow currentRow = ((BillListHyperLinkClickEvent)arg).getCurrentRow();
		showAnyliscTemplateEdit((Long)currentRow.getPrimaryKeyValue());
	}
	/**
	 * The page id is this list's page id plus the template id plus "far_analysisdesign", so each
	 * template gets at most one editor tab per list page. An existing tab is activated; otherwise
	 * a new tab is opened through the parent view, and nothing opens when there is no parent view.
	 */
	private void showAnyliscTemplateEdit(Long templateId) {
		IFormView mainPageView = getView().getMainView();
		IFormView parentView = getView().getParentView();
		String pageId = getView().getPageId() + templateId + "far_analysisdesign";
		if(mainPageView != null && mainPageView.getView(pageId) != null){
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			getView().sendFormAction(childFormView);
		}else {
			Map<String,Object> customParams=new HashMap<String,Object>(8);
			DynamicObject templateDy = BusinessDataServiceHelper.loadSingleFromCache(templateId,"fidm_template","id, name, number");
			
			customParams.put("templateID", templateDy.get("id"));
			customParams.put("number", templateDy.getString("number"));
			customParams.put("fileName",templateDy.getString("name"));
			customParams.put("appId", this.getBizAppId());
			customParams.put("chapterId", AnalysisServiceHelper.getDefaultChapterId(this.getDMModelId(),templateId).toString());
			customParams.put("dmmodelid", this.getDMModelId());
			// Passes on the read-only flag cached by the last row click.
			customParams.put("template", getPageCache().get("template"));

			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("far_analysisdesign");
			formShowParameter.setCustomParams(customParams);
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setCaption(templateDy.getString("name"));
			formShowParameter.setPageId(pageId);
			if(parentView!=null){
				parentView.showForm(formShowParameter);
				getView().sendFormAction(parentView);
			}
		}
	}
	
	@Override
	public void checkPerm(String opkey) {
		if((opkey.equals("btn_addnew") || opkey.equals("btn_modify") || opkey.equals("btn_delete") || opkey.equals("btn_up") || opkey.equals("btn_down")) && getPageCache().get("categoryReadOnly") != null){
			getView().showTipNotification(ResManager.loadKDString("当前分类您仅有“只读”权限，不能进行此操作。", "AnalysisDesignListPlugin_16","fi-bcm-formplugin",new Object[0]));			
		}
		super.checkPerm(opkey);
	}
	
	/**
	 * 打开分析看板基础信息表单
	 */
	private  void openAnalysisBaseInfo(Object templateID) {
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("far_analysis_baseinfo");
		param.setCaption(ResManager.loadKDString("基本信息", "AnalysisDesignListPlugin_17","fi-bcm-formplugin",new Object[0]));
		param.setCustomParam("analysis_id", templateID);
		if(Objects.nonNull(getModel().getValue("modelbd"))){
			Long modelId = LongUtil.toLong(((DynamicObject)getModel().getValue("modelbd")).getLong("id"));
			param.setCustomParam("model", modelId);
		}
		param.setCustomParam("template", getPageCache().get("template"));
		param.setCloseCallBack(new CloseCallBack(this,"openAnalysisBaseInfo"));
		param.setAppId((String)getFormCustomParam("appId"));
		getView().showForm(param);
	}
	
	/**
	 * Opens a modal child form whose close-callback id is the form id itself. It adds a
	 * "classname" entry to the caller's map, so the map passed in must be mutable.
	 */
	private void openFormPage(String formId,String caption,Map<String,Object> params) {
		FormShowParameter formShowParameter=new FormShowParameter();
		formShowParameter.setFormId(formId);
		params.put("classname",AnalysisDesignListPlugin.class.getName());
		formShowParameter.setCustomParams(params);
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(caption);
		CloseCallBack closeCallBack = new CloseCallBack(this,formId);
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	@Override
	public String getModelSign() {
		return "modelbd";
	}
}
