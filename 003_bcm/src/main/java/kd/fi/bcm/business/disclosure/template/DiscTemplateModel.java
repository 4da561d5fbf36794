/*
 * Models a disclosure template header as a map whose keys match the fidm_template fields, with two
 * child lists for default-member and parameter-member entries. genTemplateModelById loads the
 * stored template and fills the model. Header values come first, then each entry list is built
 * through the entry classes' loadDynaObject, which receives this model as the template of every
 * entry.
 */
package kd.fi.bcm.business.disclosure.template;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * @apiNote
 * 披露模板抽象表头
 */
public class DiscTemplateModel extends kd.fi.bcm.business.template.model.DynaEntityObject implements ISupportGZip{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Both entry lists exist from construction, so the add and get methods work before any load.
	 */
	public DiscTemplateModel() {
		put("defmembentry", new ArrayList<DefaultDimensionEntry>());
		put("parammembentry", new ArrayList<ParamDimensionEntry>());
		setDataEntityNumber("fidm_template");
	}
	
	public void setDescription(String description) {
		put("description", description);
	}
	
	public String getDescription() {
		return (String) get("description");
	}
	
	
	public void addDefaultDimensionEntries(DefaultDimensionEntry entry) {
		getDefaultDimensionEntries().add(entry);
	}
	
	public List<DefaultDimensionEntry> getDefaultDimensionEntries(){
		return(List<DefaultDimensionEntry>) get("defmembentry");
	}
	
	
	public void addParamDimensionEntries(ParamDimensionEntry entry) {
		getParamDimensionEntries().add(entry);
	}
	
	
	public List<ParamDimensionEntry> getParamDimensionEntries(){
		return(List<ParamDimensionEntry>) get("parammembentry");
	}

	public void setModelId(long modelId) {
		put("model", modelId);
	}
	
	public long getModelId() {
		// Returns 0 when no model has been set.
		return get("model") == null ? 0 : (Long)get("model");
	}
	
	/**
	 * @apiNote
	 * 结果输出方式
	 * @return 当前值（整形）
	 */
	public Integer getOutputType() {
		return (Integer) get("outputtype");
	}
	/**
	 * @apiNote
	 * 结果输出方式
	 * @param outputtype
	 */
	public void setOutputType(int outputtype) {
		put("outputtype", outputtype);
	}
	
	/**
	 * @apiNote
	 * 排序序号
	 * @return 当前值（整形）
	 */
	public Integer getSequence() {
		return (Integer) get("sequence");
	}
	/**
	 * @apiNote
	 * 排序序号
	 * @param sequence 新值（整形）
	 */
	public void setSequence(int sequence) {
		put("sequence", sequence);
	}
	
	public Date getCreateTime() {
		return (Date) get("createTime");
	}
	
	public void setCreateTime(Date createTime) {
		put("createTime", createTime);
	}
	
	public Date getModifyTime() {
		return (Date) get("modifytime");
	}
	
	public void setModifyTime(Date modifyTime) {
		put("modifytime", modifyTime);
	}
	
	public long getCreatorId() {
		// Reading creator or modifier before it is set fails when unboxing null.
		return (Long) get("creator");
	}

	public void setCreatorId(long creatorId) {
		put("creator", creatorId);
	}

	public long getModifierId() {
		return (Long) get("modifier");
	}
		
	public void setModifierId(long modifierId) {
		put("modifier", modifierId);
	}

	public TemplateCatalog getTemplateCatalog() {
		return (TemplateCatalog) get("templatecatalog");
	}

	public void setTemplateCatalog(TemplateCatalog catalog) {
		put("templatecatalog", catalog);
	}
	/**
	 * 模板状态 枚举类
	 */
	public enum TplStatus {
		ENABLE("1"), DISABLE("0");
		private final String statuValue;	
	    TplStatus(String statuValue) {
	        this.statuValue = statuValue;
	    }
	    public String getStatuValue() {
			return statuValue;
		}
	    public static TplStatus getStatus(String statuValue) {
	    	// Only "1" maps to ENABLE; any other value, including null, maps to DISABLE.
	    	if ("1".equals(statuValue)) {
				return ENABLE;
			}
			return DISABLE;
		}
	}
	public TplStatus getStatus() {
		return TplStatus.getStatus((String)get("status"));
	}
	public void setStatus(String statuValue) {
		put("status", statuValue);
	}
	
	private void loadDynaObj2Model(DynamicObject dyna) {
		try {
			// A property counts only when the entity type defines it and its value is not null.
			Predicate<String> pexist = prop -> dyna.getDataEntityType().getProperties().containsKey(prop) && dyna.get(prop) != null;
			setId(dyna.getLong("id"));
			setName(dyna.getString("name"));
			setNumber(dyna.getString("number"));
			// If model is missing or empty, the model id becomes 0 and the lambda that would
			// dereference it never runs.
			setModelId(defaultIfNotExist(pexist,"model",0l, () -> {return dyna.getDynamicObject("model").getLong("id");}));
			setTemplateCatalog(defaultIfNotExist(pexist,"templatecatalog",null, () ->{
				TemplateCatalog catalog = new TemplateCatalog();
				DynamicObject v=dyna.getDynamicObject("templatecatalog");
				catalog.setId(v.getLong("id"));
				catalog.setName(v.getString("name"));
				return catalog;
			}));
			setSequence(dyna.getInt("sequence"));
			
			DynamicObjectCollection entries = dyna.getDynamicObjectCollection("defmembentry");
			// Loaded entries are appended to the current list, and each entry gets this model as
			// its template.
			getDefaultDimensionEntries().addAll(new DefaultDimensionEntry(this).loadDynaObject(entries,() -> {return this;}));
			
			entries = dyna.getDynamicObjectCollection("parammembentry");
			getParamDimensionEntries().addAll(new ParamDimensionEntry(this).loadDynaObject(entries,() -> {return this;}));
		} catch (Throwable t) {
			// Any failure, including a missing dimension or member in an entry, is rethrown as a
			// KDBizException that carries the template number and the original trace.
			throw new KDBizException(String.format("load [%s] template to model error!\n %s",dyna.getString("number"),ThrowableHelper.toString(t)));
		}
	}
	
	private <R> R defaultIfNotExist(Predicate<String> p,String prop,R defaultValue,Supplier<R> supplier){
		// The supplier runs only when the property exists, so it can dereference the value freely.
		if(!p.test(prop)) return defaultValue;
		return supplier.get();
	}
	
	@Override
	public boolean isIncludeField(Object key) {
		// Widens the parent's field set with catalog, output type and description.
		return super.isIncludeField(key) || "templatecatalog".equals(key) 
				|| "outputtype".equals(key)|| "description".equals(key) ;
	}
	
	public static DiscTemplateModel genTemplateModelById(Long templateId) {
		// The template is read by id from fidm_template and then converted into this model.
		DynamicObject dyna = BusinessDataServiceHelper.loadSingle(templateId,"fidm_template");
		DiscTemplateModel templateModel = new DiscTemplateModel();
		templateModel.loadDynaObj2Model(dyna);
		return templateModel;
	}
}
