/*
 * Base of the action models: it keeps a sign and an insertion-ordered property map, and each
 * subclass decides in createInstruction how these become what is sent.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One queued client action: the method sign to invoke and the properties it is sent with.
 */
abstract class ActionModel {

    private final String actionSign;
    /**
     * LinkedHashMap keeps properties in the order they were added, and instructions built from the
     * map keep that order.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>(16);

    protected ActionModel(String actionSign) {
        this.actionSign = actionSign;
    }

    public String getActionSign() {
        return actionSign;
    }

    public void addProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public ActionModel setProperties(Map<String, Object> properties) {
        // null is ignored; existing keys are overwritten, others are kept, and returning this lets
        // calls be chained.
        if (properties != null) {
            this.properties.putAll(properties);
        }
        return this;
    }

    public abstract Object createInstruction();
}
