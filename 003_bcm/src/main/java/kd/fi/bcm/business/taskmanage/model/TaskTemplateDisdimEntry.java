/*
 * Holds one row of a task template's disdim entry: a dimension id, a member id, a property value
 * and an integer range. The owning template is kept in the same property map. Loading copies every
 * column, including seq. Writing emits the entry as a single-row collection under a parent,
 * reusing that stored seq instead of renumbering.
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

public class TaskTemplateDisdimEntry extends DynaEntryObject implements ILoader<DynamicObjectCollection, List<TaskTemplateDisdimEntry>, TaskTemplateModel>{

	private static final long serialVersionUID = 1L;

	/**
	 * The owning template is stored under "taskTemplate" in the same map as the row values.
	 */
	public TaskTemplateDisdimEntry(TaskTemplateModel taskTemplate) {
		put("taskTemplate", taskTemplate);
		setDataEntityNumber("bcm_tasktemplate.entryentity_disdim");
	}

	public Long getDisdimensionid() {
		return (Long) get("disdimensionid");
	}

	public void setDisdimensionid(Long disdimensionid) {
		put("disdimensionid", disdimensionid);
	}

	public Long getMemberid() {
		return (Long) get("memberid");
	}

	public void setMemberid(Long memberid) {
		put("memberid", memberid);
	}

	public Long getPropertyvalue() {
		return (Long) get("propertyvalue");
	}

	public void setPropertyvalue(Long propertyvalue) {
		put("propertyvalue", propertyvalue);
	}

	public int getRange() {
		return (int) get("range");
	}

	public void setRange(int range) {
		put("range", range);
	}

	@Override
	public List<TaskTemplateDisdimEntry> loadDynaObject(DynamicObjectCollection t, Supplier<TaskTemplateModel> s) {
		// seq is copied from the stored row, unlike the activity's child entries, which are
		// renumbered when written.
		List<TaskTemplateDisdimEntry> entries = new ArrayList<>();
		for (DynamicObject o : t) {
			TaskTemplateDisdimEntry entry = new TaskTemplateDisdimEntry(s.get());
			entry.setId(o.getLong("id"));
			entry.setSeq(o.getInt("seq"));
			entry.setDisdimensionid(o.getLong("disdimensionid"));
			entry.setMemberid(o.getLong("memberid"));
			entry.setPropertyvalue(o.getLong("propertyvalue"));
			entry.setRange(o.getInt("range"));
			entries.add(entry);
		}
		return entries;
	}

	@Override
	public DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
		DynamicObjectCollection coll = new DynamicObjectCollection(convert2SimpleDynamicObject().getDynamicObjectType(),
				parent);
		DynamicObject dyna = newSimpleDynamicObject();
		dyna.set("id", getId());
		dyna.set("seq", getSeq());
		dyna.set("disdimensionid", getDisdimensionid());
		dyna.set("memberid", getMemberid());
		dyna.set("propertyvalue", getPropertyvalue());
		dyna.set("range", getRange());
		coll.add(dyna);
		return coll;
	}
}
