/*
 * Gives each thread its own map of trace values and, on close, turns them into one saved
 * TraceLogMsg. Each instance captures the RequestContext current when the thread first touches it,
 * and close uses that context both to build the cache keys and to run the save.
 */
package kd.fi.bcm.common.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheLoader;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;
import kd.fi.bcm.common.util.RequestContextUtil;

public class TraceLogCache implements AutoCloseable {
	private static final ThreadLocal<TraceLogCache> logThreadLocals = ThreadLocals.create(TraceLogCache::new);

	private final Map<Object, Object> map = new ConcurrentHashMap<>();
	private final RequestContext ctx = RequestContext.get();

	public static TraceLogCache current() {
		return logThreadLocals.get();
	}

	public static Object get(Object key) {
		TraceLogCache scopedCache = TraceLogCache.current();
		return scopedCache.map.get(key);
	}
	
	public static void put(Object key, Object value) {
		TraceLogCache scopedCache = TraceLogCache.current();
		scopedCache.map.put(key, value);
	}

	public static boolean exists(Object key) {
		return current().map.containsKey(key);
	}

	@Override
	public void close() throws Exception {
			saveBeforeDestoryCache();
	}


	public static <T> T get(Object key, CacheLoader<T> loader) {
		return get(key, loader, true);
	}

	/**
	 * A null load is never cached, so the loader runs again next time; putToCache false computes
	 * the value without storing it.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(Object key, CacheLoader<T> loader, boolean putToCache) {
		TraceLogCache scopedCache = TraceLogCache.current();

		T value = (T) scopedCache.map.get(key);
		if (value == null) {
			value = loader.load();
			if (value != null && putToCache) {
				put(key, value);
			}
		}

		return value;
	}

	public static void remove(Object key) {
		TraceLogCache scopedCache = TraceLogCache.current();
		scopedCache.map.remove(key);
	}


	/**
	 * A row is written only when an OLAP stack entry exists; operation data from setTraceLog wins
	 * over OperationContext, and the stack goes into detail only when no such entry exists.
	 */
	private void saveBeforeDestoryCache() {
		TraceLogMsg log = new TraceLogMsg();
		log.setUsername(ctx.getUserName());
		log.setTraceid(ctx.getTraceId());
		boolean hasOp = map.containsKey(OlapComTraceUtil.getOpCacheKey(ctx));
		if (hasOp) {
			TraceLogMsg info = (TraceLogMsg) map.get(OlapComTraceUtil.getOpCacheKey(ctx));
			log.setOpname(info.getOpname());
			log.setOpdesc(info.getOpdesc());
			log.setOpdate(info.getOpdate());
		} else {
			OperationContext op = OperationContext.get();
			if (op != null) {
				log.setOpname(op.getOpMethod());
				log.setOpdesc(op.getFormId() + " " + op.getFormName() + " " + op.getOpKey());
			}
		}
		if (map.containsKey(OlapComTraceUtil.getOlapCacheKey(ctx))) {
			if (!hasOp)
				log.setDetail((String) map.get(OlapComTraceUtil.getOlapCacheKey(ctx)));
			// Falls back to the current time only when no description was gathered.
			if (StringUtils.isEmpty(log.getOpdesc())) {
				log.setOpdate(TimeServiceHelper.now());
			}
			// setTraceId caches the uniqueid before it writes the OLAP entry, so this string is
			// present whenever this branch runs.
			log.setUniqueid(Long.parseLong((String) map.get("uniqueid")));
			RequestContextUtil.runWithCtx(ctx, c -> {
				log.save();
			});
		}
	}

}
