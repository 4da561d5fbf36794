package kd.fi.bcm.formplugin.perm;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class CommonUserAssignRolePlugin extends AbstractBaseFormPlugin {
}
