/*
 * Extends the business ModelUtil with disclosure model permission lookups for form plug-ins.
 * getFarPubModelFilter combines an app type filter with the ids from getHasPermModel, giving the
 * QFilters a caller applies when listing disclosure models.
 */
package kd.fi.bcm.formplugin.dimension.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Model helpers of the form plug-ins; adds disclosure model filters to the business ones.
 */
public class ModelUtil extends kd.fi.bcm.business.dimension.util.ModelUtil {

    private static final String DISCLOSURE_MODEL = "fidm_model";

    /** Disclosure models the current user holds rights on; FAR and the other apps share one list. */
    public static HasPermDimObjResult getHasPermModel(ApplicationTypeEnum app) {
        // The rights are read for the current request user on the fidm_model entity.
        return PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), DISCLOSURE_MODEL);
    }

    /** Disclosure models a FAR publication may use: FAR or shared models the user holds rights on. */
    public static List<QFilter> getFarPubModelFilter(IFormView view) {
        List<QFilter> filters = new ArrayList<>(2);
        // This filter is always present and restricts the app type to the two codes "3" and "2".
        filters.add(new QFilter("apptype", "in", Arrays.asList("3", "2")));
        HasPermDimObjResult result = getHasPermModel(queryApp(view));
        // No id filter is added when the result is null or the user has rights on all models, so
        // then only the app type limits the list.
        if (result != null && !result.hasAllDimObjPerm()) {
            filters.add(new QFilter("id", "in", result.getHasPermDimObjs()));
        }
        return filters;
    }
}
