/*
 * Represents a task template record as a property map with header fields and four child lists:
 * filter dimensions, scenes, distribution dimensions and activities. dynToModel loads the record
 * by id or takes a given object, then transferDynaObj2Model copies each field that is present and
 * non-null, falling back to a default otherwise. It then appends child entries built by each entry
 * class's loadDynaObject, with this template as their parent. Any failure while loading is
 * rethrown as a KDBizException that names the template number. genActDynamicObject goes the other
 * way for activities, sharing one counter across them.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.ThrowableHelper;

public class TaskTemplateModel extends DynaEntityObject implements ISupportGZip {
	private static final long serialVersionUID = 1L;

	public TaskTemplateModel() {
		setDataEntityNumber("bcm_tasktemplate");
		// The four child lists start empty so loading can addAll into them and the list getters
		// return non-null before any load.
		put("filterdim", new ArrayList(8));
		put("scene", new ArrayList(8));
		put("entryentity_disdim", new ArrayList(8));
		put("entryentity_act", new ArrayList(8));
	}
	
	public void setModelId(long modelId) {
		put("model", modelId);
	}
	
	public long getModelId() {
		// Unlike the other id getters, an unset model gives 0 instead of failing when a null is
		// unboxed.
		return get("model") == null ? 0L : (Long)get("model");
	}
	
	public long getCreatorId() {
		// Unboxes the stored Long, so reading before the value is set throws NullPointerException;
		// after loading it holds at least 0.
		return (Long)get("creator");
	}
	
	public void setCreatorId(long creatorId) {
		put("creator", creatorId);
	}
	
	
	public Date getCreateTime() {
		return (Date)get("createtime");
	}
	
	public void setCreateTime(Date createTime) {
		put("createtime", createTime);
	}
	
	public long getModifierId() {
		return (Long)get("modifier");
	}
	
	public void setModifierId(long modifierId) {
		put("modifier", modifierId);
	}
	
	public Date getModifyTime() {
		// Stored under "modifyTime", while loading reads the source's "modifytime" and passes it
		// through the setter, so the two stay consistent.
		return (Date)get("modifyTime");
	}
	
	public void setModifyTime(Date modifyTime) {
		put("modifyTime", modifyTime);
	}
	
	public long getEnableuserId() {
		return (Long)get("enableuser");
	}
	
	public void setEnableuserId(long enableuserId) {
		put("enableuser", enableuserId);
	}
	
	public Date getEnableTime() {
		return (Date)get("enabletime");
	}
	
	public void setEnableTime(Date enableTime) {
		put("enabletime", enableTime);
	}
	
	public EnableEnum getEnable() {
		// Any value other than "1", including null, maps to DISABLE.
		return EnableEnum.getStatus((String)get("enable"));
	}
	
	public void setEnable(String enable) {
		put("enable", enable);
	}
	
	public TypeEnum getType() {
		// Any code other than "1", including null, maps to MERGE.
		return TypeEnum.getEnum((String)get("type"));
	}
	
	public void setType(String type) {
		put("type", type);
	}
	
	public String getRemark() {
		return (String)get("remark");
	}
	
	public void setRemark(String remark) {
		put("remark", remark);
	}
	
	public String getDisdimensionentity() {
		return (String)get("disdimensionentity");
	}
	
	public void setDisdimensionentity(String disdimensionentity) {
		put("disdimensionentity", disdimensionentity);
	}
	
	public Long getComeFrom() {
		return (Long)get("comefrom");
	}
	
	public void setComeFrom(Long comefrom) {
		put("comefrom", comefrom);
	}
	
	public List<TaskTemplateFilterdim> getTaskTemplateFilterdim() {
		return (List<TaskTemplateFilterdim>)get("filterdim");
	}
	
	public void setTaskTemplateFilterdim(List<TaskTemplateFilterdim> filterdim) {
		put("filterdim", filterdim);
	}
	
	public List<TaskTemplateScene> getTaskTemplateScene() {
		return (List<TaskTemplateScene>)get("scene");
	}
	
	public void setTaskTemplateScene(List<TaskTemplateScene> scene) {
		put("scene", scene);
	}
	
	public List<TaskTemplateDisdimEntry> getTaskTemplateDisdim() {
		return (List<TaskTemplateDisdimEntry>)get("entryentity_disdim");
	}
	
	public void setTaskTemplateDisdim(List<TaskTemplateDisdimEntry> disdim) {
		put("entryentity_disdim", disdim);
	}
	
	public List<TaskTemplateActModel> getTaskTemplateAct() {
		return (List<TaskTemplateActModel>)get("entryentity_act");
	}
	
	public void setTaskTemplateAct(List<TaskTemplateActModel> act) {
		put("entryentity_act", act);
	}
	
	public void loadDynaObj2Model(DynamicObject dyna)
	{
		try {
			transferDynaObj2Model(dyna);
		}catch(Throwable ex) {
			// Any error, including a NullPointerException from an unexpected null, becomes a
			// KDBizException carrying the record number and the cause's text.
			throw new KDBizException(String.format("load [%s] template to model error!\n %s", dyna.getString("number"), ThrowableHelper.toString(ex)));
		}
	}
	
	private void transferDynaObj2Model(DynamicObject dyna)
	{
		// A property counts only if the entity type declares it and its value is non-null, so a
		// field missing from the loaded type and a null field both take the default; for example,
		// no "remark" property gives remark "".
		Predicate<String> pexist = prop -> dyna.getDataEntityType().getProperties().containsKey(prop) && dyna.get(prop) != null;
		setId(dyna.getLong("id"));
		setName(defaultIfNotExist(pexist, "name", "", () -> dyna.getString("name")));
		setNumber(defaultIfNotExist(pexist, "number", "", () -> dyna.getString("number")));
		// Reference fields keep the referenced object's id; the supplier runs only after the check
		// passes, so getDynamicObject is never called on an absent reference.
		setModelId(defaultIfNotExist(pexist, "model", 0L, () -> dyna.getDynamicObject("model").getLong("id")));
		setCreateTime(defaultIfNotExist(pexist, "createtime", null, () -> dyna.getDate("createtime")));
		setCreatorId(defaultIfNotExist(pexist, "creator", 0L, () -> dyna.getDynamicObject("creator").getLong("id")));
		setModifierId(defaultIfNotExist(pexist, "modifier", 0L, () -> dyna.getDynamicObject("modifier").getLong("id")));
		setModifyTime(defaultIfNotExist(pexist, "modifytime", null, () -> dyna.getDate("modifytime")));
		setEnableuserId(defaultIfNotExist(pexist, "enableuser", 0L, () -> dyna.getDynamicObject("enableuser").getLong("id")));
		setEnableTime(defaultIfNotExist(pexist, "enabletime", null, () -> dyna.getDate("enabletime")));
		// Enable and type both default to "1", which the enum lookups read as ENABLE and REPORT.
		setEnable(defaultIfNotExist(pexist, "enable", "1", () -> dyna.getString("enable")));
		setType(defaultIfNotExist(pexist, "type", "1", () -> dyna.getString("type")));
		setRemark(defaultIfNotExist(pexist, "remark", "", () -> dyna.getString("remark")));
		setDisdimensionentity(defaultIfNotExist(pexist, "disdimensionentity", "", () -> dyna.getString("disdimensionentity")));
		setComeFrom(defaultIfNotExist(pexist, "comefrom", 0L, () -> dyna.getDynamicObject("comefrom").getLong("id")));
		
		// Entries are appended rather than replaced, so loading twice into the same instance
		// duplicates children; each child receives this model as its parent through the supplier.
		if (pexist.test("filterdim")) {
			getTaskTemplateFilterdim().addAll(new TaskTemplateFilterdim(this).loadDynaObject(dyna.getDynamicObjectCollection("filterdim"), () -> {return this;}));
		}
		if (pexist.test("scene")) {
			getTaskTemplateScene().addAll(new TaskTemplateScene(this).loadDynaObject(dyna.getDynamicObjectCollection("scene"), () -> {return this;}));
		}
		if (pexist.test("entryentity_disdim")) {
			getTaskTemplateDisdim().addAll(new TaskTemplateDisdimEntry(this).loadDynaObject(dyna.getDynamicObjectCollection("entryentity_disdim"), () -> {return this;}));
		}
		if (pexist.test("entryentity_act")) {
			getTaskTemplateAct().addAll(new TaskTemplateActModel(this).loadDynaObject(dyna.getDynamicObjectCollection("entryentity_act"), () -> {return this;}));
		}
	}
	
	/**
	 * The supplier runs lazily, only when the predicate passes; the default value itself is
	 * evaluated by the caller beforehand.
	 */
	private <R> R defaultIfNotExist(Predicate<String> p, String prop, R defaultValue, Supplier<R> supplier) {
		if (!p.test(prop))
			return defaultValue;
		else
			return supplier.get();
	}
	
	public List<DynamicObject> genActDynamicObject(){
		List<DynamicObject> list = new ArrayList<>(getTaskTemplateAct().size());
		// One counter starting at 1 is passed to every activity in list order, so the activities
		// draw on a shared sequence instead of each restarting.
		AtomicInteger incrementer = new AtomicInteger(1);
		for (TaskTemplateActModel actModel : getTaskTemplateAct()) {
			list.add(actModel.genDynamicObject(incrementer));
		}
		return list;
	}
	
	public enum EnableEnum{
		ENABLE("1"),
		DISABLE("0");
		
		private final String statusValue;
		
		private EnableEnum(String statusValue) {
			this.statusValue = statusValue;
		}
		
		public String getStatusValue() {
			return this.statusValue;
		}
		
		public static EnableEnum getStatus(String statusValue) {
			return "1".equals(statusValue) ? ENABLE : DISABLE;
		}
	}
	
	public enum TypeEnum{
		REPORT("1"),
		MERGE("2");
		
		private final String code;
		
		private TypeEnum(String code) {
			this.code = code;
		}
		
		public String getCode() {
			return this.code;
		}
		
		public static TypeEnum getEnum(String code) {
			return "1".equals(code) ? REPORT : MERGE;
		}
	}
	
	public enum DismodeEnum{
		DEFAULT("1"),//默认
		ASSIGN("2"),//指定分录
		PERMCLASS("3");//权限分类
		
		private final String code;
		
		private DismodeEnum(String code) {
			this.code = code;
		}
		
		public String getCode() {
			return this.code;
		}
		
		public static DismodeEnum getEnum(String code) {
			// Any code other than "1" or "2", including null, maps to PERMCLASS.
			if("1".equals(code)) {
				return DEFAULT;
			} else if("2".equals(code)) {
				return ASSIGN;
			}
			return PERMCLASS;
		}
	}
	
	public enum UserTypeEnum{
		USER(1),
		GROUP(2);
		
		private final int code;
		
		private UserTypeEnum(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return this.code;
		}
		
		public static UserTypeEnum getEnum(int code) {
			// Any code other than 1 maps to GROUP.
			return 1 == code ? USER : GROUP;
		}
	}
	
	public boolean isEnable() {
		return this.getEnable() == EnableEnum.ENABLE;
	}
	
	public boolean isReportTask() {
		return this.getType() == TypeEnum.REPORT;
	}
	
	public static TaskTemplateModel dynToModel(Long taskTemplateId) {
		// Reads the single bcm_tasktemplate record with this id, then converts it through the
		// object overload.
		DynamicObject dyna = BusinessDataServiceHelper.loadSingle(taskTemplateId, "bcm_tasktemplate");
		return dynToModel(dyna);
	}
	
	public static TaskTemplateModel dynToModel(DynamicObject dyna) {
		TaskTemplateModel model = new TaskTemplateModel();
		model.loadDynaObj2Model(dyna);
		return model;
	}
}
