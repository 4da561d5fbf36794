/*
 * Edit form for a module repository entry stored as fidm_modulerepository. At registration the
 * catalog field gets a listener that filters its F7 list, and the permission class field is
 * filtered to the current model. A new entry is prefilled from the moduleInfo custom param after a
 * catalog root for the model has been ensured. A loaded entry gets its permission class, and its
 * base fields are unlocked only when the module's source matches the current app. Saving checks
 * permissions first; a successful save stores the permission class, returns the entry id to the
 * parent and closes the form.
 */
package kd.fi.bcm.formplugin.disclosure.module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.Enums.AppCatalogTypeEnum;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ModuleRepositityPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener, IBillPlugin {
    private static final String CATALOG = "catalog";
	private static final String PERMCLASS = "permclass";
	private static final String FIDMMODEL = "fidmmodel";
	private static final String BTN_SAVE = "btn_save";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // The catalog F7 list is narrowed in beforeF7Select, which only runs because this listener
        // is registered.
        BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(CATALOG);
        datasetBasedata.addBeforeF7SelectListener(this);
        BasedataEdit permclassdatasetBasedata = (BasedataEdit)this.getControl(PERMCLASS);
		PermClassEntityHelper.setPermClassFilter(permclassdatasetBasedata,getDMModelId(),FIDMMODEL,getView().getFormShowParameter().getAppId());
    }

    @Override
    public void afterCreateNewData(EventObject e){
    	// The root is created or fetched before the base class fills the new data, and it is used
    	// only to default the catalog when moduleInfo is given.
    	DynamicObject root = ModuleServiceHelper.addCatalogRoot(getDMModelId(), "1");// 创建root
        super.afterCreateNewData(e);
        Map<String, Object> moduleDyn = (Map<String, Object>) getFormCustomParam("moduleInfo");
        // When moduleInfo is missing or is an empty map, none of these fields are prefilled and
        // the catalog stays unset.
        if(!Objects.isNull(moduleDyn)&&!moduleDyn.isEmpty()) {
        	// 根据新增的module信息设置组件信息
        	setValue("model", moduleDyn.get("model"));
        	setValue("number", moduleDyn.get("number"));
        	setValue("name", moduleDyn.get("name"));
        	setValue("type", moduleDyn.get("type"));
        	setValue("template", moduleDyn.get("template"));
        	setValue("scope", moduleDyn.get("scope"));
        	setValue("status", moduleDyn.get("status"));
        	setValue("applytype", moduleDyn.get("applytype"));
        	setValue("comefrom", moduleDyn.get("comefrom"));
        	setValue("properties",moduleDyn.get("properties"));
        	setValue("datasetid",moduleDyn.get("datasetid"));
        	if(root != null) {
        		//默认填充目录树“根”节点
        		setValue(CATALOG, root.getLong("id"));
        	}

        }


    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt){
        String key=evt.getProperty().getName();
        // Only the catalog field gets a filter; F7 selection on other fields keeps its defaults.
        switch (key){
            case CATALOG:
                setCatalogQfilter(evt);
                break;
            default:
                break;
        }
    }
    @Override
    public void afterLoadData(EventObject e) {
    	Long dynId = this.getModel().getDataEntity().getLong("id");
    	loadPermClass(dynId);//  每个组件都维护了权限组
    	lockBaseInfo();
    	// A non-empty result from checkModulePerm only triggers a warning on load; the save itself
    	// is blocked in beforeDoOperation.
    	if(!StringUtil.isEmptyString(checkModulePerm())) {
    		this.getView().showTipNotification(ResManager.loadKDString("您没有该组件的读写权限,无法保存。", "ModuleRepositityPlugin_0", "fi-bcm-formplugin"));
    	}
    }
    private void loadPermClass(Long dynId) {
    	 final DynamicObject permClassEntity = PermClassEntityHelper.getDiscPermissionClassEntity("fidm_modulerepository", dynId,getDMModelId(), FIDMMODEL,getBizAppId());
 		if (permClassEntity != null) {
 			final Long permClassId = permClassEntity.getLong("permclass.id");
 			this.getModel().setValue(PERMCLASS, permClassId);
 		}
	}
    private void lockBaseInfo() {
    	String comeFrom = this.getModel().getDataEntity().getString("comefrom");
    	String bizAPPId = getBizAppId();
    	//先锁定基本信息
    	this.getView().setEnable(false, PERMCLASS);
    	this.getView().setEnable(false, NUMBER);
    	this.getView().setEnable(false, NAME);
    	this.getView().setEnable(false, CATALOG);
    	this.getView().setEnable(false, DESCRIPTION);
    	
    	boolean isNeedShowTip = true;
    	//组件来源与当前应用一致时允许修改基本信息
    	if(("1".equals(comeFrom) || "2".equals(comeFrom)) && AppCatalogTypeEnum.FIDM_CATALOG.getAppId().equals(bizAPPId)) {
    		isNeedShowTip = false;
    	}
    	if("3".equals(comeFrom) && AppCatalogTypeEnum.FAR_CATALOG.getAppId().equals(bizAPPId)) {
    		isNeedShowTip = false;
    	}
    	if(!isNeedShowTip) {
    		this.getView().setEnable(true, PERMCLASS);
    		this.getView().setEnable(true, NUMBER);
    		this.getView().setEnable(true, NAME);
    		this.getView().setEnable(true, CATALOG);
    		this.getView().setEnable(true, DESCRIPTION);
    	}else {
    		this.getView().showTipNotification(ResManager.loadKDString("非当前应用建立组件，请在组件来源应用修改基本信息。", "ModuleRepositityPlugin_1", "fi-bcm-formplugin"));
    	}

    }
    private void setCatalogQfilter(BeforeF7SelectEvent evt){
        ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
        // The same filter object goes into the list filter and, through qFilters, into the tree
        // filter, so both views are narrowed to the current model.
        QFilter qFilter = new QFilter("model", "=", this.getDMModelId());
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(qFilter);
		qFilter.and("catalogtype", "in",Arrays.asList(ModuleServiceHelper.CATALOG_TYPE_VALUE));
		// 排除类型为2的根目录
		QFilter qFilter2 = new QFilter("catalogtype", "!=","2");
		qFilter2.or("number", "!=","root");
		qFilter.and(qFilter2);
		addModuleCataLogPermFilter(qFilter);
		fsp.getListFilterParameter().getQFilters().add(qFilter);
		fsp.getTreeFilterParameter().setQFilters(qFilters);
    }
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		if (e.getSource() instanceof Save) {
			// The save-button permission check runs before the module right check; a non-empty
			// module check result cancels the save.
			checkPerm(BTN_SAVE);
			if(!StringUtil.isEmptyString(checkModulePerm())) {//没有该组件的读写权限
				this.getView().showTipNotification(ResManager.loadKDString("您没有该组件的读写权限,无法保存。", "ModuleRepositityPlugin_0", "fi-bcm-formplugin"));
				e.setCancel(true);
			}
		}
	}
    
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		boolean isSuccess = e.getOperationResult().isSuccess();
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();
		if (e.getSource() instanceof Save && isSuccess) {
			PermClassEntityHelper.saveDiscPermClass(this.getModel(), "fidm_modulerepository", LongUtil.toLong(ids.get(0)),
					LongUtil.toLong(Long.valueOf(getModelId())), status, FIDMMODEL, getBizAppId());
			// The parent receives the entity id as a single value, not the list of success ids.
			getView().returnDataToParent(this.getModel().getDataEntity().getLong("id"));
			this.getView().close();
		}
	}
   
    private void addModuleCataLogPermFilter(QFilter catalogBuilder) {
        Set<Long> noPermsCataLog = new HashSet<>(16); 
        // The set under key 1 of the permission map supplies the catalog ids to exclude for this
        // user and model. When the set is empty no condition is added, so every catalog that
        // passes the other conditions remains.
        noPermsCataLog.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_modulecatalog",getDMModelId(),getUserId()).get("1"));
        if(noPermsCataLog.size() != 0) {
        	catalogBuilder.and(new QFilter("id", "not in",noPermsCataLog));
        }
    }
}
