/*
 * Remembers which tree nodes a user has expanded, as a JSON set of ids kept in the page cache
 * under "expendIds".
 */
package kd.fi.bcm.formplugin.dimension.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;

/**
 * Tree rows loaded on demand: remembers in the page cache ("expendIds") which nodes were expanded.
 */
public class VirtualLoadingUtil {

    public static final String EXPEND_IDS = "expendIds";

    private VirtualLoadingUtil() {
    }

    @SuppressWarnings("unchecked")
    public static void cacheExpendIds(IFormView view, long nodeId) {
        IPageCache pageCache = view.getPageCache();
        // The whole cached value is read, extended and written back; an empty or missing value
        // starts a new set.
        String cached = pageCache.get(EXPEND_IDS);
        Set<Long> ids = new LinkedHashSet<>();
        if (StringUtils.isNotEmpty(cached)) {
            for (Object id : SerializationUtils.fromJsonString(cached, Set.class)) {
                // Parsed JSON numbers may not be Long, so each one is converted through its text.
                ids.add(Long.valueOf(id.toString()));
            }
        }
        // The set keeps first insertion order and ignores an id that is already present.
        ids.add(nodeId);
        pageCache.put(EXPEND_IDS, SerializationUtils.toJsonString(ids));
    }
}
