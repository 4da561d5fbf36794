/*
 * Models a base-data selector field whose options come from the configured entity. addToFront
 * builds an EntryFieldAp holding a BasedataField and appends it to the owning entry's container,
 * or to the area's container when there is no entry. bindCtrlMapping registers the field on the
 * view's main entity when it is missing, and getControl builds the runtime BasedataEdit. Values go
 * through the superclass page-cache storage; a DynamicObject value is also cached in serialized
 * form under a "pe"-prefixed key so that getValue can rebuild it.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class BaseEditElement extends Element {
	private static final long serialVersionUID = 1L;
	private String number;
	private String entity;
	private String seq;
	private String displayProp;

	public BaseEditElement(String name, String sign, String entity) {
		this.setName(name);
		this.setSign(sign);
		this.entity = entity;
	}

	public void setDisplayProp(String displayProp) {
		this.displayProp = displayProp;
	}

	/**
	 * Falls back to "name" when no display property is set or it is empty.
	 */
	public String getDisplayProp() {
		if (StringUtils.isEmpty(displayProp)) {
			return "name";
		}
		return displayProp;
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
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		// Registers only when the main entity has no property with this sign, so repeated calls do
		// not add the field twice.
		if (!props.containsKey(getSign())) {
			DataEntityUtils.addBasedataF7ToMainEntity(getContainer(view), mainEntityType, getSign(), getEntity(),
					view.getModel(), view);
		}
	}

	@Override
	public void addToFront() {
		BasedataField basedata = new BasedataField();
		EntryFieldAp f7Field = new EntryFieldAp();
		f7Field.setName(new LocaleString(this.getName()));
		f7Field.setKey(getSign());
		f7Field.setLabelDirection("true");
		f7Field.setId(getSign());
		if (getVisible() != null) {
			f7Field.setVisible(getVisible());
		}
		basedata.setId(getSign());
		basedata.setKey(getSign());
		basedata.setBaseEntityId(getEntity());
		basedata.setViewDetail(false);
		basedata.setDisplayProp(getDisplayProp());
		basedata.setBasedataEditStyle(getBasedataEditStyle());
		f7Field.setLock(getLock());
		f7Field.setField(basedata);
		f7Field.setQuickAddNew(isQuickAddNew());

		this.setDefaultStyle(f7Field);
		// Inside an entry the field goes into the entry's container; otherwise it goes into the
		// area's panel, which needs the element to have been added to an Area first.
		if (getEntry() != null) {
			getEntry().getEntryAp().getItems().add(f7Field);
		} else {
			getArea().getContainerap().getItems().add(f7Field);
		}
	}

	@Override
	public Control getControl(IFormView view) {
		BasedataEdit bsEdit = new BasedataEdit();
		bsEdit.setKey(getSign());
		bsEdit.setModel(view.getModel());
		bsEdit.setView(view);
		bsEdit.setFieldKey(getSign());
		bsEdit.setDisplayProp("name");
		if (getEntry() != null) {
			bsEdit.setEntryKey(getEntry().getSign());
		}
		return bsEdit;
	}

	@Override
	public Object getValue(IPageCache pagecache) {
		// The superclass value decides the result: only when it is a DynamicObject and a non-empty
		// serialized string exists is a new object of the configured entity rebuilt from that
		// string; otherwise the superclass value is returned unchanged.
		Object oo = super.getValue(pagecache);

		String ss = pagecache.get(this.getValueSign());
		if (oo instanceof DynamicObject && (StringUtils.isNotEmpty(ss))) {
			return ObjectSerialUtil.deSerializedToDynaObj(getEntity(), ss);
		}
		return oo;
	}

	@Override
	public void setValue(IPageCache pagecache, Object value) {
		super.setValue(pagecache, value);
		// Only DynamicObject values get the serialized companion entry that getValue reads back.
		if (value instanceof DynamicObject) {
			pagecache.put(this.getValueSign(), ObjectSerialUtil.toSerializedToDynaObj((DynamicObject) value));
		}
	}

	/**
	 * Page-cache key of the serialized copy, e.g. sign "org" gives "peorg".
	 */
	private String getValueSign() {
		return "pe" + getSign();
	}

}
