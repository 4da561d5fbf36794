// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp<T extends Control> {
    private String id;
    private String key;
    private LocaleString name;
    private LocaleString width;
    private LocaleString height;
    private int fontSize;
    private Style style;
    private String textAlign;
    private String alignSelf;
    private int grow;
    private boolean hidden;
    private String visible;
    private String lock;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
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

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setAlignSelf(String alignSelf) {
        this.alignSelf = alignSelf;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    protected abstract T newControl();

    public T buildRuntimeControl() {
        T control = newControl();
        control.setKey(key);
        return control;
    }

    public T createRuntimeControl() {
        return buildRuntimeControl();
    }

    public Map<String, Object> createControl() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", key);
        map.put("key", key);
        if (name != null) {
            map.put("name", name);
        }
        if (textAlign != null) {
            map.put("textAlign", textAlign);
        }
        if (alignSelf != null) {
            map.put("alignSelf", alignSelf);
        }
        map.put("grow", grow);
        map.put("hidden", hidden);
        return map;
    }
}
