/*
 * Static helpers for permission pages. The admin checks ask MemberPermHelper for the models the
 * current user administers in an app and treat a non-empty answer as admin; two variants fix the
 * app to FIDM and to FAR. listInPanel builds the parameter that shows a list inside a container of
 * the current page.
 */
package kd.fi.bcm.formplugin.perm;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Whether the current user administers at least one model of the application.
 */
public class ModelPermCommon {

    public static boolean isFidmAdmin() {
        return !MemberPermHelper.getDisModelAdmin(ApplicationTypeEnum.FIDM.getAppnum()).isEmpty();
    }

    public static boolean isAdmin(String appNumber) {
        return !MemberPermHelper.getDisModelAdmin(appNumber).isEmpty();
    }

    /** A list of billFormId shown inside the panel panelKey of the current page. */
    public static ListShowParameter listInPanel(String panelKey, String billFormId) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId(billFormId);
        // InContainer with a target key opens the list inside that panel rather than as a page of
        // its own.
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(panelKey);
        return param;
    }

    public static boolean isFarAdmin() {
        return !MemberPermHelper.getDisModelAdmin(ApplicationTypeEnum.FAR.getAppnum()).isEmpty();
    }
}
