package kd.fi.bcm.formplugin.adjust.report;

import kd.bos.mvc.list.ListDataProvider;

/**
 * List data provider of the adjustment list; RptAdjustdListPlugin subclasses it in place to give the entry fields their own
 * properties in setListFields, kept in the list plug-in's own newListFields (which its beforePackageData reads).
 */
public class ListDataProviderExt4Adjust extends ListDataProvider {
}
