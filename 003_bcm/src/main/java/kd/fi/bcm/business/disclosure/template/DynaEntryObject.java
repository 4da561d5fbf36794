/*
 * Base for entry rows: adds seq and an entry id allocated on first read, writes the entry id into
 * the entity when the entity has such a property, and is equal only to itself.
 */
package kd.fi.bcm.business.disclosure.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * @apiNote
 * 独立出来为分录对象:不是与其他模块共用基类;二次抽象使得通用相关元素共用
 */
public class DynaEntryObject extends DynaEntityObject{
	
	private static final long serialVersionUID = 1L;

	public  int getSeq() {
		// Reading seq before it is set fails when unboxing null.
		return (Integer) get("seq");
	}

	public void  setSeq(int seq) {
		put("seq", seq);
	}
	
	public long getEntryId() {
		if (get("entryId") == null) {
			setEntryId(DBServiceHelper.genLongIds(this.getDataEntityNumber(), 1)[0]);
		}
		return (Long) get("entryId");
	}
	
	public void setEntryId(long entryid) {
		put("entryId", entryid);
	}
	
	@Override
	public DynamicObject convert2SimpleDynamicObject() {
		DynamicObject o= super.convert2SimpleDynamicObject();
		if (o.getDataEntityType().getProperties().containsKey("entryId")) {
			o.set("entryId",this.getEntryId());
		}
		return o;
	}
	
	/**
	 * 分录仅与自身相等
	 */
	@Override
	public boolean equals(Object o) {
		return o==this;
	}
}
