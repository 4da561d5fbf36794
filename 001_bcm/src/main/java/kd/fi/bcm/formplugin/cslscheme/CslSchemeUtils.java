/*
 * Looks up a model's default organisation view by the enum's number and writes its id, or null,
 * into the page's cslscheme field.
 */
package kd.fi.bcm.formplugin.cslscheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.CslSchemeEnum;

/**
 * Helpers for the organisation view (consolidation scheme) field of pages.
 */
public class CslSchemeUtils {

    private CslSchemeUtils() {
    }

    /**
     * Sets the page's "cslscheme" field to the model's default organisation view (empty when the
     * model has none), refreshing the field on the page when isUpdateView.
     */
    public static void setDefaultCslSchemeValue(String modelId, boolean isUpdateView, IFormView view) {
        // A null or empty model id skips the query, so Long.valueOf never sees an empty string. A
        // missing row leaves scheme null, which clears the field.
        DynamicObject scheme = modelId == null || modelId.isEmpty() ? null : QueryServiceHelper.queryOne("bcm_cslscheme", "id",
                new QFilter[]{new QFilter("number", "=", CslSchemeEnum.Default.getNumber()), new QFilter("model", "=", Long.valueOf(modelId))});
        view.getModel().setValue("cslscheme", scheme == null ? null : scheme.getLong("id"));
        // Without updateView the model value changes, but the field on screen keeps showing its
        // old value.
        if (isUpdateView) {
            view.updateView("cslscheme");
        }
    }
}
