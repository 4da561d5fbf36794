/*
 * Describes a multi-select basedata picker that points at the base entity named by entity.
 * addToFront always builds an EntryFieldAp holding a MulBasedataField and appends it to the
 * entry's or area's metadata. bindCtrlMapping delegates property creation to DataEntityUtils only
 * when the sign is missing. getControl returns a MulBasedataEdit with multi-select and batch fill
 * turned on. setValue and getValue mirror a DynamicObjectCollection value into the page cache as a
 * serialized string under the element's sign, so the selected objects can be rebuilt from the
 * cache.
 */
package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class MultiBaseEditElement extends Element {

	private static final long serialVersionUID = 1L;

	private String number;
	private String entity;
	/**
	 * Only stored and returned here.
	 */
	private String seq;

	public MultiBaseEditElement(String name, String sign, String entity) {
		super();
		this.setName(name);
		this.setSign(sign);
		// The entity is passed to setBaseEntityId and is also the type used to deserialize cached
		// objects.
		this.entity = entity;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType = view.getModel().getDataEntityType();
		final DataEntityPropertyCollection props = mainEntityType.getProperties();
		if (!props.containsKey(getSign())) {
			DataEntityUtils.addMultiBasedataF7ToMainEntity(getContainer(view), mainEntityType, getSign(), getEntity(),
					view.getModel(), view);
		}
	}

	@Override
	public void addToFront() {
		// 基础资料
		MulBasedataField basedata = new MulBasedataField();
		// The entry-field metadata type is used whether the element sits in an entry or an area.
		EntryFieldAp f7Field = new EntryFieldAp();
		f7Field.setName(new LocaleString(this.getName()));
		f7Field.setKey(getSign());
		f7Field.setId(getSign());
		f7Field.setLabelDirection("true");
		f7Field.setF7MultipleSelect(true);
		basedata.setBaseEntityId(getEntity());
		basedata.setId(getSign());
		basedata.setKey(getSign());
		f7Field.setField(basedata);
		// Quick-add comes from the inherited flag, which is false unless set.
		f7Field.setQuickAddNew(this.isQuickAddNew());
		this.setDefaultStyle(f7Field);
		if (this.getEntry() != null) {
			this.getEntry().getEntryAp().getItems().add(f7Field);
		} else {
			this.getArea().getContainerap().getItems().add(f7Field);
		}
	}

	@Override
	public Control getControl(IFormView view) {
		MulBasedataEdit bsEdit = new MulBasedataEdit();
		bsEdit.setKey(getSign());
		bsEdit.setModel(view.getModel());
		bsEdit.setView(view);
		bsEdit.setF7BatchFill(true);
		bsEdit.setF7MultipleSelect(true);
		bsEdit.setFieldKey(getSign());
		bsEdit.setDraggable(this.isDragable());
		bsEdit.setDroppable(this.isDropable());
		// Each selected item is displayed through its "name" property.
		bsEdit.setDisplayProp("name");
		if (this.getEntry() != null) {
			bsEdit.setEntryKey(this.getEntry().getSign());
		}
		return bsEdit;

	}

	// 多基础资料值
	@Override
	public Object getValue(IPageCache pagecache) {
		// The in-memory value decides whether the cache is read at all.
		Object oo = super.getValue(pagecache);
		// 入缓存的多基础资料值
		String ss = pagecache.get(this.getSign());
		// The cache is used only when the in-memory value is a DynamicObjectCollection. For
		// example, a collection plus a non-empty cached string returns a new ArrayList rebuilt
		// from the cache, not the collection itself. An empty cache entry returns the collection
		// unchanged.
		if (oo instanceof DynamicObjectCollection) {
			List<DynamicObject> re = new ArrayList<>();
			if (StringUtils.isNotEmpty(ss)) {
				// 入缓存时因为窗体传值时不能传递DynamicObject类型的值, 形成List<String>并以i转二进制数组的方式存入；现在转换回来
				List<String> ress = (List<String>) ObjectSerialUtil.deSerializedBytes(ss);
				for (String s : ress) {
					// Each serialized string is turned back into an object of the configured base
					// entity type.
					re.add(ObjectSerialUtil.deSerializedToDynaObj(this.getEntity(), s));
				}
				return re;
			}
		}
		return oo;

	}

	@Override
	public void setValue(IPageCache pagecache, Object value) {
		super.setValue(pagecache, value);
		// Only collection values reach the cache, so setting null leaves any cached string in
		// place. Page.clearOldValue clears that entry itself.
		if (value instanceof DynamicObjectCollection) {
			pagecache.put(this.getSign(),
					ObjectSerialUtil.toSerializedToDynaObj((DynamicObjectCollection) value));
		}
	}
}
