/*
 * Turns one ConfigEnum into the bcm_configsetting row of a model, with multilingual name and
 * description and a config value. When the enum's form is bcm_adjustbiztypeconfig, toDy also
 * returns the child settings row built by BatchConfigModel under the same number. hasChildConfig
 * decides both this and whether getBatchConfigModel returns null.
 */
package kd.fi.bcm.business.config;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/**
 * A preset parameter of a model (bcm_configsetting), built from its ConfigEnum.
 */
public class ConfigModel {

    private static final String CHILD_FORM = "bcm_adjustbiztypeconfig";

    private final ConfigEnum config;

    public ConfigModel(ConfigEnum config) {
        this.config = config;
    }

    public String getNumber() {
        return config.getNumber();
    }

    public boolean isConfig() {
        return config.isConfig();
    }

    public boolean hasChildConfig() {
        // Child settings exist only when the parameter's form equals CHILD_FORM exactly.
        return CHILD_FORM.equals(config.getForm());
    }

    public BatchConfigModel getBatchConfigModel() {
        // Returns null when there are no child settings, so callers check hasChildConfig first.
        return hasChildConfig() ? new BatchConfigModel(getNumber()) : null;
    }

    /**
     * The setting row of the model and, when the parameter has child settings, the child row.
     */
    public DynamicObject[] toDy(Object modelId) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_configsetting");
        dy.set("model", modelId);
        dy.set("number", getNumber());
        // Translations are looked up under the key ConfigEnum_ followed by the number, and the
        // description under ConfigEnum_des_ followed by the number.
        dy.set("name", LanguageUtil.getName(config.getName(), getLanguageTranslate(config.getName(), getNumber())));
        dy.set("description", LanguageUtil.getName(config.getDescription(), getLanguageTranslateDesc(config.getDescription(), getNumber())));
        // A text config takes priority. Otherwise the boolean flag is stored as "1" or "0".
        dy.set("config", config.getTextConfig() != null ? config.getTextConfig() : (config.isConfig() ? "1" : "0"));
        if (!hasChildConfig()) {
            return new DynamicObject[]{dy};
        }
        // The child row comes second and takes the number of this parameter.
        return new DynamicObject[]{dy, getBatchConfigModel().toDy(modelId)[0]};
    }

    public static Map<Lang, String> getLanguageTranslate(String name, String number) {
        return LanguageUtil.getTranslate(name, "ConfigEnum_" + number, "fi-bcm-common");
    }

    public static Map<Lang, String> getLanguageTranslateDesc(String description, String number) {
        return LanguageUtil.getTranslate(description, "ConfigEnum_des_" + number, "fi-bcm-common");
    }
}
