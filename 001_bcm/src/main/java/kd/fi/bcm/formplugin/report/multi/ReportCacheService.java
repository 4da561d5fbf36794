/*
 * Stores the list of open report tabs in the page cache as a serialized ReportTabManager and hands
 * out per-tab ReportTabModel objects held in an in-memory map. Each read of the manager
 * deserializes a fresh copy, so changes are lost unless cacheReportTabInfoManager writes it back.
 * release drops both the held model and the tab's four cache entries.
 */
package kd.fi.bcm.formplugin.report.multi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Reads and writes the report tabs of a page in its page cache.
 */
public class ReportCacheService {
    private static final String KEY_TAB_MANAGER = "reporttabmanager";
    private final IPageCache pageCache;
    /** The tab models handed out, so that what one caller changes of a tab's spread the next one sees. */
    private final Map<String, ReportTabModel> models = new HashMap<>(4);

    public ReportCacheService(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public ReportTabManager getReportTabInfoManager() {
        String serial = pageCache.get(KEY_TAB_MANAGER);
        // An absent or empty entry yields a new empty manager, so this never returns null.
        return StringUtils.isEmpty(serial) ? new ReportTabManager() : (ReportTabManager) ObjectSerialUtil.deSerializedBytes(serial);
    }

    public void cacheReportTabInfoManager(ReportTabManager manager) {
        pageCache.put(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
    }

    /** Data of the tab, loaded from the report or the template when the page has none yet. */
    public ReportTabModel getReportTabModel(ReportTabInfo tab) {
        ReportTabModel model = models.get(tab.getTabKey());
        if (model == null) {
            model = new ReportTabModel(tab.getTabKey(), pageCache);
            // A null spread model means nothing is cached under the tab key yet. The tab is then
            // loaded through ModelDataProvider and flagged as loaded; otherwise the cached data is
            // reused and loaded stays false.
            if (model.getSpreadModel() == null) {
                model = new ModelDataProvider().query4Cache(tab, pageCache);
                model.setLoaded(true);
            }
            models.put(tab.getTabKey(), model);
        }
        return model;
    }

    /** Drops the cached data of the tab. */
    public void release(String tabKey) {
        models.remove(tabKey);
        for (String suffix : new String[]{"_spreadjson", "_spreadmodel", "_fromreport", "_template"}) {
            pageCache.remove(tabKey + suffix);
        }
    }
}
