package kd.fi.bcm.formplugin.spread;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public abstract class SpreadBasePlugin extends AbstractBaseFormPlugin {
}
