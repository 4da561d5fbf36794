package kd.fi.bcm.formplugin.perm;

import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class CommonRolePermListPlugin extends AbstractBaseListPlugin {
}
