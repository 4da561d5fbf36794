package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListField;
import kd.bos.mvc.list.ListDataProvider;

/**
 * List data provider of the adjustment list; newListFields holds the entry fields a subclass
 * gives their own properties in setListFields.
 */
public class ListDataProviderExt4Adjust extends ListDataProvider {

    protected final List<ListField> newListFields = new ArrayList<>(16);
}
