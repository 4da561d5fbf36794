/*
 * Models a push button on a dynamic page. addToFront appends a ButtonAp, styled by the shared
 * default style, to the owning area's container. getControl builds the runtime Button, bound to
 * the view's model, with its drag flag and operation key. When the main entity has no property
 * under the button's sign, bindCtrlMapping adds a text property to it and adds a runtime button
 * control to the area's live container.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.ButtonAp;

public class ButtonElement extends Element {

	private static final long serialVersionUID = 1L;

	private String id;
	
	/**
	 * Given to the runtime Button by getControl; it stays null unless setOperationKey is called.
	 */
	private String operationKey;
	
	@Override
	public Control getControl(IFormView view) {
		Button button = new Button();
		button.setModel(view.getModel());
		button.setView(view);
		button.setKey(getSign());
		button.setDraggable(this.isDragable());
		button.setOperationKey(getOperationKey());
		return button;
	}

	@Override
	public void addToFront() {
		ButtonAp buttonAp = new ButtonAp();
		buttonAp.setName(new LocaleString(this.getName()));
		buttonAp.setKey(getSign());
		buttonAp.setAutoTextWrap(true);
		this.setDefaultStyle(buttonAp);
		// Buttons always go into the area container and never into an entry, so the element must
		// belong to an Area.
		getArea().getContainerap().getItems().add(buttonAp);
	}
	
	public ButtonElement(String sign, String name) {
		this.setSign(sign);
		this.setName(name);
	}
	
	public ButtonElement(String sign, String name, String id) {
		this.setSign(sign);
		this.setName(name);
		this.setId(id);
	}
	
	public ButtonElement(String sign, String name, LocaleString height) {
		this.setSign(sign);
		this.setName(name);
		this.setHeight(height);
	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType = view.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		if (!props.containsKey(getSign())) {
			// The view's control with the area's sign is cast to Container, so the area must exist
			// in the view as a container control.
			addLabelToMainEntity(
					(Container) view.getControl(getArea().getSign()), 
					mainEntityType, entityMeta, getSign(), 
					view.getModel(), view);
		}
	}

	private void addLabelToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta,
			String fieldKey, IDataModel model, IFormView view) {
		// A text property named after the key gives the main entity a property with that key; when
		// the container is an entry grid, the same property is also added to the row type of the
		// entry found by the grid key.
		TextProp fieldprop = new TextProp();
		fieldprop.setName(fieldKey);
		targetEntity.addProperty(fieldprop);
		if (targContainer instanceof EntryGrid) {
			((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
					.addProperty(fieldprop);
		}
		ButtonAp field = new ButtonAp();
		field.setName(new LocaleString(fieldKey));
		field.setKey(fieldKey);
		// The control is built from the ButtonAp and bound to the model and view before it is
		// placed in the container.
		Control control = ((ControlAp)field).buildRuntimeControl();
		control.setModel(model);
		control.setView(view);
		targContainer.getItems().add(control);
		
	}

	public final  void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public void setOperationKey(String operationKey) {
		this.operationKey = operationKey;
	}

}
