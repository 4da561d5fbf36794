/*
 * Keeps two timestamps per key to decide freshness. The app-level time sits in the AppCache named
 * APP_BCM_TIME under key + TIMEKEY. The local time sits in a HashMap stored inside the given
 * LocalMemoryCache under the TIMEKEY entry itself. Stamps use System.currentTimeMillis().
 */
package kd.fi.bcm.common.cache.localcache;

import java.util.HashMap;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.util.StringUtils;

public class SyncCacheUtil {
    public static final String APP_BCM_TIME = "_bcmCT.";
    public static final String TIMEKEY    = "#time#";

    private static IAppCache getAppTimeCache(){
        return AppCache.get(APP_BCM_TIME);
    }

    public static long getTimeFromAppCache(String key) {
        String timekey = key + TIMEKEY;
        // Read back as a String and parsed; a missing or empty value gives 0.
        String time = getAppTimeCache().get(timekey, String.class);
        if(StringUtils.isNotEmpty(time)) 
            return Long.parseLong(time);
        return 0;
    }
    
    public static void updateAppCacheTime(String key) {
        String timekey = key + TIMEKEY;
        getAppTimeCache().put(timekey,System.currentTimeMillis());
    }

    public static long getTimeFromLoaclCache(LocalMemoryCache cache,String key) {
        if(!cache.contains(TIMEKEY)) return 0;
        // The map is an ordinary store entry, so if it is cleared or evicted every local stamp
        // falls back to 0.
        HashMap<String,Long> timemap= (HashMap)cache.get(TIMEKEY);
        return timemap.getOrDefault(key,0L);
    }
    
    public static void updateLoaclCacheTime(LocalMemoryCache cache,String key) {
        Object value=cache.get(TIMEKEY);
        // The first stamp for a store creates and stores the map; later stamps change that map in
        // place without another put.
        if(value==null){
            value=new HashMap<String,Long>();
            cache.put(TIMEKEY, value);
        }
        ((HashMap<String,Long>)value).put(key, System.currentTimeMillis());
    }
}
