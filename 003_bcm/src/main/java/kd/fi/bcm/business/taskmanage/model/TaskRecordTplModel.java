/*
 * Holds one bcm_taskrecord_tplentity row as a keyed map: model, entity, defined property and its
 * value, member range code, effect way, type, template and activity. loadDynaObj2Model fills it
 * with the same rule as TaskRecordModel: a property that the row's type lacks, or whose value is
 * null, gets a fixed default, and reference fields store the referenced id. The constructor sets
 * the effect way up front, so a new instance and a loaded one without that field agree. clone
 * copies only the identifying fields into a fresh instance.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.enums.template.DisEffectWayEnum;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 委托任务记录模板实体
 * 
 *
 */
public class TaskRecordTplModel extends DynaEntityObject {

	private static final long serialVersionUID = 1L;

	public TaskRecordTplModel() {
		setDataEntityNumber("bcm_taskrecord_tplentity");
		// The default is the index of DisEffectWayEnum.EXCEPETION as a string; the loader uses the
		// same value when the row has none.
		setEffectway(String.valueOf(DisEffectWayEnum.EXCEPETION.getIndex()));
	}

	/**
	 * 模型
	 * 
	 * @param modelId
	 */
	public void setModelId(long modelId) {
		put("model", modelId);
	}

	public long getModelId() {
		return get("model") == null ? 0 : (long) get("model");
	}

	/**
	 * 实体ID
	 * 
	 * @return
	 */
	public long getEntity() {
		// Unboxes directly, so entity must have been set; the loader stores 0 when absent.
		return (long) get("entity");
	}

	public void setEntity(long entity) {
		put("entity", entity);
	}

	/**
	 * 自定义属性
	 * 
	 * @return
	 */
	public Long getProperty() {
		// Returns a boxed value that is null until set; the loader stores 0 rather than null when
		// the row has no property.
		return (Long) get("definedproperty");
	}

	public void setProperty(Long definedproperty) {
		put("definedproperty", definedproperty);

	}

	/**
	 * 自定义属性值
	 * 
	 * @return
	 */
	public Long getPropertyvalue() {
		return (Long) get("definedpropertyvalue");
	}

	public void setPropertyvalue(Long definedpropertyvalue) {
		put("definedpropertyvalue", definedpropertyvalue);

	}

	/**
	 * 成员溯源方式
	 * 
	 * @return
	 */
	public String getRange() {
		// The loader falls back to "10" when the row has no value.
		return (String) get("memrangdecombo");
	}

	public void setRange(String memrangdecombo) {
		put("memrangdecombo", memrangdecombo);
	}

	/**
	 * 分配生效方式
	 * 
	 * @return
	 */
	public String getEffectway() {
		return (String) get("effectway");
	}

	public final void setEffectway(String effectway) {
		put("effectway", effectway);
	}

	/**
	 * 类型，bcm_templateentity:模板委托
	 * 
	 * @return
	 */
	public String getType() {
		return (String) get("type");
	}

	public void setType(String type) {
		put("type", type);
	}

	/**
	 * 模板ID
	 * 
	 * @return
	 */
	public long getTemplate() {
		// Unboxes directly, like getEntity and getActivity, so these need a prior set or a load.
		return (long) get("template");
	}
	
	public void setTemplate(long template) {
		put("template", template);
	}
	
	/**
	 * 活动ID
	 * 
	 * @return
	 */
	public long getActivity() {
		return (long) get("activity");
	}
	
	public void setActivity(long activity) {
		put("activity", activity);
	}
	
	/**
	 * 模板名称（文本）
	 * 
	 * @return
	 */
	public String getTemplateName() {
		return (String) get("templatename");
	}

	public void setTemplateName(String templatename) {
		put("templatename", templatename);
	}
	
	/**
	 * 模板编码（文本）
	 * 
	 * @return
	 */
	public String getTemplateNumber() {
		return (String) get("templatenumber");
	}

	public void setTemplateNumber(String templatenumber) {
		put("templatenumber", templatenumber);
	}
	
	/**
	 * 实体名称（文本）
	 * 
	 * @return
	 */
	public String getTextname() {
		return (String) get("textname");
	}

	public void setTextname(String textname) {
		put("textname", textname);
	}

	public void loadDynaObj2Model(DynamicObject dyna) {
		// Any Throwable is rethrown as KDBizException carrying the row id and the full cause text.
		try {
			transferDynaObj2Model(dyna);
		} catch (Throwable t) {
			throw new KDBizException(
					String.format("load [%s] task createTpl to simple model error!\n %s", dyna.getString("id"),
							ThrowableHelper.toString(t)));
		}
	}

	private void transferDynaObj2Model(DynamicObject dyna) {
		// A property counts only when the row's type declares it and its value is non-null.
		Predicate<String> pExist = prop -> dyna.getDataEntityType().getProperties().containsKey(prop)
				&& dyna.get(prop) != null;

		setId(dyna.getLong("id"));
		setModelId(defaultIfNotExist(pExist, "model", 0L, () -> dyna.getDynamicObject("model").getLong("id")));
		setEntity(defaultIfNotExist(pExist, "entity", 0L, () -> dyna.getDynamicObject("entity").getLong("id")));
		setProperty(
				defaultIfNotExist(pExist, "definedproperty", 0L,
						() -> dyna.getDynamicObject("definedproperty").getLong("id")));
		setPropertyvalue(defaultIfNotExist(pExist, "definedpropertyvalue", 0L,
				() -> dyna.getDynamicObject("definedpropertyvalue").getLong("id")));
		setRange(defaultIfNotExist(pExist, "memrangdecombo", "10", () -> dyna.getString("memrangdecombo")));
		setEffectway(defaultIfNotExist(pExist, "effectway", String.valueOf(DisEffectWayEnum.EXCEPETION.getIndex()),
				() -> dyna.getString("effectway")));
		setType(defaultIfNotExist(pExist, "type", "bcm_templateentity", () -> dyna.getString("type")));
		setTemplate(defaultIfNotExist(pExist, "template", 0L, () -> dyna.getDynamicObject("template").getLong("id")));
		// activity is read as a plain long from the row, while template is read as the id of a
		// referenced object.
		setActivity(defaultIfNotExist(pExist, "activity", 0L, () -> dyna.getLong("activity")));

	}

	/**
	 * The supplier is called only after the check passes, so reference reads never run on a null
	 * object.
	 */
	private <R> R defaultIfNotExist(Predicate<String> p, String prop, R defaultValue, Supplier<R> supplier) {
		if (!p.test(prop)) {
			return defaultValue;
		}
		return supplier.get();
	}

    /**
     * Copies model, entity, template, type and activity. The id, defined property and value, range
     * and text names stay unset, and effectway reverts to the constructor default. The source must
     * have entity, template and activity set, since their getters unbox.
     */
    public static TaskRecordTplModel clone(TaskRecordTplModel oldModel) {
    	TaskRecordTplModel tplModel = new TaskRecordTplModel();
    	tplModel.setModelId(oldModel.getModelId());
    	tplModel.setEntity(oldModel.getEntity());
    	tplModel.setTemplate(oldModel.getTemplate());
    	tplModel.setType(oldModel.getType());
    	tplModel.setActivity(oldModel.getActivity());
        return tplModel;
    }

	
}
