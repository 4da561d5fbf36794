/*
 * Implements a per-key edit lock kept in the app cache as one map, stored under the cache key
 * given at construction, that maps each lock key to the 'pageId,userName' of its holder.
 * requestMutex grants or refuses the lock for the current view and user, and releaseMutexLock
 * deletes an entry; both reread and rewrite the whole map. The form view supplies the page id, the
 * parent view used to check whether the holder's page is still open, and the refusal tip. An empty
 * cache key makes both methods return true without touching the cache.
 */
package kd.fi.bcm.business.mutexRequest;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;

/**
 * 				公共的AppCache互斥请求的服务
 * <p>
 */
public class AppCacheMutexRequestService {

    private IFormView iFormView;
    private String mutexCacheKey;

    public AppCacheMutexRequestService(IFormView iFormView, String mutexCacheKey) {
        this.iFormView = iFormView;
        this.mutexCacheKey = mutexCacheKey;
    }

    /**
     * Grants the lock when no entry exists, when this view has no parent or the holder's page is
     * no longer open under it (the stale entry is replaced), or when the same user holds it.
     * Otherwise it shows a 3-second read-only tip naming the holder and returns false.
     */
    public boolean requestMutex(String mutexKey) {
        if (StringUtils.isEmpty(mutexCacheKey)) {
            return true;
        }
        Object o = new Object();
        synchronized (o) {
            Map<String, String> mutexCache = AppCacheServiceHelper.get(getMutexCacheKey(), Map.class);
            if (mutexCache == null) {
                mutexCache = new HashMap(16);
            }
            String userName = RequestContext.get().getUserName();
            boolean mutex = mutexCache.containsKey(mutexKey) ? false : true;
            if (!mutex) {
                boolean currrentUserHoldMutex = false;
                // info[0] is the holding page id and info[1] the holding user name.
                String[] info = mutexCache.get(mutexKey).split(",");
                String mutexHolder = info[0];
                if (!ObjectUtils.isEmpty(getView().getParentView()) && getView().getParentView().existView(mutexHolder)) {
                    currrentUserHoldMutex = userName.equals(info[1]) ? true : false;
                    if (!currrentUserHoldMutex) {
                        String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看", "AppCacheMutexRequestService_0", "fi-bcm-business", new Object[0]), new Object[]{info[1]});
                        getView().showTipNotification(tips, Integer.valueOf(3000));
                    } else {
                        mutex = true;
                    }
                } else {
                    mutexCache.remove(mutexKey);
                    mutex = true;
                }
            }
            if (mutex) {
                String pageId = getView().getPageId();
                // Granting always rewrites the entry with the current page, so a user who
                // re-acquires the lock moves it to this page.
                mutexCache.put(mutexKey, pageId + "," + userName);
                AppCacheServiceHelper.put(getMutexCacheKey(), mutexCache);
            }
            return mutex;
        }
    }

    /**
     * With ischeckview the entry is removed only if this view's page holds it; without it, any
     * caller may remove it. False means nothing was removed: an empty key, no map, no entry, or a
     * different page.
     */
    public boolean releaseMutexLock(Object oldMutexKey, boolean ischeckview) {
        if (StringUtils.isEmpty(mutexCacheKey)) {
            return true;
        }
        if (!ObjectUtils.isEmpty(oldMutexKey)) {
            Map<String, String> mutexCache = AppCacheServiceHelper.get(getMutexCacheKey(), Map.class);
            String oldMutexKeyString = oldMutexKey.toString();
            if (mutexCache != null && mutexCache.get(oldMutexKeyString) != null) {
                String[] info = mutexCache.get(oldMutexKeyString).split(",");
                String pageId = getView().getPageId();
                if (!ischeckview || info[0].equals(pageId)) {
                    mutexCache.remove(oldMutexKeyString);
                    AppCacheServiceHelper.put(getMutexCacheKey(), mutexCache);
                    return true;
                }
                return false;
            }
            return false;
        } else {
            return false;
        }
    }

    private String getMutexCacheKey() {
        return mutexCacheKey;
    }

    private IFormView getView() {
        return iFormView;
    }

    public void setiFormView(IFormView iFormView) {
        this.iFormView = iFormView;
    }

}
