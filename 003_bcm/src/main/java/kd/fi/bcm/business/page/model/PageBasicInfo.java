/*
 * Abstract base for the page-building model, holding an item's identifying sign and name, layout
 * and label settings, caller-defined values keyed by string, and transient hooks for entity
 * metadata and a custom style callback. Subclasses build design-time control descriptors in
 * addToFront and register runtime properties and controls in bindCtrlMapping. Inside addToFront
 * they call setDefaultStyle to copy these settings onto a ControlAp. The transient fields (style,
 * entityMeta, customStyle) are skipped by Java serialization and come back null after
 * deserialization.
 */
package kd.fi.bcm.business.page.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * desc: The most basic information class
 *
 *
 */
public abstract class PageBasicInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    //Identification
    private String sign;

    //name
    private String name;

    //Define custom parameters
    private HashMap<String, Object> userObject;

    /**
     * Set to an empty Style by the constructor, and passed unchanged to every control in
     * setDefaultStyle.
     */
    private transient Style style;

    /**
     * Starts at 14 from the constructor and is copied to the control's font size in
     * setDefaultStyle.
     */
    private int fontSize;

    private LocaleString width;
    private LocaleString height;
    private LocaleString labelWidth;

    private String labelDirection;
    private String textAlign;
    private String fieldTextAlign;
    /**
     * Only ever switches the field on to required; false leaves the field's own setting untouched.
     */
    private boolean mustInput = false;

    /**
     * Becomes the FieldAp title flag in setDefaultStyle, replacing any title flag set on the
     * control before that call.
     */
    private boolean showLabel = true;

    //Data meta
    protected transient EntityMetadata entityMeta;

    /**
     * Runs last in setDefaultStyle, so any change it makes to the control wins over the defaults
     * applied before it.
     */
    protected transient Consumer<ControlAp> customStyle;


    /**
     * Base data edit style
     */
    private int basedataEditStyle = 0;

    /**
     * Copied by text elements onto their FieldAp lock setting.
     */
    private String lock;


    public EntityMetadata getEntityMeta() {
        return entityMeta;
    }

    public void setEntityMeta(EntityMetadata entityMeta) {
        this.entityMeta = entityMeta;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public final void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public String getFieldTextAlign() {
        // A null or empty value falls back to "center", so every FieldAp styled through
        // setDefaultStyle receives an alignment.
        if (StringUtils.isEmpty(fieldTextAlign)) {
            return "center";
        }
        return fieldTextAlign;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public String getLabelDirection() {
        return labelDirection;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public int getFontSize() {
        return fontSize;
    }

    public final void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * The setters called here are final, so a subclass cannot override them while construction is
     * still running.
     */
    public PageBasicInfo() {
        setStyle(getDefaultStyle());
        setFontSize(14);
        setTextAlign("left");
        // A repeated key replaces the earlier value, and getUserObject returns null for a key
        // never added.
        userObject = new HashMap<>();
    }

    public void addUserObject(String key, Object obj) {
        userObject.put(key, obj);
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public LocaleString getHeight() {
        return height;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract void bindCtrlMapping(IFormView view);

    public abstract void addToFront();

    public Style getStyle() {
        return style;
    }

    public final void setStyle(Style style) {
        this.style = style;
    }

    /**
     * Only stored and returned; nothing shown reads it.
     */
    private String visible;

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    /**
     * Exposed under the names getLength and setLength.
     */
    private int maxLength;

    public int getLength() {
        return maxLength;
    }

    public void setLength(int maxLength) {
        this.maxLength = maxLength;
    }


    /**
     * Get default style
     */
    private Style getDefaultStyle() {
        Style style = new Style();
        return style;
    }

    /**
     * Copies this item's settings onto the given control: text alignment, height, font, style and
     * width for any ControlAp, then label and field settings only when it is a FieldAp, then the
     * custom callback.
     */
    public void setDefaultStyle(ControlAp f7Field) {
        f7Field.setTextAlign(getTextAlign());
        f7Field.setHeight(new LocaleString("40px"));
        // With no height set the control gets 40px.
        if (this.getHeight() != null) {
            f7Field.setHeight(this.getHeight());
        } else {
            f7Field.setHeight(new LocaleString("40px"));
        }

        f7Field.setFontSize(this.getFontSize());
        f7Field.setStyle(this.getStyle());
        // The width is left unchanged on the control unless this item has one.
        if (this.getWidth() != null) {
            f7Field.setWidth(this.getWidth());
        }

        // isAssignableFrom also accepts FieldAp subclasses such as the EntryFieldAp used for entry
        // rows. The label direction is first set to "h" and replaced only when one is configured.
        if (FieldAp.class.isAssignableFrom(f7Field.getClass())) {
            ((FieldAp) f7Field).setFieldTextAlign(this.getFieldTextAlign());
            ((FieldAp) f7Field).setLabelWidth(this.getLabelWidth());
            ((FieldAp) f7Field).setLabelDirection("h");
            ((FieldAp) f7Field).setFireUpdEvt(true);
            if (this.getLabelDirection() != null) {
                ((FieldAp) f7Field).setLabelDirection(this.getLabelDirection());
            }
            // getField() must already be set on the control, which is why callers attach the field
            // before this method runs.
            if (this.isMustInput()) {
                ((FieldAp) f7Field).getField().setMustInput(true);
            }
            ((FieldAp) f7Field).setShowTitle(this.isShowLabel());

        }

        if (this.getCustomStyle() != null) {
            this.getCustomStyle().accept(f7Field);
        }
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /**
     * Check that the element is valid
     *
     * @param view
     */
    public void check(IFormView view){

    }

    /**
     * Private, so only setDefaultStyle reads it.
     */
    private boolean isShowLabel() {
        return showLabel;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    public LocaleString getLabelWidth() {
        // With no width set, each call returns a new 70px value.
        if (labelWidth == null) {
            return new LocaleString("70px");
        }
        return labelWidth;
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    public Consumer<ControlAp> getCustomStyle() {
        return customStyle;
    }

    public void setCustomStyle(Consumer<ControlAp> customStyle) {
        this.customStyle = customStyle;
    }

    public int getBasedataEditStyle() {
        return basedataEditStyle;
    }

    public void setBasedataEditStyle(int basedataEditStyle) {
        this.basedataEditStyle = basedataEditStyle;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }
}
