/*
 * Holds one message-recipient row of an activity: a user type code and a user id. loadDynaObject
 * builds one entry per stored row. genDynamicObject writes an entry back, taking its sequence from
 * a counter supplied by the caller.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.DynaEntryObject;
import kd.fi.bcm.business.template.model.ILoader;

public class TaskTemplateActMsgEntry extends DynaEntryObject implements ILoader<DynamicObjectCollection, List<TaskTemplateActMsgEntry>, TaskTemplateActModel>{

	private static final long  serialVersionUID = 1L;

	public TaskTemplateActMsgEntry(TaskTemplateActModel taskTemplateAct) {
		setDataEntityNumber("bcm_tasktplactivity.entryentity_msg");
	}
	
	public TaskTemplateModel.UserTypeEnum getUsertype() {
		// The stored Integer is mapped to the user-type enum on each read, while setUsertype
		// stores the raw code.
		return TaskTemplateModel.UserTypeEnum.getEnum((Integer) get("usertype"));
	}

	public void setUsertype(int usertype) {
		put("usertype", usertype);
	}
	
	public Long getUser() {
		return (Long) get("user");
	}

	public void setUser(Long user) {
		put("user", user);
	}
	
	@Override
	public List<TaskTemplateActMsgEntry> loadDynaObject(DynamicObjectCollection t, Supplier<TaskTemplateActModel> s) {
		List<TaskTemplateActMsgEntry> entries = new ArrayList<>(t.size());
		for (DynamicObject o : t) {
			TaskTemplateActMsgEntry entry = new TaskTemplateActMsgEntry(s.get());
			entry.setId(o.getLong("id"));
			entry.setUsertype(o.getInt("usertype"));
			entry.setUser(o.getLong("user"));
			entries.add(entry);
		}
		return entries;
	}

	@Override
	public DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
		DynamicObjectCollection coll = new DynamicObjectCollection(convert2SimpleDynamicObject().getDynamicObjectType(),
				parent);
		DynamicObject dyna = genDynamicObject(incrementer);
		coll.add(dyna);
		return coll;
	}

	
	/**
	 * seq takes the counter's value before it advances, so a counter started at 1 numbers
	 * successive rows 1, 2, 3.
	 */
	public DynamicObject genDynamicObject(AtomicInteger incrementer) {
		DynamicObject dyna = newSimpleDynamicObject();
		dyna.set("id", getId());
		dyna.set("seq", incrementer.getAndIncrement());
		dyna.set("usertype", getUsertype().getCode());
		dyna.set("user", getUser());
		return dyna;
	}

}
