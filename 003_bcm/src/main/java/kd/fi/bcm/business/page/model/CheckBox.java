/*
 * Models a check box field. addToFront builds a FieldAp, or an EntryFieldAp inside an entry,
 * holding a CheckBoxField with the configured show style, and appends it to the entry or area
 * container. When the field is missing from the main entity, bindCtrlMapping registers it through
 * DataEntityUtils, passing the element's db-ignore flag. getControl returns a runtime FieldEdit
 * bound to the same key. The class overrides the inherited default style with fixed sizes.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.fi.bcm.common.util.DataEntityUtils;

public class CheckBox extends Element {

	private static final long serialVersionUID = 1L;

	// 显示方式，构造时默认为 2
	private int showStyle;

	/**
	 * @param showStyle
	 *            the showStyle to set
	 */
	public final void setShowStyle(int showStyle) {
		this.showStyle = showStyle;
	}

	/**
	 * @return the showStyle
	 */
	public int getShowStyle() {
		return showStyle;
	}

	public CheckBox(String name, String sign) {
		this.setName(name);
		this.setSign(sign);
		this.setShowStyle(2);
	}

	@Override
	public Control getControl(IFormView view) {
		FieldEdit bsEdit = new FieldEdit();
		bsEdit.setKey(getSign());
		bsEdit.setModel(view.getModel());
		bsEdit.setView(view);
		bsEdit.setFieldKey(getSign());
		if (getEntry() != null) {
			bsEdit.setEntryKey(getEntry().getSign());
		}
		return bsEdit;
	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType = view.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		// Registers only when no property with this sign exists; isDbIgnore is passed on to the
		// registration.
		if (!props.containsKey(getSign()))
			DataEntityUtils.addCheckBoxToMainEntity(getContainer(view), mainEntityType, entityMeta, getSign(),
					view.getModel(), view, this.isDbIgnore());
	}

	@Override
	public void addToFront() {
		// EntryFieldAp is chosen inside entries; the casts to FieldAp below rely on it being a
		// FieldAp subtype.
		ControlAp ap = getEntry() != null ? new EntryFieldAp() : new FieldAp();
		CheckBoxField checkBoxField = new CheckBoxField();
		checkBoxField.setShowStyle(this.getShowStyle());
		((FieldAp) ap).setName(new LocaleString(this.getName()));
		((FieldAp) ap).setKey(getSign());
		((FieldAp) ap).setLabelDirection("true");
		((FieldAp) ap).setId(getSign());
		checkBoxField.setId(getSign());
		checkBoxField.setKey(getSign());
		((FieldAp) ap).setField(checkBoxField);

		this.setDefaultStyle(ap);
		if (getEntry() != null) {
			getEntry().getEntryAp().getItems().add(ap);
		} else {
			getArea().getContainerap().getItems().add(ap);
		}
	}
	
	@Override
	public void setDefaultStyle(ControlAp field) {
		Style style = new Style();
		Margin margin = new Margin();
		margin.setLeft("15px");
		style.setMargin(margin);
		field.setTextAlign("left");
		field.setHeight(new LocaleString("35px"));
		field.setWidth(new LocaleString("75%"));
		// 设置字体大小
		field.setFontSize(14);
		field.setStyle(style);
		// The assignability check covers both FieldAp and EntryFieldAp, so both kinds fire update
		// events.
		if (FieldAp.class.isAssignableFrom(field.getClass())) {
			((FieldAp) field).setFireUpdEvt(true);
		}
		if (this.getCustomStyle() != null) {
			this.getCustomStyle().accept(field);
		}
	}

	private String number;

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

}
