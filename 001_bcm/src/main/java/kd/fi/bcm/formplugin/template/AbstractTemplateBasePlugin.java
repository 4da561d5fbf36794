package kd.fi.bcm.formplugin.template;

import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;

public abstract class AbstractTemplateBasePlugin extends SpreadBasePlugin {
}
