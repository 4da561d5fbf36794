/*
 * Form plugin for editing a disclosure report's name and permission class. On opening, it loads
 * the report named by the report_id custom parameter and fills in the template name, report name
 * and current permission class. On the OK button it saves the new name and permission class,
 * returns "success" to the parent and closes. A reportperm custom parameter of "2" marks read-only
 * access, which shows a warning on opening and blocks saving.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ReportBaseInforPlugin extends AbstractBaseFormPlugin {
    private static final String btn_save = "btnok";
    private static final String report_id = "report_id";
    private static final String PERMCLASS = "permclass";
    private static final String FIDMMODEL = "fidmmodel";
    protected static final String REPORTPERM  		= "reportperm";
    
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 监听页面按钮点击事件
        this.addClickListeners(new String[]{btn_save});
        // 设置权限类过滤
		BasedataEdit permclass = (BasedataEdit) this.getControl(PERMCLASS);
		// The permission-class choices are filtered by the disclosure model from the modelId
		// parameter and by the current app id.
		PermClassEntityHelper.setPermClassFilter(permclass, getDMModelId(), FIDMMODEL,
				this.getView().getFormShowParameter().getAppId());
	}
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //校验权限
        if(!StringUtil.isEmptyString(checkReportPerm())){
        	// With read-only access the warning is shown, but the page still loads so the data can
        	// be viewed.
        	this.getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。", "ReportEditPlgin_15", "fi-bcm-formplugin", new Object[0]));
        }
        initPage();
    }
   
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (btn_save.equals(key)) {
        	//校验权限
            if(!StringUtil.isEmptyString(checkReportPerm())){
            	this.getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。", "ReportEditPlgin_15", "fi-bcm-formplugin", new Object[0]));
            	// Stops here so that read-only access never reaches the save.
            	return;
            }
            saveReportInfor();
        }
    }
    // 保存报告名称和权限类
    private void saveReportInfor() {
        String report_name =  this.getModel().getValue("report_name").toString();
        // When the name is empty nothing is saved and the form stays open.
        if (StringUtils.isNotEmpty(report_name)) {
            Long rportId = getRportId();
            try {
                // Loads only the name property, which is the only report field this step changes.
                DynamicObject report = BusinessDataServiceHelper.loadSingle(rportId, "fidm_report", "name");
                report.set("name", report_name);
                SaveServiceHelper.save(report.getDynamicObjectType(), new Object[]{report});
                // The permission class is saved after the report. The return to the parent and the
                // close run only if both saves succeed; any exception is logged and the form stays
                // open.
                savePermClass();
                returnDataToParent("success");
                this.getView().close();
            } catch (Exception e) {
                log.error(e);
            }
        }
    }
    
    private void initPage() {
    	Long rportId = getRportId();
    	DynamicObject report = BusinessDataServiceHelper.loadSingle(rportId, "fidm_report", "name,template");
    	String template_name = report.getString("template.name");
    	String report_name = report.getString("name");
    	this.getModel().setValue("report_templatename", template_name);
    	this.getModel().setValue("report_name", report_name);
    	setPermClass();
    }
    // 设置权限
 	private void setPermClass() {
 		QFBuilder permClassEntityFilter = new QFBuilder();
		permClassEntityFilter.add(new QFilter(FIDMMODEL, "=", getDMModelId()));
		permClassEntityFilter.add(new QFilter("entityid", "=",  getRportId()));
		permClassEntityFilter.add(new QFilter("entityname", "=", "fidm_report"));
		String selectField = "permclass";
		// The permission-class link lives in bcm_permclass_entity, keyed by disclosure model,
		// report id and the entity name fidm_report. When no row exists, the field is left as it
		// is.
		DynamicObject permClassEntity = QueryServiceHelper.queryOne("bcm_permclass_entity", selectField, permClassEntityFilter.toArray());
		if (permClassEntity != null){
			Long permClassId = permClassEntity.getLong("permclass");
			this.getModel().setValue(PERMCLASS, permClassId);
		}
 	}
 	//保存权限
 	private void savePermClass() {
 		PermClassEntityHelper.savePermClass(getModel(), "fidm_report", getRportId(), getDMModelId(), OperationStatus.EDIT, FIDMMODEL);
 	}
    public Long getRportId(){
        // The report_id parameter must hold a Long for this cast to succeed.
        Long reportId = (Long) getFormCustomParam(report_id);
        return reportId;
    }
    public Long getDMModelId(){
		return (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
	}

	/**
	 * 校验报告权限，返回不为空的话对应前端页面为只读模式
	 */
	protected String checkReportPerm() {
		// Only "2" returns "readonly". Any other value, or no value, returns an empty string,
		// which callers treat as full access.
		String perm = (String) this.getView().getFormShowParameter().getCustomParam(REPORTPERM);
		String msg = "";
		// 报告只读权限
		if ("2".equals(perm)) {
			msg = "readonly";
		}
		return msg;
	}

	
}
