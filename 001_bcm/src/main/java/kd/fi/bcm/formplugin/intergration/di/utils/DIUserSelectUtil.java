/*
 * Static helpers that save and restore the user's choices on the data integration pages. Page
 * field keys are turned into dimension names by UserSelectUtil.getDimensionByKey. getField and
 * setField then map those names onto the UserSelectModel properties. Saving goes through
 * UserSelectUtil for the model on the page, and filling writes the saved ids back into the page
 * fields.
 */
package kd.fi.bcm.formplugin.intergration.di.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * The user's last choice of model, scenario, year, period, currency, scheme and entity on the data
 * integration pages: saved when a field changes, filled in when the page opens.
 */
public class DIUserSelectUtil {

    private DIUserSelectUtil() {
    }

    /** Saves the value of one field as the user's choice for the model on the page. */
    public static void propertyChangedUse(IFormView view, String key, DynamicObject value, boolean save, Boolean isDm) {
        String modelId = UserSelectUtil.getF7SelectId(view, "model");
        // Nothing is saved when save is false or when no model is chosen on the page.
        if (!save || StringUtils.isEmpty(modelId)) {
            return;
        }
        UserSelectModel select = new UserSelectModel();
        // isDm may be null; only TRUE stores the id as the dm model, and null or false store it as
        // the model.
        if (Boolean.TRUE.equals(isDm)) {
            select.setDmmodel(modelId);
        } else {
            select.setModel(modelId);
        }
        select.setApplication(ModelUtil.queryApp(view));
        // A null value saves a null id, which clears that choice. A key whose dimension is not one
        // of the six handled names still saves the model and application, with no field set.
        setField(select, UserSelectUtil.getDimensionByKey(key), value == null ? null : String.valueOf(value.getPkValue()));
        UserSelectUtil.savetUserSelect(select);
    }

    /** Saves the chosen model and fills the given fields with the user's choices for it. */
    public static void propertyChangedModelUse(IFormView view, List<String> keys) {
        String modelId = UserSelectUtil.getF7SelectId(view, "model");
        UserSelectUtil.saveUserSelectWhenModelChange(view, modelId);
        fill(view, modelId, keys);
    }

    /** Fills the given fields of a new page with the user's saved choices. */
    public static void useSelectAfterCreateNewData(IFormView view, List<String> keys) {
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(view, "model");
        // The model field is set only when the page lists it and a model id was found; the other
        // fields are filled either way.
        if (keys.contains("model") && !StringUtils.isEmpty(modelId)) {
            view.getModel().setValue("model", Long.valueOf(modelId));
        }
        fill(view, modelId, keys);
    }

    private static void fill(IFormView view, String modelId, List<String> keys) {
        // With no model id there is nothing to read, so every listed field except model is
        // cleared.
        UserSelectModel select = StringUtils.isEmpty(modelId) ? null : UserSelectUtil.getUserSelectAfterCreateNewData(view, modelId, false);
        for (String key : keys) {
            // Model is skipped because the callers set it themselves.
            if (!"model".equals(key)) {
                String id = select == null ? null : getField(select, UserSelectUtil.getDimensionByKey(key));
                // An empty or "0" saved id counts as no choice; for example, a saved year "0"
                // leaves the year field empty.
                view.getModel().setValue(key, StringUtils.isEmpty(id) || "0".equals(id) ? null : Long.valueOf(id));
            }
        }
    }

    private static String getField(UserSelectModel select, String field) {
        switch (field) {
            case "scenario":
                return select.getScene();
            case "year":
                return select.getYear();
            case "period":
                return select.getPeriod();
            case "currency":
                return select.getCurrency();
            case "entity":
                return select.getOrg();
            case "cslscheme":
                return select.getCslScheme();
            default:
                return null;
        }
    }

    private static void setField(UserSelectModel select, String field, String id) {
        switch (field) {
            case "scenario":
                select.setScene(id);
                break;
            case "year":
                select.setYear(id);
                break;
            case "period":
                select.setPeriod(id);
                break;
            case "currency":
                select.setCurrency(id);
                break;
            case "entity":
                select.setOrg(id);
                break;
            case "cslscheme":
                select.setCslScheme(id);
                break;
            default:
                break;
        }
    }
}
