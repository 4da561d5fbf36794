/*
 * Holds one filter-dimension entry of a task template as a keyed property map and converts it to
 * and from platform dynamic objects. loadDynaObject turns each loaded row's pkid and
 * fbasedataid_id into a new entry whose parent comes from the supplier. genDynamicObjectCollection
 * writes this entry's id and base data id back as a one-row collection under the given parent.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.fi.bcm.business.template.model.DynaEntryObject;
import kd.fi.bcm.business.template.model.ILoader;

public class TaskTemplateFilterdim extends DynaEntryObject implements ILoader<DynamicObjectCollection
		, List<TaskTemplateFilterdim>, TaskTemplateModel> {
	private static final long serialVersionUID = 1L;
	
	public TaskTemplateFilterdim(TaskTemplateModel taskTemplate) {
		// The parent template is kept under "taskTemplate" so an entry can reach it, and the
		// entity number names the "filterdim" entry of bcm_tasktemplate that later object creation
		// uses.
		put("taskTemplate", taskTemplate);
		setDataEntityNumber("bcm_tasktemplate.filterdim");
	}
	
	public Long getBasedataid() {
		return (Long)get("fbasedataid_id");
	}
	
	public void setBasedataid(Long basedataid) {
		put("fbasedataid_id", basedataid);
	}
	
	
	@Override
	public List<TaskTemplateFilterdim> loadDynaObject(DynamicObjectCollection dynaEntries,
			Supplier<TaskTemplateModel> taskTemplateSupplier) {
		List<TaskTemplateFilterdim> entries = new ArrayList<TaskTemplateFilterdim>();
		// Leaves the receiving instance unchanged; the supplier is called once per row, and an
		// empty collection gives an empty list.
		for (DynamicObject dynaEntry : dynaEntries) {
			TaskTemplateFilterdim entry = new TaskTemplateFilterdim(taskTemplateSupplier.get());
			entry.setId(dynaEntry.getLong("pkid"));
			entry.setBasedataid(dynaEntry.getLong("fbasedataid_id"));
			entries.add(entry);
		}
		return entries;
	}


	@Override
	public DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
		// The incrementer is unused, and the collection always holds exactly one row.
		DynamicObjectCollection coll = new DynamicObjectCollection(ORM.create().newDynamicObject(getDataEntityNumber()).getDynamicObjectType(), parent);
		
		DynamicObject dyna = ORM.create().newDynamicObject(getDataEntityNumber());
		dyna.set("pkid", getId());
		dyna.set("fbasedataid_id", getBasedataid());
		coll.add(dyna);
		
		return coll;
	}
}
