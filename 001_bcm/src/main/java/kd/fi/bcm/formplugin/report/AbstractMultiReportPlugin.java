package kd.fi.bcm.formplugin.report;

import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;

public abstract class AbstractMultiReportPlugin extends SpreadBasePlugin {
}
