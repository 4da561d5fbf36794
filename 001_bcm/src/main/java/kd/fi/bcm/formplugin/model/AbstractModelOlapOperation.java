/*
 * Base of the copy or clear data page, built around one ModelOlapScheme. The scheme is read lazily
 * from the page cache, or created from the model id and the isClearData parameter, and is written
 * back only by cacheModelOlapScheme. A field key's prefix picks the detail type, and the text
 * after its first underscore picks the dimension by number, ignoring case. Subclasses work through
 * getDimensionRange and setDimensionRange and must call cacheModelOlapScheme after changes,
 * because the field holds only display text.
 */
package kd.fi.bcm.formplugin.model;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.ModelOlapScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Base of the multidimensional data operation page (copy or clear). The scheme is kept in the page
 * cache; fields "from_", "to_" and "clear_" followed by the lower-case dimension number show the
 * source, target and clear scope of each dimension.
 */
public abstract class AbstractModelOlapOperation extends AbstractBaseFormPlugin {

    private static final String KEY_MODELOLAP_SCHEME = "key_modelolapscheme";
    private static final String[] PREFIXES = {"from_", "to_", "clear_"};
    /**
     * Loaded once per plugin instance by getModelOlapScheme. Changes made through it reach the
     * page cache only when cacheModelOlapScheme runs.
     */
    protected ModelOlapScheme modelOlapScheme;

    protected ModelOlapScheme getModelOlapScheme() {
        if (modelOlapScheme == null) {
            String serial = getPageCache().get(KEY_MODELOLAP_SCHEME);
            if (StringUtils.isEmpty(serial)) {
                // With no cached scheme, the run mode comes from isClearData: TRUE gives a clear
                // scheme, and anything else, including absent, gives a source scheme.
                Boolean isClearData = getView().getFormShowParameter().getCustomParam("isClearData");
                modelOlapScheme = new ModelOlapScheme(getModelId(),
                        Boolean.TRUE.equals(isClearData) ? ModelOlapScheme.TYPE_CLEAR : ModelOlapScheme.TYPE_SRC);
            } else {
                modelOlapScheme = SerializationUtils.deSerializeFromBase64(serial);
            }
        }
        return modelOlapScheme;
    }

    protected void cacheModelOlapScheme() {
        getPageCache().put(KEY_MODELOLAP_SCHEME, SerializationUtils.serializeToBase64(getModelOlapScheme()));
    }

    protected boolean isCopy() {
        return getModelOlapScheme().isCopy();
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Map<Dimension, DimensionScope>> getSchemeDetails() {
        return getModelOlapScheme().getSchemeDetails();
    }

    protected SchemeContext getSchemeContext() {
        return getModelOlapScheme().getSchemeContext();
    }

    /** Scheme detail type of a field: "0" source, "1" target, "2" clear. */
    private static String typeOf(String fieldKey) {
        if (fieldKey.startsWith("from_")) {
            return ModelOlapScheme.TYPE_SRC;
        }
        // Any key that starts with neither from_ nor to_ is treated as clear, not only keys
        // starting with clear_.
        return fieldKey.startsWith("to_") ? ModelOlapScheme.TYPE_DES : ModelOlapScheme.TYPE_CLEAR;
    }

    protected Dimension getDimensionByFieldKey(String fieldKey) {
        // The number is the text after the first underscore, so "to_entity" gives "entity". The
        // result is null when no dimension has that number.
        String number = fieldKey.substring(fieldKey.indexOf('_') + 1);
        for (Dimension dim : getSchemeContext().getDimensions()) {
            if (dim.getNumber().equalsIgnoreCase(number)) {
                return dim;
            }
        }
        return null;
    }

    protected DimensionScope getDimensionRange(String fieldKey) {
        Map<Dimension, DimensionScope> details = getSchemeDetails().get(typeOf(fieldKey));
        // Gives null when the scheme has no details of that type, and also when the dimension is
        // not found in them.
        return details == null ? null : details.get(getDimensionByFieldKey(fieldKey));
    }

    protected void setDimensionRange(String fieldKey, DimensionScope scope) {
        setDimensionRange(fieldKey, scope, true);
    }

    /** Shows the scope in the field; with save it is also kept in the scheme, a null scope removed. */
    protected void setDimensionRange(String fieldKey, DimensionScope scope, boolean save) {
        getModel().setValue(fieldKey, scope == null ? null : scope.toString());
        if (save) {
            // The scope goes into the map the scheme returns, and the page cache sees it only
            // after cacheModelOlapScheme.
            Map<Dimension, DimensionScope> details = getSchemeDetails().get(typeOf(fieldKey));
            Dimension dim = getDimensionByFieldKey(fieldKey);
            if (scope == null) {
                details.remove(dim);
            } else {
                details.put(dim, scope);
            }
        }
    }

    /** As setDimensionRange, the field showing the members' numbers with their names. */
    protected void setDimensionRangeContainNumber(String fieldKey, DimensionScope scope) {
        setDimensionRange(fieldKey, scope);
        if (scope != null) {
            // Runs after setDimensionRange, so the number-and-name text replaces the plain text in
            // the field while the scheme keeps the scope itself.
            getModel().setValue(fieldKey, scope.getNumberName());
        }
    }

    /** Empties the scope fields and starts a new scheme of the same run mode. */
    protected void resetForm() {
        // The run mode is read before the scheme is replaced, so the new scheme keeps the same
        // copy or clear mode.
        String runModel = getModelOlapScheme().getRunnmodel();
        for (Dimension dim : getSchemeContext().getDimensions()) {
            for (String prefix : PREFIXES) {
                String key = prefix + dim.getNumber().toLowerCase(Locale.ENGLISH);
                // Only fields that exist on the form are cleared, since a dimension need not have
                // a field for every prefix.
                if (getModel().getProperty(key) != null) {
                    getModel().setValue(key, null);
                }
            }
        }
        modelOlapScheme = new ModelOlapScheme(getModelId(), runModel);
        cacheModelOlapScheme();
    }

    /** Takes the scheme handed in as custom parameter "scheme" and shows its clear scopes. */
    protected void initPassValue() {
        String serial = getView().getFormShowParameter().getCustomParam("scheme");
        if (StringUtils.isEmpty(serial)) {
            return;
        }
        // The passed scheme replaces the current one and is cached at once, so later lazy reads
        // return it.
        modelOlapScheme = SerializationUtils.deSerializeFromBase64(serial);
        cacheModelOlapScheme();
        Map<Dimension, DimensionScope> clear = getSchemeDetails().get(ModelOlapScheme.TYPE_CLEAR);
        if (clear != null) {
            // Only clear scopes are shown, keyed by the lower-case dimension number, the same rule
            // the field names follow.
            clear.forEach((dim, scope) -> getModel().setValue("clear_" + dim.getNumber().toLowerCase(Locale.ENGLISH), scope.toString()));
        }
    }
}
