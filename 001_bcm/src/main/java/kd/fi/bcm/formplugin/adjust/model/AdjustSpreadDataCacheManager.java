/*
 * Loads all tabs' cell values from one page-cache entry as JSON when built, lets callers change
 * them in memory, and writes the whole map back only on updateCache. Changes made without a later
 * updateCache are not in the cache when the next manager reads it.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ExcelUtils;

/**
 * Keeps the values typed into each report tab; read from the page cache and written back by
 * updateCache.
 */
public class AdjustSpreadDataCacheManager {

    private static final String CACHE_KEY = "adjustSpreadDataCache";
    private final IPageCache pageCache;
    private final Map<String, AdjustTabDataInfo> infos;

    public AdjustSpreadDataCacheManager(IPageCache pageCache) {
        this.pageCache = pageCache;
        String json = pageCache.get(CACHE_KEY);
        Map<String, AdjustTabDataInfo> cached = json == null ? null
                : JSON.parseObject(json, new TypeReference<HashMap<String, AdjustTabDataInfo>>() {});
        infos = cached == null ? new HashMap<>(16) : cached;
    }

    public AdjustTabDataInfo queryInfoByTabKey(String tabKey) {
        // Unlike getInfoByTabKey, this returns null for an unknown tab and adds nothing.
        return infos.get(tabKey);
    }

    public AdjustTabDataInfo getInfoByTabKey(String tabKey) {
        return infos.computeIfAbsent(tabKey, k -> new AdjustTabDataInfo());
    }

    public void clearInfoByTabKey(String tabKey) {
        infos.remove(tabKey);
    }

    /**
     * Stores the cell's value as a number; an empty or non-numeric value removes it. Returns the
     * value now held, or null.
     */
    public BigDecimal putValueInCache(String tabKey, int row, int col, Object value) {
        // xy2Pos takes the column first, then the row.
        String pos = ExcelUtils.xy2Pos(col, row);
        BigDecimal num = null;
        if (value instanceof BigDecimal) {
            num = (BigDecimal) value;
        } else if (value != null && !value.toString().trim().isEmpty()) {
            try {
                // The text is trimmed before parsing, so " 12.5 " is stored as 12.5.
                num = new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                // Text that does not parse, such as "abc", is treated as clearing the cell.
                num = null;
            }
        }
        if (num == null) {
            getInfoByTabKey(tabKey).remove(pos);
        } else {
            getInfoByTabKey(tabKey).put(pos, num);
        }
        return num;
    }

    public void updateCache() {
        pageCache.put(CACHE_KEY, JSON.toJSONString(infos));
    }
}
