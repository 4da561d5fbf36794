/*
 * Describes a text label on a dynamically built page. addToFront appends a LabelAp to the area's
 * container metadata, and getControl returns a Label showing the element's name. bindCtrlMapping
 * adds a TextProp to the main entity when the sign is missing, then inserts a runtime label
 * control into the area's container. Every path here goes through the area, so a label needs an
 * area rather than an entry.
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
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.LabelAp;

public class LabelElement extends Element {

	private static final long serialVersionUID = 1L;

	public LabelElement(String sign, String name) {
		this.setSign(sign);
		this.setName(name);
	}

	/**
	 * The height is passed to the inherited setter as a LocaleString.
	 */
	public LabelElement(String sign, String name, LocaleString height) {
		this.setSign(sign);
		this.setName(name);
		this.setHeight(height);
	}

	@Override
	public Control getControl(IFormView view) {
		// The label is given only its model, view and text; no key is set on it here.
		Label lab = new Label();
		lab.setModel(view.getModel());
		lab.setView(view);
		lab.setText(this.getName());
		return lab;
	}

	@Override
	public void addToFront() {
		LabelAp f7Field = new LabelAp();
		f7Field.setName(new LocaleString(this.getName()));
		f7Field.setKey(getSign());
		this.setDefaultStyle(f7Field);
		// getArea() must be non-null, because the entry is never consulted.
		this.getArea().getContainerap().getItems().add(f7Field);
	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType = view.getModel().getDataEntityType();
		final DataEntityPropertyCollection props = mainEntityType.getProperties();
		if (!props.containsKey(getSign())) {
			// The container is looked up from the area's sign directly rather than through
			// getContainer.
			addLabelToMainEntity((Container) view.getControl(getArea().getSign()), mainEntityType, entityMeta,
					getSign(), view.getModel(), view);
		}
	}

	private void addLabelToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta,
			String fieldKey, IDataModel model, IFormView view) {
		// A text property is registered under the label's sign so the model has a slot for it.
		// Unlike the decimal helper, no dbIgnore flag is set.
		TextProp fieldprop = new TextProp();
		fieldprop.setName(fieldKey);

		targetEntity.addProperty(fieldprop);

		// Grid containers also get the property on their row type, looked up by the grid's key.
		if (targContainer instanceof EntryGrid) {
			((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
					.addProperty(fieldprop);
		}

		LabelAp field = new LabelAp();
		field.setName(new LocaleString(fieldKey));
		field.setKey(fieldKey);
		// LabelAp carries no field definition; the runtime control is built from the label
		// metadata alone.
		Control control = field.buildRuntimeControl();
		control.setModel(model);
		control.setView(view);
		targContainer.getItems().add(control);
	}
}
