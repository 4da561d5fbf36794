/*
 * Represents one row of a task record's activity/template entry: activity id, template id and
 * cycle-table flag. loadDynaObject builds these rows from a stored collection, and
 * genDynamicObjectCollection writes one back as a single-row collection under a parent object.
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
 * 委托任务记录中的活动、模板、循环表实体
 * 
 *
 */
public class TaskRecordModelActTplEntry extends DynaEntryObject
	implements ILoader<DynamicObjectCollection, List<TaskRecordModelActTplEntry>, TaskRecordModel> {
	
	private static final long serialVersionUID = 1L;

	public TaskRecordModelActTplEntry(TaskRecordModel taskRecordModel) {
		setDataEntityNumber("bcm_taskrecord.acttemplateentry");
	}
	
	/**
	 * 活动
	 * 
	 * @return
	 */
	public Long getActivityId() {
		return (Long) get("activity");
	}

	public void setActivityId(Long activityId) {
		put("activity", activityId);
	}

	/**
	 * 模板
	 * 
	 * @return
	 */
	public Long getTemplateId() {
		return (Long) get("template");
	}

	public void setTemplateId(Long templateId) {
		put("template", templateId);
	}

	/**
	 * 循环表
	 * 
	 * @return
	 */
	public boolean isCycleTable() {
		// Unboxes the stored flag, so it must have been set, as loadDynaObject always does.
		return (boolean) get("iscycletable");
	}

	public void setCycleTable(boolean isCycleTable) {
		put("iscycletable", isCycleTable);
	}
	
	@Override
	public List<TaskRecordModelActTplEntry> loadDynaObject(DynamicObjectCollection dynamicObjects,
			Supplier<TaskRecordModel> s) {
		List<TaskRecordModelActTplEntry> entries = new ArrayList<>();
		// Builds one entry per row in collection order, calling the supplier once per row. The
		// activity comes through its reference id and the template as a plain long value.
		for (DynamicObject dyna : dynamicObjects) {
			TaskRecordModelActTplEntry taskRecordModelActTplEntry = new TaskRecordModelActTplEntry(s.get());
			taskRecordModelActTplEntry.setId(dyna.getLong("id"));
			taskRecordModelActTplEntry.setActivityId(dyna.getLong("activity.id"));
			taskRecordModelActTplEntry.setTemplateId(dyna.getLong("template"));
			taskRecordModelActTplEntry.setCycleTable(dyna.getBoolean("iscycletable"));
			taskRecordModelActTplEntry.setSeq(dyna.getInt("seq"));
            entries.add(taskRecordModelActTplEntry);
        }
        return entries;
	}

	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
		// The converted object is used only for its type; the row that is actually added is a
		// fresh object.
		DynamicObject dyna = this.convert2SimpleDynamicObject();
		DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
		dyna = this.newSimpleDynamicObject();
		// The shared incrementer numbers rows across calls: an incrementer at 3 gives this row seq
		// 3 and leaves 4 for the next entry. The entry id is not written.
		dyna.set("seq", incrementer.getAndIncrement());
		dyna.set("activity", this.getActivityId());
		dyna.set("template", this.getTemplateId());
		dyna.set("iscycletable", this.isCycleTable());
        coll.add(dyna);
        return coll;
	}

}
