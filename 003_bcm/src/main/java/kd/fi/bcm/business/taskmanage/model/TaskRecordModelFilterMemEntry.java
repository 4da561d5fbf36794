/*
 * Represents one dimension-member pair of a task record's member combination. loadDynaObject reads
 * each row and also copies the dimension's number and, where present, its membermodel.
 * TaskRecordModel.getFilterMemberInfo uses those two values to key the map and to look members up.
 * genDynamicObjectCollection writes back only seq, dimension and member, as a single-row
 * collection under a parent.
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
 * 委托任务记录中的成员组合实体
 *
 */
public class TaskRecordModelFilterMemEntry extends DynaEntryObject
	implements ILoader<DynamicObjectCollection, List<TaskRecordModelFilterMemEntry>, TaskRecordModel> {
	
	private static final long serialVersionUID = 1L;

	public TaskRecordModelFilterMemEntry(TaskRecordModel taskRecordModel) {
		setDataEntityNumber("bcm_taskrecord.filtermemberentry");
	}
	/**
	 * 维度
	 * 
	 * @return
	 */
	public Long getDimensionId() {
		return (Long) get("dimension");
	}

	public void setDimensionId(Long dimensionId) {
		put("dimension", dimensionId);
	}
	
	/**
	 * 成员
	 *
	 * @return
	 */
	public Long getMemberId() {
		return (Long) get("member");
	}
	
	public void setMemberId(Long dimensionId) {
		put("member", dimensionId);
	}
	
	/**
	 * 维度number
	 * 
	 * @return
	 */
	public String getDimensionNumber() {
		return (String) get("dimensionnumber");
	}

	public void setDimensionNumber(String dimensionNumber) {
		put("dimensionnumber", dimensionNumber);
	}

	/**
	 * 维度的membermodel
	 * 
	 * @return
	 */
	public String getDimensionMembermodel() {
		// Null when the row's dimension type had no membermodel property, since the loader then
		// leaves it unset.
		String country = (String) get("dimensionmembermodel");
		
		return country;
	}

	public void setDimensionMembermodel(String dimensionMembermodel) {
		put("dimensionmembermodel", dimensionMembermodel);
	}


	@Override
	public List<TaskRecordModelFilterMemEntry> loadDynaObject(DynamicObjectCollection dynamicObjects,
			Supplier<TaskRecordModel> s) {
		
		List<TaskRecordModelFilterMemEntry> entries = new ArrayList<>();
		for (DynamicObject dyna : dynamicObjects) {
			TaskRecordModelFilterMemEntry entry = new TaskRecordModelFilterMemEntry(s.get());
			entry.setId(dyna.getLong("id"));
			// The dimension is read both by reference id and as a whole object for its number, so
			// every row must carry a non-null dimension.
			entry.setDimensionId(dyna.getLong("dimension.id"));
			entry.setMemberId(dyna.getLong("member"));
			entry.setDimensionNumber(dyna.getDynamicObject("dimension").getString("number"));
			// membermodel is copied only when the dimension's type declares it.
			if (dyna.getDynamicObject("dimension").getDynamicObjectType().getProperties().
					containsKey("membermodel")) {
				entry.setDimensionMembermodel(dyna.getDynamicObject("dimension").getString("membermodel"));
			}
			
			entries.add(entry);
		}
		return entries;
	}
	
	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
		DynamicObject dyna = this.convert2SimpleDynamicObject();
		DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
		dyna = this.newSimpleDynamicObject();
		// The incrementer numbers rows across successive calls, one seq per call. The dimension
		// number and membermodel are not written, since they are taken from the dimension when the
		// row is loaded.
		dyna.set("seq", incrementer.getAndIncrement());
		dyna.set("dimension", this.getDimensionId());
		dyna.set("member", this.getMemberId());
        coll.add(dyna);
        return coll;
	}

}
