package kd.fi.bcm.formplugin.model;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public abstract class AbstractModelOlapOperation extends AbstractBaseFormPlugin {
}
