package kd.fi.bcm.formplugin.template;

import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public abstract class AbstractTemplateListPlugin extends AbstractBaseListPlugin {
}
