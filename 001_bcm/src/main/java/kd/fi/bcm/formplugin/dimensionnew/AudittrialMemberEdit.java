/*
 * Form plugin for the audit-trail dimension member edit page (bcm_audittrialmember). On load and
 * on new data, it hides the isdatacollect control unless the member number is DataCollection, then
 * marks the model unchanged. It loads and saves permission classes through PermClassEntityHelper,
 * keyed by the KEY_MODEL_ID custom parameter. The associated stored member field is locked unless
 * the member is ATTotal or RptDS, and its F7 list is limited to the EntityInput member of the same
 * model. Level 1 (root) members cannot edit shielddim, permclass or use.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

public class AudittrialMemberEdit extends DimensionMemberBaseEdit {

	/**
	 * Only the member with this number shows the isdatacollect control.
	 */
	private static String KEYNUMBER="DataCollection";
	
	private static String ctl_isdatacollect = "isdatacollect";

	@Override
	protected String getModelType() {
		return "bcm_audittrialmember";
	}

	@Override
	protected String getTreeModelType() {
		return "bcm_audittrialmembertree";
	}
	
		@Override
		public void afterBindData(EventObject e) {
			super.afterBindData(e);
			//设置关联存储成员是否可编辑
            setEnableOfAsso();
            //根成员不能编辑启用、维度权限
            setRootMemberProp();
			PropertyChangeTips.afterOpenPage(this.getModel(), this.getView());
		}

	private void setRootMemberProp() {
		Integer level = (Integer) this.getModel().getValue("level");
		// Level 1 is the root member of the dimension.
		if (level == 1) {
			getView().setEnable(false, new String[] {"shielddim", "permclass", "use"});
		}
	}
		
		@Override
		public void afterLoadData(EventObject e) {

			super.afterLoadData(e);
			IDataModel iDataModel = getModel();
			hideDataCollection(iDataModel);
			// Hiding controls happens during load, so the dirty flag is reset to keep the page
			// from opening as modified.
			iDataModel.setDataChanged(false);
			//维度权限
			PermClassEntityHelper.loadPermClass(this.getModel(), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"), StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype")));
			if (StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype"))) {
				getView().setEnable(false, new String[] {"permclass"});
			}
		}
		
		//注册监听事件，F7的范围过滤
		@Override
		public void registerListener(EventObject e) {

			super.registerListener(e);
			BasedataEdit baseDataEdit = (BasedataEdit) this.getControl("permclass");
			//获取并增加权限类过滤
			PermClassEntityHelper.setPermClassFilter(baseDataEdit, this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
			// Registers the assostoremem F7 filter defined later in this class.
			addAssoBeforeF7SelectListenerNoDatatype(e);
		}

		@Override
		public void afterCreateNewData(EventObject e) {
			super.afterCreateNewData(e);
			IDataModel iDataModel = getModel();
			hideDataCollection(iDataModel);
			iDataModel.setDataChanged(false);
		}

		@Override
		public void initialize() {
			super.initialize();

		}

		@Override
		public void afterDoOperation(AfterDoOperationEventArgs e) {
			super.afterDoOperation(e);
			// Runs after every operation and passes the page status along with the model id.
			PermClassEntityHelper.savePermClass(this.getModel(), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"), this.getView().getFormShowParameter().getStatus());
		}

	private void hideDataCollection(IDataModel iDataModel) {
		Object number = iDataModel.getValue("number");

		boolean isDataCollectMem = KEYNUMBER.equals(number);
		if (!isDataCollectMem) {
			this.getView().setVisible(false, new String[] { ctl_isdatacollect });
		}
	}
	
	@Override
	protected void setEnableOfAsso() {
		super.setEnableOfAsso();
		String number = (String) getModel().getValue("number");
		// Only ATTotal and RptDS may choose an associated stored member; any value the superclass
		// left enabled is disabled for all other numbers.
		if (!"ATTotal".equals(number) && !"RptDS".equals(number)) {
			getView().setEnable(false, new String[] { "assostoremem"});
		}
	}
	@Override
	protected void addAssoBeforeF7SelectListenerNoDatatype(EventObject e) {
		 BasedataEdit assostoremem = (BasedataEdit) this.getControl("assostoremem");
		 assostoremem.addBeforeF7SelectListener(event -> {
			 // Long.parseLong throws if the KEY_MODEL_ID parameter is absent or not numeric.
			 String modelId =  (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
				List<QFilter> customQFilters = event.getCustomQFilters();
				customQFilters.add(new QFilter("number","=","EntityInput"));
				customQFilters.add(new QFilter("model","=",Long.parseLong(modelId)));

		 });
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Applies the same ATTotal/RptDS rule as setEnableOfAsso again after a storage type
		// change.
		if("storagetype".equals(name)){
			String number = (String) getModel().getValue("number");
			if (!"ATTotal".equals(number) && !"RptDS".equals(number)) {
				getView().setEnable(false, new String[] { "assostoremem"});
			}
		}
	
	}
}
