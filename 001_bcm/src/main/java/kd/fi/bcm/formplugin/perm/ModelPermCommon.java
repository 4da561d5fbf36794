package kd.fi.bcm.formplugin.perm;

import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Whether the current user administers at least one model of the application.
 */
public class ModelPermCommon {

    public static boolean isFidmAdmin() {
        return !MemberPermHelper.getDisModelAdmin(ApplicationTypeEnum.FIDM.getAppnum()).isEmpty();
    }

    public static boolean isFarAdmin() {
        return !MemberPermHelper.getDisModelAdmin(ApplicationTypeEnum.FAR.getAppnum()).isEmpty();
    }
}
