/*
 * Models a user task info record from bcm_usertaskinfo as a property map holding header fields,
 * ids and two linked models. dynToModel loads by id, takes one object, or maps an array element by
 * element. Loading copies fields that are present and non-null, using defaults for the rest, then
 * converts the referenced activity and user task into full models through their own dynToModel
 * methods. Any failure is rethrown as a KDBizException naming the record id.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.util.ThrowableHelper;

public class UserTaskInfoModel extends DynaEntityObject {
	private static final long serialVersionUID = 1L;
	
	public UserTaskInfoModel() {
		setDataEntityNumber("bcm_usertaskinfo");
	}
	
	/**
	 * This and the other primitive getters unbox the stored value, so reading a key that was never
	 * set throws NullPointerException; after loading, every such key holds at least its default.
	 */
	public long getCreatorId() {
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
		// Stored under "modifyTime", while loading reads "modifytime" and passes it through the
		// setter, so the key stays consistent.
		return (Date)get("modifyTime");
	}
	
	public void setModifyTime(Date modifyTime) {
		put("modifyTime", modifyTime);
	}
	
	public long getUsertask() {
		return (Long)get("usertask");
	}
	
	public void setUsertask(long usertask) {
		put("usertask", usertask);
	}
	
	public long getActivity() {
		return (Long)get("activity");
	}
	
	public void setActivity(long activity) {
		put("activity", activity);
	}
	
	public String getStatus() {
		return (String)get("status");
	}
	
	public void setStatus(String status) {
		put("status", status);
	}
	
	public int getExecuteseq() {
		return (Integer)get("executeseq");
	}
	
	public void setExecuteseq(int executeseq) {
		put("executeseq", executeseq);
	}
	
	public TaskTemplateActModel getActivityModel() {
		return (TaskTemplateActModel)get("activitymodel");
	}
	
	public void setActivityModel(TaskTemplateActModel activityModel) {
		put("activitymodel", activityModel);
	}
	
	public UserTaskModel getUserTaskModel() {
		return (UserTaskModel)get("usertaskmodel");
	}
	
	public void setUserTaskModel(UserTaskModel userTaskModel) {
		put("usertaskmodel", userTaskModel);
	}
	
	public void loadDynaObj2Model(DynamicObject dyna)
	{
		try {
			transferDynaObj2Model(dyna);
		}catch(Throwable ex) {
			// The message names the record by its id, and the cause's text is appended.
			throw new KDBizException(String.format("load [%s] usertaskinfo to model error!\n %s", dyna.getString("id"), ThrowableHelper.toString(ex)));
		}
	}
	
	private void transferDynaObj2Model(DynamicObject dyna)
	{
		// A property counts only if the type declares it and its value is non-null, so both cases
		// take the default shown on each line.
		Predicate<String> pexist = prop -> dyna.getDataEntityType().getProperties().containsKey(prop) && dyna.get(prop) != null;
		setId(dyna.getLong("id"));
		setCreateTime(defaultIfNotExist(pexist, "createtime", null, () -> dyna.getDate("createtime")));
		setCreatorId(defaultIfNotExist(pexist, "creator", 0L, () -> dyna.getDynamicObject("creator").getLong("id")));
		setModifierId(defaultIfNotExist(pexist, "modifier", 0L, () -> dyna.getDynamicObject("modifier").getLong("id")));
		setModifyTime(defaultIfNotExist(pexist, "modifytime", null, () -> dyna.getDate("modifytime")));
		// Only the referenced object's id is kept here; the full model is built separately below.
		setUsertask(defaultIfNotExist(pexist, "usertask", 0L, () -> dyna.getDynamicObject("usertask").getLong("id")));
		setActivity(defaultIfNotExist(pexist, "activity", 0L, () -> dyna.getDynamicObject("activity").getLong("id")));
		setStatus(defaultIfNotExist(pexist, "status", "", () -> dyna.getString("status")));
		// A missing sequence gives 0, so the int getter never unboxes null after loading.
		setExecuteseq(defaultIfNotExist(pexist, "executeseq", 0, () -> dyna.getInt("executeseq")));
		
		// When a reference is absent, a blank TaskTemplateActModel with a null parent and an empty
		// UserTaskModel are stored instead, so these getters return non-null. Both defaults are
		// constructed on every load, even when the reference exists, because arguments are
		// evaluated before defaultIfNotExist is called.
		setActivityModel(defaultIfNotExist(pexist, "activity", new TaskTemplateActModel(null), () -> TaskTemplateActModel.dynToModel(dyna.getDynamicObject("activity"))));
		setUserTaskModel(defaultIfNotExist(pexist, "usertask", new UserTaskModel(), () -> UserTaskModel.dynToModel(dyna.getDynamicObject("usertask"))));
		
	}
	
	private <R> R defaultIfNotExist(Predicate<String> p, String prop, R defaultValue, Supplier<R> supplier) {
		if (!p.test(prop))
			return defaultValue;
		else
			return supplier.get();
	}
	
	public static UserTaskInfoModel dynToModel(Long usertaskinfoId) {
		// Reads the single bcm_usertaskinfo record with this id, then converts it through the
		// object overload.
		DynamicObject dyna = BusinessDataServiceHelper.loadSingle(usertaskinfoId, "bcm_usertaskinfo");
		return dynToModel(dyna);
	}
	
	public static UserTaskInfoModel dynToModel(DynamicObject dyna) {
		UserTaskInfoModel model = new UserTaskInfoModel();
		model.loadDynaObj2Model(dyna);
		return model;
	}
	
	public static List<UserTaskInfoModel> dynToModel(DynamicObject[] dynas) {
		// The list is sized to the array and keeps its order; a null array throws, and a failing
		// element stops the whole conversion.
		List<UserTaskInfoModel> list = new ArrayList(dynas.length);
		for(DynamicObject dyna : dynas) {
			list.add(dynToModel(dyna));
		}
		return list;
	}
}
