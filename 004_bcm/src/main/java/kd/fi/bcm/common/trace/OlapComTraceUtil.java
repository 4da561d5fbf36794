/*
 * Collects per-request trace data, only while isTrace is true, into the thread's TraceLogCache
 * under keys made of a prefix plus the request trace id. setTraceId stamps OLAP commands and keeps
 * the call stack of the first command; setTraceLog merges operation log entries into one
 * TraceLogMsg; TraceLogCache reads both back and saves them when it is closed.
 */
package kd.fi.bcm.common.trace;

import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.olap.dataSources.CommandInfo;

public class OlapComTraceUtil {

	public static final String TraceOlapCache = "toc";
	public static final String TraceOpCache = "topc";
	public static final String TraceId = "traceId";
	public static final String ComCommand = "00000000";
	public static final String RuleId = "ruleid";
	public static final String Uniqueid = "uniqueid";

	/**
	 * The id is 11 uniqueid digits plus an 8-character suffix, so it is 19 characters long: a
	 * cached rule id "AB0000123456" gives the suffix "AB123456", otherwise ComCommand is used.
	 */
	public static void setTraceId(CommandInfo commandInfo) {
		if (!isTrace())
			return;
		if (commandInfo.getExtProperties() == null) {
			commandInfo.setExtProperties(new HashMap<>());
		}
		if (TraceLogCache.exists(RuleId)) {
			commandInfo.getExtProperties().put(TraceId,
					getUniqueid() + subRuleId(TraceLogCache.get(RuleId).toString()));
		}else {
			commandInfo.getExtProperties().put(TraceId,
					getUniqueid() + ComCommand);
		}
		cacheOlapTraceLog();
	}

	/**
	 * The first entry for a request stores name, description and time; later entries only append
	 * ";" and their operation name to that description.
	 */
	public static void setTraceLog(AppLogInfo applogInfo) {
		if (!isTrace())
			return;
		String key = getOpCacheKey(RequestContext.get());
		TraceLogMsg log = new TraceLogMsg();
		if (TraceLogCache.exists(key)) {
			TraceLogMsg info = (TraceLogMsg) TraceLogCache.get(key);
			info.setOpdesc(info.getOpdesc() + ";" + applogInfo.getOpName());
			log = info;
		} else {
			log.setOpname(applogInfo.getOpName());
			log.setOpdesc(applogInfo.getOpDescription());
			log.setOpdate(applogInfo.getOpTime());
		}
		TraceLogCache.put(key, log);
	}

	/**
	 * Only the stack of the first traced command per request trace id is kept; later commands
	 * leave it unchanged.
	 */
	private static void cacheOlapTraceLog() {
		String key = getOlapCacheKey(RequestContext.get());
		if (!TraceLogCache.exists(key)) {
			TraceLogCache.put(key, getThreadTrace());
		}
	}

	static String getOlapCacheKey(RequestContext ctx) {
		return TraceOlapCache + ctx.getTraceId();
	}

	static String getOpCacheKey(RequestContext ctx) {
		return TraceOpCache + ctx.getTraceId();
	}


	/**
	 * Index 2 skips getStackTrace and this method; kept frames are cut to their last two
	 * dot-separated parts, so "kd.fi.bcm.x.Foo.run(Foo.java:10)" becomes "run(Foo.java:10)".
	 */
	public static String getThreadTrace() {
		StringBuilder traceInfo = new StringBuilder(500);
		java.lang.StackTraceElement[] lvStacks = Thread.currentThread().getStackTrace();
		String msg;
		int size = lvStacks.length;
		for (int i = 2; i < size; i++) {
			msg = lvStacks[i].toString();
			if (msg.contains("OlapComTraceUtil"))
				continue;
			if (msg.contains("kd.fi.bcm.")) {
				String[] ss = msg.split("\\.");
				msg = ss[ss.length - 2] + "." + ss[ss.length - 1];
				traceInfo.append((i == 0 ? msg : ("  " + msg)));
				if (i < size - 1)
					traceInfo.append("\n");
				// The loop stops only once the text is past 500 characters, so it can run slightly
				// longer; setDetail cuts it later.
				if (traceInfo.length() > 500) {
					break;
				}
			}
		}
		return traceInfo.toString();
	}

	/**
	 * Any exception from the reflective call counts as false, and the result is cached in
	 * ThreadCache under a fixed key.
	 */
	public static boolean isTrace() {
		return (Boolean) ThreadCache.get("OlapComTraceUtil.isTrace",
				() -> {
					try {
						Class clazz = Class.forName("kd.fi.bcm.business.serviceHelper.ConfigServiceHelper");
						Method initRpt = clazz.getMethod("getGlobalBoolParam", String.class);
						return initRpt.invoke(null, "P004");
					} catch (Exception e) {
						return false;
					}
				});
	}

	/**
	 * A four-digit year makes the formatted text 14 characters; dropping the first three leaves 11
	 * digits, cached so every command traced on the thread shares them.
	 */
	public static String getUniqueid() {
		return TraceLogCache.get(Uniqueid, () -> {
			return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yMMddHHmmss")).substring(3);
		});
	}

	public static long subUniqueidFromOlap(String olaptraceid) {
		return Long.parseLong(olaptraceid.substring(0, 11));
	}

	/**
	 * The result is always 8 characters; an id shorter than six characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String subRuleId(String id) {
		return id.substring(0, 2) + id.substring(id.length() - 6);

	}

	public static String subRuleIdFromOlap(String olaptraceid) {
		return olaptraceid.substring(olaptraceid.length() - 8);
	}
}
