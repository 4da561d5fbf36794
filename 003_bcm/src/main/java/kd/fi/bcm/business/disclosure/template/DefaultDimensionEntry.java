/*
 * Represents one default-member row of a disclosure template, pairing a dimension with one of its
 * members. When the template is saved, genDynamicObjectCollection writes the pair as a single
 * fidm_template.defmembentry row. When the template is loaded, loadDynaObject rebuilds one entry
 * per stored row and fetches the dimension and member from cache.
 */
package kd.fi.bcm.business.disclosure.template;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @apiNote
 * 披露模板默认成员子分录行 
 */
public class DefaultDimensionEntry extends BaseEntry implements ILoader<DynamicObjectCollection,List<DefaultDimensionEntry>,DiscTemplateModel>{
	
	private static final long serialVersionUID = 1L;

	public DefaultDimensionEntry(DiscTemplateModel template) {
		super(template);
		setDataEntityNumber("fidm_template.defmembentry"); //设定实体名
	}

	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(
			DynamicObject parent,AtomicInteger incrementer) {
		// The row carries this entry's id, generated if not yet set, plus name and number when the
		// entity type has them.
		DynamicObject dyna = this.convert2SimpleDynamicObject();
		DynamicObjectCollection coll= new DynamicObjectCollection(dyna.getDynamicObjectType(),parent);
		// The shared counter gives consecutive seq values across all entries of one save, starting
		// at 1 in DynaEntityObject's conversion.
		dyna.set("seq", incrementer.getAndIncrement());
		// The dimension's entity name is stored so that loading knows which entity to read
		// defdimension from.
		dyna.set("defdimtype", getDimension().getDataEntityNumber());    //维度基础资料实体号
		dyna.set("defdimension", getDimension().getId());
		dyna.set("defmemberid", getMember().getId());
		coll.add(dyna);
		return coll;
	}
	@Override
	protected boolean isIncludeField(Object key) {
		return super.isIncludeField(key) || "defdimtype".equals(key) || "defdimension".equals(key) || "defmemberid".equals(key);
	}
	
	@Override
	public List<DefaultDimensionEntry> loadDynaObject(DynamicObjectCollection dynamicObjects,
											Supplier<DiscTemplateModel> supplier) {
		
		List<DefaultDimensionEntry> entries = new ArrayList<>();
		for (DynamicObject o : dynamicObjects) {
			DefaultDimensionEntry entry = new DefaultDimensionEntry(supplier.get());
			entry.setId(o.getLong("id"));
			entry.setSeq(o.getInt("seq"));
			
			Dimension dimension = new Dimension();
			// defdimtype picks the entity to load from; membermodel, read from that entity, names
			// the member entity.
			DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache(
					o.getDynamicObject("defdimension").get("id"), o.getString("defdimtype"), "id,name,number,membermodel,fieldmapped");
			dimension.loadSimpleDynamicObject(dyna);
			dimension.setDataEntityNumber(dyna.getDataEntityType().getName());
			String membermodel=dyna.getString("membermodel");
			dimension.setMemberEntityNumber(membermodel);
			dimension.setFieldmapped(dyna.getString("fieldmapped"));
			entry.setDimension(dimension);
			
			Member member = new Member();
			member.setDimension(dimension);//父维度
			member.setDataEntityNumber(membermodel);
			// The member is read by the stored defmemberid from the entity that the dimension
			// names in membermodel.
			DynamicObject memberDy= BusinessDataServiceHelper.loadSingleFromCache(
					(Long)o.getLong("defmemberid"),membermodel, "id,name,number");
			member.loadSimpleDynamicObject(memberDy);
			entry.setMember(member);
			entries.add(entry);
		}
		return entries;
	}
}
