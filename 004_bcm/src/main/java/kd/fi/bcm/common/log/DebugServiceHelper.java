/*
 * Keeps the debug switches as JSON under one application-cache key; the is-methods read through
 * GlobalCacheServiceHelper, falling back to parsing that key.
 */
package kd.fi.bcm.common.log;

import kd.bos.entity.cache.AppCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

public class DebugServiceHelper {

	// 调试开关的缓存键
	private static final String KEY_DEBUG_SWITCHER = "_bcm_debug_switcher_";

	public static boolean isDebugModel() {
		DebugSwitcher ds = getDebugSwitcherFromCache();
		return ds.isDebug_Log();
	}
	
	public  static boolean isDebugInvElim() {
		DebugSwitcher ds = getDebugSwitcherFromCache();
		return ds.isDebug_InvElim();
	}

	public static boolean isDebugDML() {
		// Returns a constant false and does not consult the switcher's DML flag.
		return false;
	}

	/**
	 * 从缓存中获取，缺失时加载
	 **/
	public static DebugSwitcher getDebugSwitcherFromCache() {
		return GlobalCacheServiceHelper.getOrLoadNode(KEY_DEBUG_SWITCHER, () -> DebugServiceHelper.getDebugSwitcher());
	}

	public static DebugSwitcher getDebugSwitcher() {
		// A missing or empty entry parses to a switcher with every flag off.
		String json = AppCache.get("_bcm.").get(KEY_DEBUG_SWITCHER, String.class);
		return DebugSwitcher.parse2Self(json);
	}

	public static void saveDebugSwitcher(DebugSwitcher switcher) {
		// A null switcher is ignored, leaving the stored value as it was.
		if (switcher == null)
			return;
		AppCache.get("_bcm.").put(KEY_DEBUG_SWITCHER, switcher.toJson());
	}

}
