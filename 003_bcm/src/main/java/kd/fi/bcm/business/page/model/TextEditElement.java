/*
 * Builds a text input in two phases. addToFront creates the design-time FieldAp, or an
 * EntryFieldAp when the element sits in an entry, with a TextField attached, and adds it to the
 * entry's EntryAp or to the area's container. At runtime, bindCtrlMapping adds a matching TextProp
 * and runtime control to the view's entity type when the property is missing, and getControl
 * returns a TextEdit wired to the view. The sign serves as control key, control id, field id and
 * property name throughout, so it must be unique on the page.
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
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * desc: Text component element
 *
 */
public class TextEditElement extends Element {
    private static final long serialVersionUID = 1L;

    private String number;

    private String entity;

    /**
     * Set to 1 by the constructor and passed to the TextField.
     */
    private int editStyle;

    /**
     * Set to 0 by the constructor and applied after the default styling.
     */
    private int fieldStyle;

    /**
     * Set to true by the constructor. For a FieldAp, the later setDefaultStyle call replaces it
     * with the inherited show-label flag.
     */
    private boolean showTitle;

    public boolean isShowTitle() {
        return showTitle;
    }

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

    public int getEditStyle() {
        return editStyle;
    }

    public final void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public int getFieldStyle() {
        return fieldStyle;
    }

    public final void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    /**
     * Text element construction
     *
     * @param name
     * @param sign
     * @param entity
     */
    public TextEditElement(String name, String sign, String entity) {
        // Runs the inherited defaults first: an empty style, font size 14 and left alignment.
        super();
        setName(name);
        setSign(sign);
        this.entity = entity;
        this.setEditStyle(1);
        this.setFieldStyle(0);
        this.setShowTitle(true);
    }

    @Override
    public void addToFront() {

        // The field is attached before setDefaultStyle runs, because that call may mark the field
        // as required. The field style is applied after the defaults so the defaults do not
        // overwrite it.
        ControlAp ap;
        if (this.getEntry() != null) {
            ap = new EntryFieldAp();
        } else {
            ap = new FieldAp();
        }

        ((FieldAp) ap).setFireUpdEvt(true);
        ((FieldAp) ap).setName(new LocaleString(this.getName()));
        ((FieldAp) ap).setKey(this.getSign());
        //Setting the text field properties
        TextField basedata = new TextField();
        // The edit style is passed down to the field descriptor rather than to the control
        // descriptor.
        basedata.setEditStyle(this.getEditStyle());
        //Set up the control
        ((FieldAp) ap).setId(this.getSign());
        //Set the property ID in the field
        basedata.setId(this.getSign());
        //Setting unique identification
        basedata.setKey(this.getSign());
        ((FieldAp) ap).setShowTitle(this.isShowTitle());
        ((FieldAp) ap).setField(basedata);
        ((FieldAp) ap).setLock(this.getLock());
        //Set the default style
        setDefaultStyle(ap);
        //Settings style
        ((FieldAp) ap).setFieldStyle(this.getFieldStyle());
        // Inside an entry the descriptor goes into the entry's lazily created EntryAp. Otherwise
        // getArea() must be non-null.
        if (getEntry() != null) {
            this.getEntry().getEntryAp().getItems().add(ap);
        } else {
            this.getArea().getContainerap().getItems().add(ap);
        }
    }

    @Override
    public void bindCtrlMapping(IFormView view) {
        //Set the binding relationship of the current control
        MainEntityType mainEntityType = view.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // The check on the sign stops the same property from being added twice when binding runs
        // again on the same view.
        if (!props.containsKey(this.getSign())) {
            // entityMeta may be null, in which case the field is not registered in metadata.
            // isDbIgnore comes from the Element base.
            addTextFieldToMainEntity(getContainer(view), mainEntityType,
                    this.entityMeta, this.getSign(),
                    view.getModel(), view, isDbIgnore());
        }
    }

    @Override
    public Control getControl(IFormView view) {
        // Builds a fresh control instance on each call, bound to the view's model by the sign.
        TextEdit basedataEdit = new TextEdit();
        basedataEdit.setKey(this.getSign());
        basedataEdit.setModel(view.getModel());
        basedataEdit.setView(view);
        // The entry key lets the control address the entry's rows instead of a header field.
        if (this.getEntry() != null) {
            basedataEdit.setEntryKey(this.getEntry().getSign());
        }
        return basedataEdit;
    }

    /**
     * add text field to form
     *
     * @param targContainer
     * @param targetEntity
     * @param entityMeta
     */
    public static void addTextFieldToMainEntity(Container targContainer,
                                                MainEntityType targetEntity,
                                                EntityMetadata entityMeta, String fieldKey,
                                                IDataModel model, IFormView view, boolean isDbIgnore) {
        // Adds a TextProp named after fieldKey to the entity type, builds a FieldAp with a
        // TextField under the same key, and adds the resulting runtime FieldEdit to the container.
        TextProp fieldprop = new TextProp();
        fieldprop.setName(fieldKey);
        fieldprop.setDbIgnore(isDbIgnore);
        targetEntity.addProperty(fieldprop);
        // For a grid, the container key must name an EntryProp on the entity type, and the new
        // property is also added to that entry's row type.
        if (targContainer instanceof EntryGrid) {
            EntryProp entryProp = (EntryProp) targetEntity.getProperties().get(targContainer.getKey());
            entryProp._collectionItemPropertyType.addProperty(fieldprop);
        }

        FieldAp field = new FieldAp();
        field.setName(new LocaleString(fieldKey));
        field.setKey(fieldKey);
        TextField textFiled = new TextField();
        textFiled.setKey(fieldKey);
        // With metadata present, the text field is registered in its items as well as linked to
        // it.
        if (entityMeta != null) {
            textFiled.setEntityMetadata(entityMeta);
            entityMeta.getItems().add(textFiled);
        }
        field.setField(textFiled);
        // The runtime control needs both model and view set before it is added to the container's
        // items.
        FieldEdit control = field.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
    }

}
