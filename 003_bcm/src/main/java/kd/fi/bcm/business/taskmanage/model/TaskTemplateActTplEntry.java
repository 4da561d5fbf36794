/*
 * Holds one template row of an activity: a template id, its number and an iscycletable flag.
 * loadDynaObject reads these rows from a stored collection. genDynamicObject writes them back,
 * taking the sequence from a shared counter. The owning activity reads only the first row's flag
 * to decide whether it is cycle-table.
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

/**
	* @Descrip	任务活动的模板分录
	*/
public class TaskTemplateActTplEntry extends DynaEntryObject implements ILoader<DynamicObjectCollection, List<TaskTemplateActTplEntry>, TaskTemplateActModel>{
	
	private static final long serialVersionUID = 1L;
	
	public TaskTemplateActTplEntry(TaskTemplateActModel taskTemplateAct) {
		setDataEntityNumber("bcm_tasktplactivity.entryentity_template");
	}
	
	public Long getTemplateid() {
		return (Long) get("templateid");
	}

	public void setTemplateid(Long templateid) {
		put("templateid", templateid);
	}
	
	public String getTemplatenumber() {
		return (String) get("templatenumber");
	}

	public void setTemplatenumber(String templateid) {
		put("templatenumber", templateid);
	}
	
	public boolean isCycletable() {
		return (boolean) get("iscycletable");
	}

	public void setIsCycletable(boolean iscycletable) {
		put("iscycletable", iscycletable);
	}

	@Override
	public List<TaskTemplateActTplEntry> loadDynaObject(DynamicObjectCollection t, Supplier<TaskTemplateActModel> s) {
		List<TaskTemplateActTplEntry> entries = new ArrayList<>(t.size());
		for (DynamicObject o : t) {
			TaskTemplateActTplEntry entry = new TaskTemplateActTplEntry(s.get());
			entry.setId(o.getLong("id"));
			entry.setTemplateid(o.getLong("templateid"));
			entry.setTemplatenumber(o.getString("templatenumber"));
			entry.setIsCycletable(o.getBoolean("iscycletable"));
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
	 * The flag is written as a boolean, while the owning activity writes its own flags as "1"/"0"
	 * strings.
	 */
	public DynamicObject genDynamicObject(AtomicInteger incrementer) {
		DynamicObject dyna = newSimpleDynamicObject();
		dyna.set("id", getId());
		dyna.set("seq", incrementer.getAndIncrement());
		dyna.set("templateid", getTemplateid());
		dyna.set("templatenumber", getTemplatenumber());
		dyna.set("iscycletable", isCycletable());
		return dyna;
	}
}
