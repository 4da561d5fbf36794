/*
 * A form plugin that collects company codes, source location names, a year and a period for a
 * model and submits them as a realtime scheduled job. Opening the form first checks the model's
 * parameters. New data then fills both multi-select combos from distinct stored values and applies
 * any presets passed by the caller. The year and period pickers are limited to leaf members of the
 * same model. The add button builds a parameter map and dispatches the job. The job form's close
 * callback, tagged "taskcloseback", comes back through closedCallBack, which shows a success
 * notice when the finished task reports success.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.common.util.BcmDimMapUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * HW映射，自动集成方案任务调度
 * 
 */
public class ISSchemeAutoPlugn extends AbstractBaseFormPlugin{

	@Override
	public void preOpenForm(PreOpenFormEventArgs event) {
		super.preOpenForm(event);
		FormShowParameter showParameter = (FormShowParameter) event.getSource();
		// KEY_MODEL_ID must hold a numeric string. The same custom parameter is read again in
		// click and beforeF7Select, so every handler works against the same model.
		Long modelId = Long.valueOf((String)showParameter.getCustomParam("KEY_MODEL_ID"));
		HWModelParamUtil.checkHWModelParam(modelId);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button btn = this.getView().getControl("btn_addscheme");
		btn.addClickListener(this);
		BasedataEdit year = this.getView().getControl("year");
		year.addBeforeF7SelectListener(this);
		BasedataEdit period = this.getView().getControl("period");
		period.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void click(EventObject evt) {
		String key = ((Control)evt.getSource()).getKey();
		// 新建
		Long catalogId = 0L;
		if("btn_addscheme".equals(key)) {
			Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
			// The caller can pass the target catalog as JSON text with an "id" field. Without it,
			// the model's root scheme catalog is used.
			if(!map.containsKey("templatecatalog")) {
				QFilter filter = new QFilter("model", "=", map.get("KEY_MODEL_ID"));
				filter.and("number","=","root");
				DynamicObject catalog = BusinessDataServiceHelper.loadSingle("bcm_schemecatalog", "id", new QFilter[]{filter});
				if(catalog != null) {
					catalogId = catalog.getLong("id");
				}
			} else {
				JSONObject obj = JSONObject.parseObject(map.get("templatecatalog").toString());
				catalogId = Long.valueOf(obj.getString("id"));
			}
			Long modelId = Long.valueOf((String)map.get("KEY_MODEL_ID"));
			
			String companyCodeStr = (String) this.getModel().getValue("companycode");
			String locationNameStr = (String) this.getModel().getValue("locationname");
			
			// The multi-select combos hold their choices as one comma-joined string, and null
			// means nothing was picked. Each missing choice stops the click with a tip before any
			// job is built.
			if(null == companyCodeStr){
				this.getView().showTipNotification(ResManager.loadKDString("请选择公司编码。","ISSchemeAutoPlugn_0","fi-bcm-formplugin",new Object[0]));
				return;
			} else if(null == locationNameStr){
				this.getView().showTipNotification(ResManager.loadKDString("请选择源位置信息。","ISSchemeAutoPlugn_1","fi-bcm-formplugin",new Object[0]));
				return;
			} else {
				// Splits on commas, drops duplicates and then blanks. For example, ",A,B,A" splits
				// to ["", "A", "B", "A"], becomes ["", "A", "B"] after distinct, and ["A", "B"]
				// after the blank filter.
				List<String> companyCodeList = Arrays.asList(companyCodeStr.split(",")).stream().distinct().
						filter(entity -> !StringUtils.isBlank(entity)).collect(Collectors.toList());
				List<String> locationNameList = Arrays.asList(locationNameStr.split(",")).stream().distinct().
						filter(entity -> !StringUtils.isBlank(entity)).collect(Collectors.toList());
				String type = HWModelParamUtil.getModelType(modelId);
				String appId = this.getModel().getDataEntityType().getAppId();
				//参数记录
				Map<String, Object> params = new HashMap<String, Object>(16);
				params.put("appId", appId);
				params.put("modelID", modelId);
				params.put("catalogID", catalogId);
				params.put("companyCodeList", companyCodeList);
				params.put("locationNameList", locationNameList);
				params.put("type", type);
				params.put("uid", RequestContext.get().getUserId());
				DynamicObject year = (DynamicObject)this.getModel().getValue("year");
				DynamicObject period = (DynamicObject)this.getModel().getValue("period");
				// Checked after the other keys are already in the map, but the return comes before
				// dispatch, so nothing is submitted without both values.
				if(null == year || null == period){
					this.getView().showTipNotification(ResManager.loadKDString("请选择年度和期间。","ISSchemeAutoPlugn_4","fi-bcm-formplugin",new Object[0]));
					return;
				}
				// Year and period are each passed three ways: the member number, the whole
				// DynamicObject, and the localized name as text.
				params.put("yearNum", year.getString("number"));
				params.put("periodNum", period.getString("number"));
				params.put("year", year);
				params.put("period", period);
				OrmLocaleValue yearName = (OrmLocaleValue)year.get("name");
				OrmLocaleValue periodName = (OrmLocaleValue)period.get("name");
				params.put("yearName", yearName.toString());
				params.put("periodName", periodName.toString());
				dispatch(params);
			}
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Both combo lists are rebuilt on every new form. Each distinct stored value becomes an
		// item whose caption and value are the same text.
		List<String> companyCodeList = BcmDimMapUtils.distinctDatas("companycode");
		MulComboEdit companyCodeEdit = (MulComboEdit)this.getControl("companycode");
		List<ComboItem> companyCodeData = new ArrayList<ComboItem>(10);
		for(String companyCode : companyCodeList){
			companyCodeData.add(new ComboItem(new LocaleString(companyCode), companyCode));
		}
		companyCodeEdit.setComboItems(companyCodeData);
		List<String> locationNameList = BcmDimMapUtils.distinctDatas("locationname");
		MulComboEdit locationNameEdit = (MulComboEdit)this.getControl("locationname");
		List<ComboItem> locationNameData = new ArrayList<ComboItem>(10);
		for(String locationName : locationNameList){
			locationNameData.add(new ComboItem(new LocaleString(locationName), locationName));
		}
		locationNameEdit.setComboItems(locationNameData);
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		// Presets from the caller are applied only after the combo items exist, so the preset
		// values can match an item.
		if(map.containsKey("companycode")) {
			this.getModel().setValue("companycode", map.get("companycode"));
		}
		if(map.containsKey("location")) {
			// The value passed under "location" is not used. Its presence alone preselects every
			// location name, joined with commas to match the combo's storage format.
			String location = locationNameList.stream().collect(Collectors.joining(","));
			this.getModel().setValue("locationname", location);
		}
		if(map.containsKey("yearPkValue")) {
			this.getModel().setValue("year", map.get("yearPkValue"));
		}
		if(map.containsKey("periodPkValue")) {
			this.getModel().setValue("period", map.get("periodPkValue"));
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// Only the action id set in dispatch is handled, and any other callback is ignored.
		switch (actionId) {
		case "taskcloseback":
			taskCallBack(evt.getReturnData());
			break;
		default:
		}
	}
	
	/**
	 * 提交集成方案调度任务
	 */
	private void dispatch(Map<String, Object> params) {
		
		String appId = null;
		if(params.containsKey("appId")) {
			appId = (String)params.get("appId");
		}
		// A fresh random UUID is used for each submission, so repeated clicks create separate jobs
		// even though the number stays fixed.
		final JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId(appId);
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(ResManager.loadKDString("HW映射集成自动化任务","ISSchemeAutoPlugn_2","fi-bcm-formplugin",new Object[0]));
		jobInfo.setNumber("JobHWMapping");
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setTaskClassname("kd.fi.bcm.business.integrationnew.bcmdimmap.SchemeAutoTask");
		jobInfo.setParams(params);
		
		// The action id tags the close event of the job progress form so closedCallBack can route
		// it to taskCallBack.
		CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
		JobForm.dispatch(jobInfo, this.getView(), closeCallBack);
	}
	
	/**
	 * 调度界面任务返回回调方法
	 */
	private void taskCallBack(Object returnData) {
		// Stays silent unless the return is a map with a non-blank serialized TaskInfo for a
		// finished task. It also requires the task's JSON data to contain a "success" key; only
		// the key's presence is tested, not its value.
		if(returnData==null){
			return;
		}
		
		if(returnData instanceof Map){
			Map<String, Object> result = (Map<String, Object>) returnData;
			if(result.containsKey("taskinfo")){
				String taskInfoStr = (String) result.get("taskinfo");
				if(StringUtils.isNotBlank(taskInfoStr)){
					TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
					if(taskInfo.isTaskEnd()) {
						String data = taskInfo.getData();
						JSONObject jsonObject = JSONObject.parseObject(data);
						if(jsonObject.containsKey("success")) {
							this.getView().showSuccessNotification(ResManager.loadKDString("执行完成。可点击“更多-集成方案日志”查看执行详情。","ISSchemeAutoPlugn_3","fi-bcm-formplugin",new Object[0]),6000);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 打开转换调试列表页
	 */
	private void transFormDebug() {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("bcm_transformdebug");
		showParameter.setFormId("bos_list");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		final Object modelId = map.get("KEY_MODEL_ID");
		String key = ((BasedataEdit)event.getSource()).getKey();
		// The year picker is limited to leaf members of this model. The members numbered
		// CurrentYear and LastYear are excluded.
		if(key.equals("year")) {
			ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
			QFilter filter = new QFilter("model", "=",modelId );
			filter.and("isleaf", "=", 1);
			filter.and("number", "!=", "CurrentYear");
			filter.and("number", "!=", "LastYear");
			showParameter.getListFilterParameter().getQFilters().add(filter);
		}
		// The period picker gets the same leaf-and-model filter, excluding CurrentPeriod and
		// LastPeriod.
		if(key.equals("period")){
			ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
			QFilter filter = new QFilter("model", "=",modelId );
			filter.and("isleaf", "=", 1);
			filter.and("number", "!=", "CurrentPeriod");
			filter.and("number", "!=", "LastPeriod");
			showParameter.getListFilterParameter().getQFilters().add(filter);
		}
	}
}
