/*
 * Models a drop-down field whose options come from a list of ComboItems. addToFront builds a
 * FieldAp holding a ComboField and applies the element's title visibility, width and must-input
 * flag, then appends it to the entry or area container. getControl builds the runtime ComboEdit
 * with the same item list. When the main entity lacks the key, bindCtrlMapping adds a text
 * property, combo field metadata and a runtime control to the live container.
 */
package kd.fi.bcm.business.page.model;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;

public class ComboEditElement extends Element {
	private static final long serialVersionUID = 1L;

	private List<ComboItem> items;
	/**
	 * Both flags default to true, so the title is shown and input is required unless they are
	 * changed.
	 */
	private boolean showTitle = true;
	private boolean mustinput = true;

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public boolean isMustinput() {
		return mustinput;
	}

	public void setMustinput(boolean mustinput) {
		this.mustinput = mustinput;
	}

	@Override
	public Control getControl(IFormView view) {
		ComboEdit edit = new ComboEdit();
		edit.setKey(getSign());
		edit.setModel(view.getModel());
		edit.setView(view);
		// The list is handed over as it is, so the runtime options come from this element and not
		// from field metadata.
		edit.setComboItems(this.getItems());
		if (getEntry() != null) {
			edit.setEntryKey(getEntry().getSign());
		}
		return edit;
	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType = view.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		if (!props.containsKey(getSign())) {
			addComboFieldToMainEntity(getContainer(view),
					mainEntityType, entityMeta, getSign(), 
					view.getModel(), view);
		}
	}

	@Override
	public void addToFront() {
		FieldAp f7Field = new FieldAp();
		f7Field.setName(new LocaleString(this.getName()));
		f7Field.setKey(getSign());
		f7Field.setId(getSign());
		ComboField combo = new ComboField();
		combo.setId(getSign());
		combo.setKey(getSign());
		f7Field.setField(combo);
		f7Field.setShowTitle(isShowTitle());
		f7Field.setWidth(getWidth());
		this.setDefaultStyle(f7Field);
		// Must-input is set on the ComboField itself, after the default style has been applied to
		// the FieldAp.
		combo.setMustInput(isMustinput());
		// Inside an entry the field goes into the entry's container; otherwise it goes into the
		// area's panel.
		if (getEntry() != null) {
			getEntry().getEntryAp().getItems().add(f7Field);
		} else {
			getArea().getContainerap().getItems().add(f7Field);
		}
	}

	public ComboEditElement(String sign, String name, List<ComboItem> items) {
		this.setSign(sign);
		this.setName(name);
		this.setItems(items);
	}

	/**
	 * Stores the value as a TextProp on the main entity, and also on the entry's row type when the
	 * container is an entry grid. A ComboField with the key is appended to entityMeta, which must
	 * therefore be non-null here. The control placed in the container comes from getControl, so it
	 * carries this element's items and entry key.
	 */
	private void addComboFieldToMainEntity(
			Container targContainer,
			MainEntityType targetEntity, EntityMetadata entityMeta,
			String fieldKey, IDataModel model, IFormView view) {
		TextProp fieldprop = new TextProp();
		fieldprop.setName(fieldKey);
		targetEntity.addProperty(fieldprop);
		if (targContainer instanceof EntryGrid) {
			((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))
					._collectionItemPropertyType.addProperty(fieldprop);
		}
		FieldAp field = new FieldAp();
		field.setName(new LocaleString(fieldKey));
		field.setKey(fieldKey);

		ComboField comboFiled = new ComboField();
		comboFiled.setKey(fieldKey);
		comboFiled.setEntityMetadata(entityMeta);
		entityMeta.getItems().add(comboFiled);
		field.setField(comboFiled);

		Control control = getControl(view);
		targContainer.getItems().add(control);
	}

	public List<ComboItem> getItems() {
		return items;
	}

	public final void setItems(List<ComboItem> items) {
		this.items = items;
	}
}
