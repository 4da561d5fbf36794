/*
 * Records, when a member edit page opens, the current values of storagetype, aggoprt, datatype and
 * isleaf as a JSON map in the page cache under CACHE_KEY. Later code can compare against this map
 * to decide whether a change needs a tip.
 */
package kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Keeps the values of the member properties whose change needs a tip, as they were when the
 * edit page opened.
 */
public class PropertyChangeTips {

    public static final String CACHE_KEY = "propertyChangeTips";
    /**
     * Properties snapshotted. Any the member entity lacks are skipped.
     */
    private static final String[] PROPERTIES = {"storagetype", "aggoprt", "datatype", "isleaf"};

    /**
     * Private constructor; only the static method is used.
     */
    private PropertyChangeTips() {
    }

    public static void afterOpenPage(IDataModel model, IFormView view) {
        Map<String, String> values = new HashMap<>(8);
        for (String property : PROPERTIES) {
            if (model.getDataEntity().getDynamicObjectType().getProperty(property) != null) {
                Object value = model.getValue(property);
                // A null value stays null in the map, and other values are stored as their
                // toString text.
                values.put(property, value == null ? null : value.toString());
            }
        }
        view.getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(values));
    }
}
