/*
 * Keeps the investment account tab models and their tab manager in the form's page cache as
 * serialized strings. Each tab model is stored under its own tab key and the manager under a fixed
 * key. Readers get back deserialized objects, so any changes have to be cached again to be kept.
 */
package kd.fi.bcm.business.invest;

import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 投资系统科目页签
 */
public class AccountCacheService {

    private IPageCache cache;

    /**
     * Tab keys built by AccountTabInfo are lower-cased, so they never match this upper-case key.
     */
    private String KEY_TABMANAGER = "TABMANAGER";

    public AccountCacheService(IPageCache cache) {
        this.cache = cache;
    }

    public void cacheAccontTabModel(AccountTabModel tabModel) {
        cache.put(tabModel.getTabKey(), ObjectSerialUtil.toByteSerialized(tabModel));
    }

    /**
     * When nothing is cached, a new empty model for the tab key is returned, but it is not cached.
     */
    public AccountTabModel getAccontTabModel(AccountTabInfo tabInfo) {
        String serial = cache.get(tabInfo.getTabKey());
        AccountTabModel tabModel = null;
        if (StringUtils.isNotEmpty(serial)) {
            tabModel = (AccountTabModel) ObjectSerialUtil.deSerializedBytes(serial);
        } else {
            tabModel = new AccountTabModel(tabInfo.getTabKey());
        }
        return tabModel;
    }

    public void cacheAccountTabManager(AccountTabManager manager) {
        cache.put(KEY_TABMANAGER, ObjectSerialUtil.toByteSerialized(manager));
    }

    public AccountTabManager getAccountTabManager() {
        String serial = cache.get(KEY_TABMANAGER);
        if (StringUtils.isNotEmpty(serial)) {
            return (AccountTabManager) ObjectSerialUtil.deSerializedBytes(serial);
        }
        return null;
    }

}
