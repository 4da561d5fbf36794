/*
 * Caches permission range results behind suppliers. Per-thread WeakHashMaps hold match flags and
 * member lists, while matchItemSets uses GlobalCacheServiceHelper's common cache. Each method
 * calls its supplier only on a miss and returns the stored value.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

public class PermControlCacheHelper {
	
	/**
	 * Keys are weakly held strings from genKey, so entries can be collected and then recomputed on
	 * a later call.
	 */
	private static ThreadLocal<WeakHashMap<Object, Boolean>> boolanCache = ThreadLocal.withInitial(WeakHashMap::new);
	private static ThreadLocal<WeakHashMap<String, List<SimpleItem>>> listCache = ThreadLocal.withInitial(WeakHashMap::new);

	public static boolean isMatch(MembBaseItem pitem, Object cpId, Supplier<Boolean> s) {
		Map<Object, Boolean> map = boolanCache.get();
		// This key includes cpId, so each candidate member gets its own flag, whereas the list and
		// set caches use genKey(null).
		String cacheKey = pitem.genKey(cpId);
		Object v = map.get(cacheKey);
		if (v == null) {
			v = s.get();
			map.put(cacheKey, (Boolean) v);
		}
		return (Boolean) v;
	}
	
	public static  List<SimpleItem> matchItems(MembBaseItem pitem, Supplier<List<SimpleItem>> s) {
		Map<String, List<SimpleItem>> map = listCache.get();
		String cacheKey = pitem.genKey(null);
		List<SimpleItem> v = map.get(cacheKey);
		if (v == null) {
			 v = s.get();
			map.put(cacheKey, v);
		}
		return  v;
	}
	
	public static Set<String> matchItemSets(MembBaseItem pitem, Supplier<Set<String>> s){
	    return  GlobalCacheServiceHelper.getOrLoadFromCommonCache(pitem.genKey(null), () -> {
	        return s.get();
	    });
	    
	}

}
