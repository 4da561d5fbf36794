/*
 * Wraps a page cache so the tab manager is stored as a serialized string under one fixed key,
 * while other string entries pass straight through.
 */
package kd.fi.bcm.formplugin.dataquery;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Keeps the data query page's tab manager and other values in the page cache.
 */
public class QueryDataTabMangerCache {

    private static final String KEY_TAB_MANAGER = "queryDataTabManger";
    private final IPageCache pageCache;

    public QueryDataTabMangerCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /** The cached tab manager, or null when none is cached. */
    public QueryDataTabManger getQueryDataTabManger() {
        String value = pageCache.get(KEY_TAB_MANAGER);
        // A missing key gives null without deserializing. The cache holds only a string, so
        // changes to a manager read here persist only after cacheQueryDataTabManger writes it
        // again.
        return value == null ? null : ObjectSerialUtil.deSerializedBytes(value);
    }

    public void cacheQueryDataTabManger(QueryDataTabManger manager) {
        pageCache.put(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
