// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A page's cache by its page id: the values of the open page of that id (its view's page cache), else of its own. */
public class PageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final Map<String, String> values;

    /** An open page's cache values are those of its page id (null: the page closed); the launcher's views share theirs. */
    public static void share(String pageId, Map<String, String> values) {
        if (values == null) {
            PAGES.remove(pageId);
        } else {
            PAGES.put(pageId, values);
        }
    }

    public PageCache(String pageId) {
        values = PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
