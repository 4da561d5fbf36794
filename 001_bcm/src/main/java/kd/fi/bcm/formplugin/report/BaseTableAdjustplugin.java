package kd.fi.bcm.formplugin.report;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class BaseTableAdjustplugin extends AbstractBaseFormPlugin {
}
