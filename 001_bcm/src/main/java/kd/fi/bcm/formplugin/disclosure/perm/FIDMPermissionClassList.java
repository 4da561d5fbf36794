/*
 * Runs the list of permission classes for the chosen disclosure model; setFilter limits it to that
 * model and the form's app, or to no rows when no valid model is set. The toolbar buttons can open
 * a modal form for a new class, delete the selected classes after a confirmation, start an import,
 * or export the selected or listed classes. Every button first requires a model. Deletion finishes
 * in confirmCallBack, which refuses the whole batch if any class is distributed or referenced. A
 * save in the modal form or a delete leads to refreshBillList. A row link opens the same form in
 * edit mode after a permission check.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

/**
 * @Description 披露-权限类别列表
 */
public class FIDMPermissionClassList extends AbstractBaseDMListPlugin{
	private static final String BUTTON_ADD = "btn_add";
	private static final String BUTTON_DELETE = "btn_delete";
	private static final String BUTTON_REFRESH = "btn_refresh";
	private static final String ENTITY_NAME = "bcm_permissionclass";
	/**
	 * Page cache key and custom parameter name for the model type.
	 */
	private static final String MODELTYPE = "modeltype";
	private static final String BILLLISTAP = "billlistap";
	/**
	 * Callback id that ties the delete confirmation to confirmCallBack.
	 */
	private static final String FORCE_DELETE = "forceDelete";
	/**
	 * Return value the modal form must send back for closedCallBack to show the save notice and
	 * reload.
	 */
	private static final String SUCCESS = "success";
	private static final String BUTTON_EXPORT = "btn_export";
	private static final String BUTTON_IMPORT = "btn_import";
	private static final String Model = "model";
	/**
	 * Field of permission class records that holds the disclosure model id; used in list filters,
	 * export, reference checks and as a custom parameter.
	 */
	private static final String FIDMMODEL = "fidmmodel";
	
	
	@Override
	public void initialize() {
		super.initialize();
		
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Adds the F7 listener only when a control under the getModelSign key exists on the form.
		BasedataEdit basedataEdit = this.getControl(this.getModelSign());
		if (basedataEdit != null)
			basedataEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
        Long modelId = this.getUserSelect();
        // A null or 0 selection leaves the model field unset and skips the reload.
        if (modelId == null || modelId.longValue() == 0L) {
            return;
        }
        this.getModel().setValue(Model,modelId);
        // The id is also kept in the page cache under dmmodelid before the list is reloaded.
        this.getPageCache().put("dmmodelid", String.valueOf(modelId));        
        refreshBillList();
       
    }
	
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

        String key = evt.getItemKey();
        BillList billList =  (BillList)getView().getControl(BILLLISTAP);
        Long modelId = getDMModelId();//披露基模型

		// Checked before the switch, so refresh, import and export also show the tip and stop when
		// no model is chosen.
		if(!(modelId != null && !modelId.equals(0L))) {
			getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "fi-bcm-formplugin"));
			return;
		}
		
        switch (key) {
            
            case BUTTON_ADD: {
                // The form opens modally with btn_refresh as its close callback id, which
                // closedCallBack answers with a reload.
                BaseShowParameter bs = getBaseShowParameter(ENTITY_NAME);
                bs.setStatus(OperationStatus.ADDNEW);
                getView().showForm(bs);
                break;
            }
            
            case BUTTON_REFRESH:
                refreshBillList();
                break;
            case BUTTON_DELETE: {
            	
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                
                // An empty selection stops here with a tip; otherwise the confirmation text
                // depends on whether one row or several are selected.
                if (CollectionUtils.isEmpty(selectedRows)) {
                	getView().showTipNotification(ResManager.loadKDString("请选中操作行。", "PermissionClassFormPlugin_4", "fi-bcm-formplugin"));
                    return;
                }
                if (selectedRows.size() > 0) {
                    // The actual delete waits for the Yes answer, which confirmCallBack handles
                    // under forceDelete.
                    ConfirmCallBackListener confirm = new ConfirmCallBackListener(FORCE_DELETE, this);
                    String tip = "";
                    if (selectedRows.size() == 1) {
                        tip = ResManager.loadKDString("您确认删除该权限类吗？", "PermissionClassFormPlugin_5", "fi-bcm-formplugin");
                    } else {
                        tip = ResManager.loadKDString("您确认删除多个权限类吗？", "PermissionClassFormPlugin_6", "fi-bcm-formplugin");
                    }
                    getView().showConfirm(tip, MessageBoxOptions.YesNo, confirm);
                }
                
                break;
            }
            case BUTTON_IMPORT:
                CloseCallBack closeCallBack = new CloseCallBack(this, "importdataback");
                ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(this.getBizAppId());
                String listName = ResManager.loadKDString("权限类", "PermissionClassFormPlugin_7", "fi-bcm-formplugin");
                // Import receives getModelId() and the app type resolved from the business app id;
                // its close callback id is importdataback.
                AbsCommonImport.invokeOperation(ENTITY_NAME, "kd.fi.bcm.formplugin.disclosure.perm.FidmPermissionClassImport", closeCallBack, getModelId(), typeEnum, this.getView(),listName);
                break;
            case BUTTON_EXPORT:
            	try {
            		// The export filter is the disclosure model plus this form's app id; selected
            		// rows add an id-in condition, and with no selection every class of that model
            		// and app is exported.
            		QFBuilder filter = new QFBuilder();
            		filter.add(new QFilter(FIDMMODEL,"=",modelId));
            		filter.add(new QFilter("app","=",this.getView().getFormShowParameter().getAppId()));
            		BillList list = (BillList) getView().getControl(BILLLISTAP);
            		if (list.getSelectedRows().size() != 0) {
            			ListSelectedRowCollection rows = list.getSelectedRows();
            			List<Object> ids = new ArrayList<>();
            			for (ListSelectedRow row : rows) {
            				ids.add(row.getPrimaryKeyValue());
            			}
            			filter.add("id", "in", ids);
            		}
            		exportData(list.getBillFormId(), filter.toArray(),  ResManager.loadKDString("权限类列表导出", "PermissionClassFormPlugin_8", "fi-bcm-formplugin"));
            	} catch (Exception e) {
            		// Any exception during export becomes a tip that carries its message, instead
            		// of failing the click.
            		getView().showTipNotification(String.format(ResManager.loadKDString("导出失败：%s", "PermissionClassFormPlugin_9", "fi-bcm-formplugin"), e.getMessage()));
            	}

            default:
                break;
        }
    }
	
	private BaseShowParameter getBaseShowParameter(String entityName) {
        // The source model id (0 when there is none) goes under the getModelSign key, the
        // disclosure model id under fidmmodel and the model type under modeltype, so the opened
        // form receives both model ids.
        Long modelId = getOriModelId();
        BaseShowParameter bs = new BaseShowParameter();
        bs.setFormId(entityName);
        bs.getOpenStyle().setShowType(ShowType.Modal);
        bs.setCustomParam(this.getModelSign(), modelId);
        
        Long dmModelId = this.getDMModelId();
        bs.setCustomParam(FIDMMODEL,dmModelId);
        bs.setCustomParam(MODELTYPE, this.getModelType());
        bs.setCloseCallBack(new CloseCallBack(this, BUTTON_REFRESH));
        return bs;
    }
	
	

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		String key = e.getProperty().getName();
        // Only a change of the model field reloads the list.
        if (Model.equals(key)) {
        	refreshBillList();
        }
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		
		if (FORCE_DELETE.equals(mbce.getCallBackId())) {
			if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                Long modelId = getDMModelId();
                BillList billList =  (BillList)getView().getControl(BILLLISTAP);
                // Selected rows are read again when the user answers, and each primary key is cast
                // to Long.
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                List<Long> list = new ArrayList<>();
                for (ListSelectedRow selectedRow : selectedRows) {
                    list.add((Long) selectedRow.getPrimaryKeyValue());
                }
                // If either check finds any id distributed or referenced under this model, nothing
                // is deleted, not even the ids that are free.
                if (PermClassEntityHelper.checkDistribute(list, modelId,FIDMMODEL) ||
                        PermClassEntityHelper.checkIsItReferenced(list, modelId,FIDMMODEL)) {
                	getView().showTipNotification(ResManager.loadKDString("权限类已被引用不能删除。", "PermissionClassFormPlugin_11", "fi-bcm-formplugin"));
                    return;
                }
                try {
					// A KDException here is logged and shown to the user, and the success notice
					// below is skipped.
					DeleteServiceHelper.delete(billList.getEntityType(), list.toArray());
				} catch (KDException e) {
					log.error(e);
					getView().showErrorNotification(e.getMessage());
					return;
				}
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "PermissionClassFormPlugin_15", "fi-bcm-formplugin"));
                // The reload also clears the selection, so the deleted rows do not stay selected.
                refreshBillList();
            }
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Object data = closedCallBackEvent.getReturnData();
        // Acts only on a String result equal to success from the btn_refresh callback; other
        // callbacks are ignored here.
        if (data instanceof String) {
            String status = (String) data;
            if (BUTTON_REFRESH.equals(closedCallBackEvent.getActionId()) && SUCCESS.equals(status)) {
            	getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "PermissionClassFormPlugin_12", "fi-bcm-formplugin"));
                refreshBillList();
            }
        }
	}
	
	
	private void refreshBillList() {
        BillList billList = (BillList)getView().getControl(BILLLISTAP);
        // Sorts by id and clears the selection before the reload, so a delete or export after a
        // refresh starts with no rows selected.
        billList.getEntryState().setSortInfo("id");
        billList.clearSelection();
        billList.refresh();
    }
	
	@Override
    public void setFilter(SetFilterEvent e) {

        Long modelId = this.getDMModelId();
        String appId = getView().getFormShowParameter().getAppId();
        if(LongUtil.isvalidLong(modelId)) {
        	e.getQFilters().add(new QFilter(FIDMMODEL, "=", modelId));
        	e.getQFilters().add(new QFilter("app","=", appId));
        }else {
        	// With no valid model, the filter 1 != 1 matches nothing, so the list is empty instead
        	// of showing every class.
        	e.getQFilters().add(new QFilter("1", "!=", 1));
        }
    }
	
	private Long getOriModelId() {
		DynamicObject DMMModel = getSourceModel();
		if(DMMModel!=null) {
			return DMMModel.getLong("id");
		}
		// Returns 0 rather than null when there is no source model.
		return 0L;
	}
	
	  private String getModelType() {
	        // Loads the model type once from the cached fidm_model record, then serves it from the
	        // page cache on later calls on this page.
	        String modelType = getPageCache().get(MODELTYPE);

	        if (modelType != null) {
	            return modelType;
	        }

	        Long modelId = getDMModelId();
	        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(modelId,"fidm_model");
	        modelType = dmmodel.getString("modeltype");
	        getPageCache().put(MODELTYPE, modelType);
	        return modelType;
	    }
	
	@Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default link action so the class opens in the form built below.
        args.setCancel(true);
        //非体系管理员需校验操作权限
        if(!MemberPermHelper.ifUserHasRootPermByModel(getUserId(),String.valueOf(this.getModelId()))){
            // A user without root permission on the model must pass this permission check; a
            // result of 0 throws and stops the open.
            int is = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), this.getView().getEntityId(), "4715a0df000000ac");
            if(is == 0){
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "PermissionClassFormPlugin_13", "fi-bcm-formplugin"));
            }
        }
        BillList list =  (BillList)getControl(BILLLISTAP);
        // Opens in edit mode on the focused row with the same parameters as adding, so a save also
        // reloads through btn_refresh.
        BaseShowParameter bs = getBaseShowParameter(list.getBillFormId());
        bs.setPkId(list.getFocusRowPkId());
        bs.setStatus(OperationStatus.EDIT);
        bs.setCustomParam("edit", "edit");
        getView().showForm(bs);
    }

}
