/*
 * Records child pages in the main page's pool, under a new or an existing page id, so that
 * findReceiverView can route commands to them by form id.
 */
package kd.fi.bcm.formplugin.pageinteraction;

import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;

/** 主页面：打开的子页面记入页面池，指令按表单标识送达 */
public interface MainPage extends DynamicPage {

    default String getPageIdAndCache(IPageCache pageCache, String formId) {
        return getPageIdAndCache(pageCache, formId, false);
    }

    /** reuse为true时沿用该表单已登记的pageId */
    default String getPageIdAndCache(IPageCache pageCache, String formId, boolean reuse) {
        Map<String, String> pool = getPagePool(pageCache);
        if (reuse) {
            for (Map.Entry<String, String> entry : pool.entrySet()) {
                if (entry.getValue().equals(formId)) {
                    return entry.getKey();
                }
            }
        }
        // Without reuse every call adds a new entry, even for a form id already in the pool; the
        // id is a random UUID with its dashes removed, 32 hex characters.
        String pageId = UUID.randomUUID().toString().replace("-", "");
        pool.put(pageId, formId);
        // The whole pool is written back, so the entries getPagePool read stay in it.
        pageCache.put(PAGE_POOL, JSON.toJSONString(pool));
        return pageId;
    }
}
