/*
 * Fills a read-only entry grid with one row per disclosure module of type 10 in the current model,
 * adding the report template and selected area of the older-style component that each module
 * points to. Each module's legacy properties are converted to the new format to get a component
 * id. All of those components are then loaded in one batch, and each row is matched to its
 * component by id. The grid is rebuilt from scratch on form creation, on the refresh button and on
 * any property change.
 */
package kd.fi.bcm.formplugin.disclosure.module;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureOldModuleHelper;

/**
 * @Description 披露版本早期组件转换为模块切片多级列表
 */
public class SectionListPlugin extends AbstractBaseDMFormPlugin{
	/**
	 * Key of the model field on this form; afterCreateNewData writes the disclosure model id into
	 * it, and getModelSign returns it.
	 */
	private static final String DMMODEL = "dmmodel";
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		// The rows are built before the model field is set, and they come from
		// getOriginSourceModel rather than from that field.
		initEntryRows(this.getOriginSourceModel());
		this.setValue(DMMODEL, this.getDMModelId());
    }
	
	/**
	 * 为分录行赋值
	 * 
	 * @param dmModel 披露基模型
	 */
	private void initEntryRows(DynamicObject dmModel) {
		// Returns without clearing the grid when there is no model, or when the model's entity
		// type is fidm_model.
		if(dmModel == null || dmModel.getDynamicObjectType().getName().equalsIgnoreCase("fidm_model") ){
			return;
		}
		Long dmModelId = dmModel.getLong("id");
		TableValueSetter ts = null;
		
		//取披露模块
		DynamicObjectCollection modules = QueryServiceHelper.query("fidm_modulerepository", 
				"id,number,name,type,catalog.id,catalog.name,permclass,permclass.id,description,creator,creator.name,createtime,properties", 
				new QFilter[]{
						new QFilter("model", "=", dmModelId),
						new QFilter("type", "=", "10")
				});
	
		// With no modules, ts stays null, so the grid is only emptied and a tip is shown.
		if(modules.size() > 0) {
			//取旧版本组件id
			final Map<Long,Long> moduleComponentMap = new HashMap<>(2);
			// The stream fills moduleComponentMap as a side effect, keyed by module id, so the row
			// loop can find each module's component without converting its properties again.
			List<Long> templateIds = modules.stream().map(m->{
				Long componentId = getComponentId(dmModelId,m);
				moduleComponentMap.put(m.getLong("id"), componentId);
				return componentId;
			}).collect(Collectors.toList());
			// A module without a component yields 0; removing that value keeps it out of the batch
			// load, and rows mapped to 0 skip the lookup through the componentId > 0 check.
			templateIds.remove(Long.valueOf(0L));
			DynamicObject[] components = BusinessDataServiceHelper.load(
	                templateIds.toArray(),
	                EntityMetadataCache.getDataEntityType("bcm_component_info"));
			ts = new TableValueSetter();
			int index = 0;
			// index is the entry row number and goes up once per module, so every module gets a
			// row even without a component; for example, the third module writes to row 2.
			for(DynamicObject module : modules) {
				ts.set("modulenumber", module.getString("number"),index);
				ts.set("modulename", module.getString("name"),index);
				ts.set("modulecatename", module.getString("catalog.name"),index);
				ts.set("description", module.getString("description"),index);
				ts.set("creator", module.getString("creator.name"),index);
				ts.set("createtime", module.getDate("createtime"),index);
				
				Long componentId = moduleComponentMap.get(module.getLong("id"));
				if(componentId != null && componentId > 0) {
					//查找对应组件数据
					DynamicObject find = Arrays.stream(components).filter(m->m.getLong("id")==componentId).findAny().orElse(null);
					if(find != null) {
						ts.set("templatenumber", find.getString("template.number"),index);
						ts.set("templatename", find.getString("template.name"),index);
						ts.set("selectedarea", find.getString("selectedarea"),index);
						
						// The component exists but its template id is empty, so the module's own
						// description is overwritten with the deleted-template notice.
						if(StringUtils.isEmpty(find.getString("template.id"))){
							ts.set("description",ResManager.loadKDString("该组件关联的报表模板已被删除", "SectionListPlugin_1", "fi-bcm-formplugin"),index);
						}
					}else {
						ts.set("description",ResManager.loadKDString("该组件关联的报表模板已被删除", "SectionListPlugin_1", "fi-bcm-formplugin"),index);
					}
				}
				index++;
			}
				
		}else {
			getView().showTipNotification(ResManager.loadKDString("当前体系无报表切片数据。", "SectionListPlugin_0", "fi-bcm-formplugin"));
		}
		
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Past the early return, the old rows are deleted before the new batch is added, so a
		// refresh never duplicates rows.
		model.deleteEntryData("entryentity");
		
		if(ts != null) {
			model.batchCreateNewEntryRow("entryentity",ts);
		}
		// Marks the model unchanged so the generated rows are not counted as user edits.
		model.setDataChanged(false);
	
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		// Resets paging to the first page and clears the grid state, then disables the grid so its
		// rows cannot be edited.
		entryGrid.setPageIndex(1);
		entryGrid.clearEntryState();
		this.getView().setEnable(false, "entryentity");
	}
	
	
	/**
	 * 获取组件id
	 * 
	 * @param dmModelId 披露基模型id
	 * @param moduleDy 模块数据
	 */
	private Long getComponentId(Long dmModelId,DynamicObject moduleDy) {
		// 0 is the fallback for a null module and is the value that initEntryRows treats as having
		// no component.
		Long componentId = 0L;
		if(moduleDy == null) return componentId;
		// Copies the module's id, name, number, type and properties as strings into the map that
		// the conversion helper takes.
		final Map<String,Object> moduleMap = new HashMap<>(2);
		moduleMap.put("id", moduleDy.getString("id"));
		moduleMap.put("name", moduleDy.getString("name"));
		moduleMap.put("number", moduleDy.getString("number"));
		moduleMap.put("type", moduleDy.getString("type"));
		moduleMap.put("properties", moduleDy.getString("properties"));
		//旧版模块属性转换为新版本
	    JSONObject moduleProperties = DisclosureOldModuleHelper.converToNewVersion(dmModelId, 0L, moduleMap);
		//读取组件id
		componentId = LongUtil.toLong(DisclosureJsonHelper.getValue(moduleProperties, "specialMap", "componentId", ""));
		return componentId;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
        switch (key) {
        case "btn_refresh":
        	initEntryRows(this.getOriginSourceModel());
        	break;
        case "btn_close":
        	getView().close();
        	break;
        }
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		// Any property change, whatever field changed, rebuilds every row.
		initEntryRows(this.getOriginSourceModel());
	}

	@Override
	public String getModelSign() {
		return DMMODEL;
	}
	
}
