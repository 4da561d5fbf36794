/*
 * Adds to the model permission list one check: whether the current application type is FAR.
 */
package kd.fi.bcm.formplugin.perm;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Role permission list; shows the roles in a panel the same way the model permission list shows users.
 */
public class CommonRolePermListPlugin extends CommonModelPermListPlugin {

    protected boolean isFAR() {
        return getApplicationType() == ApplicationTypeEnum.FAR;
    }
}
