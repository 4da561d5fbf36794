package kd.fi.bcm.formplugin.template;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public abstract class AbstractTemplateTreePlugin extends AbstractBaseFormPlugin {
}
