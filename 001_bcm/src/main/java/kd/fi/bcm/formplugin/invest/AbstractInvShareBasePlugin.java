package kd.fi.bcm.formplugin.invest;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public abstract class AbstractInvShareBasePlugin extends AbstractBaseFormPlugin {
}
