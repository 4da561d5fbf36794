/*
 * An in-memory IPageCache backed by a HashMap that keeps put, get and remove. It has no page id,
 * and its big-object, expiry, save and batch-remove operations do nothing.
 */
package kd.fi.bcm.business.report.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

public class NoPluginCache implements IPageCache {

	private Map<String, String> cacheMap = new HashMap<>(16);
	@Override
	public String getPageId() {
		return null;
	}

	@Override
	public void put(String key, String value) {
		cacheMap.put(key, value);
	}

	@Override
	public void put(Map<String, String> map) {
		cacheMap.putAll(map);
	}

	@Override
	public String get(String key) {
		return cacheMap.get(key);
	}

	@Override
	public void remove(String key) {
		cacheMap.remove(key);
	}

	public void expireAfter(int time) {

	}

	/**
	 * The live map is returned, so changes the caller makes to it show up in the cache.
	 */
	public Map<String, String> getAll() {
		return cacheMap;
	}

	public void putBigObject(String key, String value) {

	}

	/**
	 * Big objects are never stored, so this returns null for any key.
	 */
	public String getBigObject(String key) {
		return null;
	}

	public void removeBigObject(String key) {

	}

	public void saveChanges() {

	}

	public void batchRemove(List<String> keys) {

	}
}
