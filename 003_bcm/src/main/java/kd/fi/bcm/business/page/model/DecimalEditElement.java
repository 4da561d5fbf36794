/*
 * Describes a decimal input field on a dynamically built form page. addToFront builds the design
 * metadata, using an EntryFieldAp when the element belongs to an entry and a plain FieldAp
 * otherwise, and appends it to that entry's or area's container metadata. bindCtrlMapping adds a
 * DecimalProp to the form's main entity type only when no property with this sign exists yet, and
 * puts a matching runtime control into the container. getControl returns a DecimalEdit bound to
 * the same key. The sign is used as key and id throughout, which is what ties the property, the
 * metadata and the control together.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class DecimalEditElement extends Element {

	private static final long serialVersionUID = 1L;

	private String number;
	private String entity;
	/**
	 * Copied straight into the field metadata by addToFront; the constructor starts it at 0.
	 */
	private int fieldStyle;
	
	/**
	 *<p>标签标题是否显示</p>
	 */
	private boolean showTitle;

	/**
	 * get showTitle
	 */
	public boolean isShowTitle() {
		return showTitle;
	}

	/**
	 * set showTitle
	 */
	public final void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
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
	
	
	public int getFieldStyle() {
		return fieldStyle;
	}

	/**
	 * set fieldStyle
	 */
	public final void setFieldStyle(int fieldStyle) {
		this.fieldStyle = fieldStyle;
	}

	/**
	 * The entity is stored directly rather than through its setter, and number stays null until
	 * setNumber is called.
	 */
	public DecimalEditElement(String name, String sign, String entity) {
		super();
		this.setName(name);
		this.setSign(sign);
		this.entity = entity;
		this.setFieldStyle(0);
		this.setShowTitle(true);
	}

	@Override
	public void addToFront() {
		// The choice of metadata type matches where it is appended below. An entry takes
		// precedence over an area.
		FieldAp  f7Field = this.getEntry() != null? new EntryFieldAp()
				: new FieldAp();
		f7Field.setFireUpdEvt(true);
		f7Field.setName(new LocaleString(this.getName()));
		f7Field.setKey(getSign());
		DecimalField basedata = new DecimalField();
		// Both the metadata and the field get the sign as id and key, so the runtime property and
		// the control resolve to the same name.
		f7Field.setId(getSign());
		basedata.setId(getSign());
		basedata.setKey(getSign());
		f7Field.setShowTitle(isShowTitle());
		f7Field.setField(basedata);
		f7Field.setLock(getLock());
		this.setDefaultStyle(f7Field);
		f7Field.setFieldStyle(this.getFieldStyle());
		// Either the entry or the area must be set. The area is read only when there is no entry.
		if (this.getEntry() != null) {
			this.getEntry().getEntryAp().getItems().add(f7Field);
		} else {
			this.getArea().getContainerap().getItems().add(f7Field);
		}
		
	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		//如果模型中没有该属性，则向模型中添加该属性
		MainEntityType mainEntityType = view.getModel().getDataEntityType();
		final DataEntityPropertyCollection props = mainEntityType.getProperties();
		// Checking first keeps repeated binding passes from adding the same property twice.
		if (!props.containsKey(getSign())) {
			// entityMeta is the inherited value that Page.check pushes into every element before
			// areas and entries are bound.
			addTextFieldToMainEntity(getContainer(view), mainEntityType,entityMeta, getSign(),view.getModel(), view, isDbIgnore());
		}
		
	}

	@Override
	public Control getControl(IFormView view) {
		// A new control object is built on each call; nothing is cached.
		DecimalEdit bsEdit = new DecimalEdit();
		bsEdit.setKey(getSign());
		bsEdit.setModel(view.getModel());
		bsEdit.setView(view);
		// The entry key links the control to the grid rows instead of the page header.
		if(getEntry() != null) {
			bsEdit.setEntryKey(getEntry().getSign());
		}
		return bsEdit;
	}


	/**
	 * Util 方法，向实体添加数值字段属性，并在容器中加入对应的运行时控件
	 */

	public static void addTextFieldToMainEntity(Container targContainer,MainEntityType targetEntity,
			EntityMetadata entityMeta,String fieldKey,IDataModel model, IFormView view, boolean isDbIgnore) {
		// The property is named after fieldKey and carries the dbIgnore flag from the caller.
		DecimalProp fieldprop = new DecimalProp();
		fieldprop.setName(fieldKey);
		fieldprop.setDbIgnore(isDbIgnore);
		targetEntity.addProperty(fieldprop);

		// For a grid container, the property is also added to the row type of the main entity's
		// EntryProp keyed by the grid's key. That EntryProp must already exist.
		if (targContainer instanceof EntryGrid) {
			((EntryProp)targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(fieldprop);
		}

		FieldAp  f7Field = new FieldAp();
		f7Field.setName(new LocaleString(fieldKey));
		f7Field.setKey(fieldKey);
		DecimalField textFiled = new DecimalField();
		textFiled.setKey(fieldKey);
		// With no entity metadata the field is still built, but it is not registered in the
		// metadata items.
		if(entityMeta != null) {
			textFiled.setEntityMetadata(entityMeta);
			entityMeta.getItems().add(textFiled);
		}
		
		f7Field.setField(textFiled);
		// The runtime control comes from the FieldAp, gets the model and view, and is appended to
		// the live container's items.
		FieldEdit control=f7Field.buildRuntimeControl();
		control.setModel(model);
		control.setView(view);
		targContainer.getItems().add(control);
	}
	

}
