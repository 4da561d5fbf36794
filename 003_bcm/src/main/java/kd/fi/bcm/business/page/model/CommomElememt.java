/*
 * Models a generic field whose metadata type is chosen at run time from the type string through
 * DataEntityUtils.tryGetField. The field and the runtime control are created on first use and
 * cached. check loads the entity metadata of the view's form when none is set; getBoscontrol and
 * bindCtrlMapping call it before they use entityMeta. addToFront appends the designer field to the
 * entry or area container, then applies type-specific settings: combo items, a zero default for
 * decimals, and edit style and maximum length for text fields. bindCtrlMapping registers the field
 * together with the optional combo items and org function.
 */
package kd.fi.bcm.business.page.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.fi.bcm.common.util.DataEntityUtils;

public class CommomElememt extends Element {

	private static final long serialVersionUID = 1L;
	private String entity;
	private String type;
	/**
	 * Transient caches: after deserialization they are null and are rebuilt on next use.
	 */
	private transient Field<?> field;
	private transient Control boscontrol;
	private ValueMapItem[] comboItems;
	private String orgFunc;
	/**
	 * -10 means the edit style is not set; addToFront applies the style only when it differs from
	 * -10 and the field is a TextField.
	 */
	private int editStyle = -10;
	/**
	 * Null leaves the FieldAp's own quick-add setting alone.
	 */
	private Boolean quickAdd;

	public void setQuickAdd(Boolean quickAdd) {
		this.quickAdd = quickAdd;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public ValueMapItem[] getComboItems() {
		return comboItems;
	}

	public void setComboItems(ValueMapItem[] comboItems) {
		this.comboItems = comboItems;
	}

	public String getOrgFunc() {
		return orgFunc;
	}

	public void setOrgFunc(String orgFunc) {
		this.orgFunc = orgFunc;
	}

	public Field<?> getField() {
		// Created once from type and keyed by sign; later calls return the same object, so
		// settings made by addToFront and getBoscontrol land on the same field.
		if (this.field == null) {
			this.field = DataEntityUtils.tryGetField(type);
			this.field.setKey(getSign());
		}
		return this.field;
	}

	public int getEditStyle() {
		return editStyle;
	}

	public void setEditStyle(int editStyle) {
		this.editStyle = editStyle;
	}

	@Override
	public void check(IFormView view) {
		super.check(view);
		// Loads only while entityMeta is still null: first the form runtime metadata found by the
		// main entity's name, then the entity metadata by the form's entity id.
		if (this.entityMeta == null) {
			MainEntityType mainEntityType = view.getModel().getDataEntityType();

			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityType.getName(),
					MetaCategory.Form), MetaCategory.Form);

			this.entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
					MetaCategory.Entity);

		}
	}

	public Control getBoscontrol(IFormView view) {
		if (boscontrol == null) {

			// Built once: getField fills the field, check loads entityMeta, which is attached to
			// the field, org fields get id "0", and the runtime control is then built from the
			// EntryFieldAp.
			EntryFieldAp entryFieldAp = new EntryFieldAp();
			entryFieldAp.setKey(getSign());
			entryFieldAp.setField(getField());
			check(view);
			field.setEntityMetadata(entityMeta);
			if (field instanceof OrgField)
				field.setId("0");

			boscontrol = entryFieldAp.buildRuntimeControl();
		}
		return boscontrol;
	}

	public CommomElememt(String type, String name, String sign, String entity) {
		this.type = type;
		this.setName(name);
		this.setSign(sign);
		this.entity = entity;
	}

	@Override
	public Control getControl(IFormView view) {
		Control control = getBoscontrol(view);
		control.setKey(getSign());
		control.setModel(view.getModel());
		control.setView(view);
		// The entry key can only be set on FieldEdit controls.
		if (getEntry() != null && control instanceof FieldEdit) {
			((FieldEdit) control).setEntryKey(getEntry().getSign());
		}
		// Turns each ValueMapItem name/value pair into a runtime ComboItem, keeping array order.
		if (control instanceof ComboEdit) {
			List<ComboItem> items = new ArrayList<>(comboItems.length);
			for (ValueMapItem item : comboItems) {
				items.add(new ComboItem(item.getName(), item.getValue()));
			}
			((ComboEdit) control).setComboItems(items);
		}

		return control;
	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType = view.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		check(view);
		if (!props.containsKey(getSign())) {
			Map<String, Object> specialProperties = new HashMap<>();
			
			// Only non-null extras are passed: the combo items as a list under "comboItems" and
			// the org function under "orgFunc".
			if (comboItems != null) {
				specialProperties.put("comboItems", Arrays.asList(comboItems));
			}
			
			if (orgFunc != null) {
				specialProperties.put("orgFunc",orgFunc);
			}
			
			DataEntityUtils.registerField2MainEntity(getContainer(view), type, getSign(),
					getEntity(), view.getModel(), view, entityMeta, null,specialProperties);
		}
	}

	@Override
	public void addToFront() {
		ControlAp ap = getEntry() != null ? new EntryFieldAp() : new FieldAp();
		((FieldAp) ap).setFireUpdEvt(true);
		((FieldAp) ap).setName(new LocaleString(this.getName()));
		((FieldAp) ap).setKey(getSign());
		// Quick-add is changed only when set explicitly.
		if (quickAdd != null) {
			((FieldAp) ap).setQuickAddNew(quickAdd);
		}
		Field field = getField();
		((FieldAp) ap).setId(getSign());
		field.setId(getSign());
		field.setKey(getSign());
		((FieldAp) ap).setField(field);

		this.setDefaultStyle(ap);
		if (this.getStyle() != null) {
			((FieldAp) ap).setStyle(this.getStyle());
		}
		if (getEntry() != null) {
			getEntry().getEntryAp().getItems().add(ap);
		} else {
			getArea().getContainerap().getItems().add(ap);
		}
		// 处理下拉选择项
		if (field instanceof ComboField) {
			List<kd.bos.metadata.entity.commonfield.ComboItem> items = new ArrayList<>(comboItems.length);
			int i = 0;
			for (ValueMapItem item : comboItems) {
				items.add(new kd.bos.metadata.entity.commonfield.ComboItem(i, item.getName(), item.getValue()));
				i++;
			}
			((ComboField) field).setItems(items);
		}

		// Decimal fields start at zero rather than empty.
		if (field instanceof DecimalField) {
			((DecimalField) field).setDefValue(BigDecimal.ZERO);
		}

		if (this.getEditStyle() != -10) {
			if (field instanceof TextField) {
				((TextField) field).setEditStyle(this.getEditStyle());
			}
		}

		// A length of 0 means no maximum; the limit is only applied to TextField.
		if (this.getLength() != 0 && field instanceof TextField) {
			((TextField) field).setMaxLength(this.getLength());
		}
	}
}
