/*
 * Dialog that saves a dataset component into the component library of the model named by the
 * modelId parameter; the component arrives as item JSON under the itemJsonData custom parameter.
 * registerListener wires the OK button, the catalog F7 and the permission-class filter.
 * afterCreateNewData pre-fills the name from the item, and beforeF7Select restricts the catalog
 * choices. Clicking OK runs saveModuleToReportity, which validates the form, saves through
 * ModuleServiceHelper, passes the new id back to the parent and closes the dialog.
 */
package kd.fi.bcm.formplugin.faranalysis.moudle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisServiceHelper;

/**
 *
 * function 数据集组件保存到组件库插件
 *
 */
public class ModuleReportityBakPlugin extends AbstractBaseDMFormPlugin {

	
	public static final String  ParamItemJsonData ="itemJsonData";
	
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String CATALOG = "catalog";
	private static final String PERMCLASS = "permclass";
	private static final String DESCRIPTION = "description";
	private static final String TYPE = "type";
	private static final String btn_save = "btnok";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(btn_save);
		BasedataEdit catalog = (BasedataEdit) this.getControl(CATALOG);
		catalog.addBeforeF7SelectListener(this);
		// Passes the model id, the "fidmmodel" entity and the app id to the helper that sets the
		// filter on the permission-class field.
		PermClassEntityHelper.setPermClassFilter(this.<BasedataEdit>getControl(PERMCLASS), getView().getFormShowParameter().getCustomParam("modelId"), "fidmmodel", getView().getFormShowParameter().getAppId());
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String itemJsonData = (String)getView().getFormShowParameter().getCustomParam(ParamItemJsonData);
		if(!StringUtils.isEmpty(itemJsonData)){
			JSONObject json = JSON.parseObject(itemJsonData);
			// Expects the JSON to hold an "item" object; an empty name leaves the field untouched.
			String name = json.getJSONObject("item").getString(NAME);
			if(!StringUtils.isEmpty(name)){
				getModel().setValue(NAME, name);
				
			}
		}
	}
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		switch (name) {
			case CATALOG:
				setCatalogQfilter(evt);
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * Catalog choices must belong to the current model, have catalogtype "1" and not be a catalog
	 * the user lacks permission on. The same filter goes on both the list and its tree so the two
	 * agree.
	 */
	private void setCatalogQfilter(BeforeF7SelectEvent evt) {
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		QFilter qFilter = new QFilter("model", "=",getView().getFormShowParameter().getCustomParam("modelId"));
		qFilter.and("catalogtype", "=", "1");
		addModuleCataLogPermFilter(qFilter);
		listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
		List<QFilter> qFilters = Lists.newArrayListWithCapacity(1);
		qFilters.add(qFilter);
		listShowParameter.getTreeFilterParameter().setQFilters(qFilters);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt); 
		String key = ((Control) evt.getSource()).getKey();
		if(btn_save.equals(key)){
			saveModuleToReportity();
		}
	}
	
	/**
	 * Checks run in a fixed order: dataset scope, number format, number unique in the model, name
	 * present, name at most 50 characters, catalog chosen. Each failure shows a message and
	 * returns before anything is saved. The scope check and the empty-number check run only when a
	 * dataset is found. Otherwise an empty number fails the format check, whose pattern needs at
	 * least one character.
	 */
	private void saveModuleToReportity(){
		//组装对象
				String number = getModel().getValue(NUMBER).toString();
				String name = getModel().getValue(NAME).toString(); 
				Object catalog  =  getModel().getValue(CATALOG);
				Object description = getModel().getValue(DESCRIPTION);
				Object permclass = getModel().getValue(PERMCLASS);
				String itemJsonData = (String)getView().getFormShowParameter().getCustomParam(ParamItemJsonData); 
				JSONObject jsonObject = JSON.parseObject(itemJsonData);
				JSONObject itemObject = jsonObject.getJSONObject("item");
				Long dataSetId = AnalysisServiceHelper.getDatasetId(jsonObject.getJSONObject("item"));
				// A dataset id of null or 0 skips the scope check. Scope "2" is rejected with the
				// tip that only global dataset components can be saved.
				if(Objects.nonNull(dataSetId) && 0 != dataSetId){
					DynamicObject dataSetObject = DatasetServiceHelper.getDataSetById(dataSetId);
					if(Objects.nonNull(dataSetObject)){
						String dataSetScope = dataSetObject.getString("scope");
						if("2".equals(dataSetScope)){
							getView().showTipNotification(ResManager.loadKDString("仅全局数据集组件可另存", "ModuleReportityBakPlugin_7", "fi-bcm-formplugin", new Object[0]));
							return;
						}
						if(StringUtils.isEmpty(number)) {
							getView().showErrorNotification(ResManager.loadKDString("编码不能为空。", "ModuleReportityBakPlugin_0", "fi-bcm-formplugin", new Object[0]));
							return;
						}
					}
				}
				//判空 校验
				if(!isModuleNumberVilidate(number)) {
					getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", "ModuleReportityBakPlugin_6", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				boolean exsistMoudleNumber = ModuleServiceHelper.isExsistMoudleNumber((Long)getView().getFormShowParameter().getCustomParam("modelId"), number,getBizAppId());
				if(exsistMoudleNumber){
					getView().showErrorNotification(ResManager.loadKDString("编码重复。", "ModuleReportityBakPlugin_1", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				if(StringUtils.isEmpty(name)) {
					getView().showErrorNotification(ResManager.loadKDString("名称不能为空。", "ModuleReportityBakPlugin_2", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				if(name.length() > 50){
					getView().showErrorNotification(ResManager.loadKDString("名称长度不能超过50", "ModuleReportityBakPlugin_8", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				if(!Objects.nonNull(catalog)) {
					getView().showErrorNotification(ResManager.loadKDString("组件库分类不能为空。", "ModuleReportityBakPlugin_3", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				if(!Objects.nonNull(itemJsonData)) {
					getView().showErrorNotification(ResManager.loadKDString("未选择组件。", "ModuleReportityBakPlugin_4", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				// The catalog is stored by its id. The whole item JSON goes in as propertiesStr,
				// and its type is also copied out on its own.
				Map<String,Object> params = new HashMap<>(12);
				params.put(NUMBER, number);
				params.put(NAME, name);
				params.put(CATALOG, ((DynamicObject) catalog).getLong("id"));
				params.put(PERMCLASS, permclass);
				params.put(DESCRIPTION, description);
				params.put(TYPE, itemObject.get("type"));//组件类型
				params.put("datasetId", dataSetId);//数据集id
				params.put("propertiesStr", itemObject.toJSONString());//组件属性
				//保存
				Long id =  ModuleServiceHelper.saveModuleToRepositoryList((Long)getView().getFormShowParameter().getCustomParam("modelId"), params,getBizAppId());
				getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ModuleReportityBakPlugin_5", "fi-bcm-formplugin", new Object[0]));
				// Returns the new id to the parent form before this one closes.
				returnDataToParent(id);
				this.getView().close();
	}
	
	/**
	 * The character class admits digits, ASCII letters, '.' and '-', and needs at least one
	 * character. The extra checks then reject a leading '.' or '-' and any "..". Examples:
	 * "A1.b-2" passes; "a..b" and "-x" fail; "a b" fails the pattern.
	 */
	private boolean isModuleNumberVilidate(String number) {
		Pattern patternNumber =  Pattern.compile("^(?!_)[-a-zA-Z0-9.]+$");// 可包含半角的数字、大写字母、小写字母、半角小数点、半角横线
		Matcher matcherNumber = patternNumber.matcher(number);
		//不可以小数点、半角横线开头，小数点不可连续。
		if(matcherNumber.matches() && !number.contains("..") && !number.startsWith(".") && !number.startsWith("-"))
			return true;
		else
			return false;
	}
	
	/**
	 * Takes the catalog ids stored under key "1" of the permission map for "fidm_modulecatalog"
	 * and excludes them with "id not in". The clause is added only when there is at least one id;
	 * with none, the filter is left as it is.
	 */
	private void addModuleCataLogPermFilter(QFilter catalogBuilder) {
		// 获取分组无权限ID
		Set<Long> noPermsCataLog = new HashSet<>(16);
		ArrayListMultimap<String, Long> moduleCataLogNoViewPerm = PermClassEntityHelper.getDiscPermissionMap("fidm_modulecatalog", (Long)getView().getFormShowParameter().getCustomParam("modelId"), getUserId(), getBizAppId());
		noPermsCataLog.addAll(moduleCataLogNoViewPerm.get("1"));
		if(noPermsCataLog.size() != 0) {
			catalogBuilder.and(new QFilter("id", "not in", noPermsCataLog));
		}
	}
}
