package kd.fi.bcm.formplugin.report.multi;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Reads and writes the report tabs of a page in its page cache.
 */
public class ReportCacheService {
    private static final String KEY_TAB_MANAGER = "reporttabmanager";
    private final IPageCache pageCache;

    public ReportCacheService(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public ReportTabManager getReportTabInfoManager() {
        String serial = pageCache.get(KEY_TAB_MANAGER);
        return StringUtils.isEmpty(serial) ? new ReportTabManager() : (ReportTabManager) ObjectSerialUtil.deSerializedBytes(serial);
    }

    public void cacheReportTabInfoManager(ReportTabManager manager) {
        pageCache.put(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
    }

    /** Data of the tab, loaded from the report or the template when the page has none yet. */
    public ReportTabModel getReportTabModel(ReportTabInfo tab) {
        ReportTabModel model = new ReportTabModel(tab.getTabKey(), pageCache);
        if (model.getSpreadModel() == null) {
            model = new ModelDataProvider().query4Cache(tab, pageCache);
        }
        return model;
    }

    /** Drops the cached data of the tab. */
    public void release(String tabKey) {
        for (String suffix : new String[]{"_spreadjson", "_spreadmodel", "_fromreport", "_template"}) {
            pageCache.remove(tabKey + suffix);
        }
    }
}
