/*
 * Keeps one String per thread inside a Recorder that each thread receives on first access,
 * starting from an empty string; the getter returns that thread's record and the setter replaces
 * it without touching other threads.
 */
package kd.fi.bcm.common.threadlocal;

import kd.fi.bcm.common.Recorder;

public final class ThreadLocalFactory {
	
	private static ThreadLocal<Recorder<String>> oprtThreadLocal = new ThreadLocal<Recorder<String>>() {
		protected Recorder<String> initialValue() {
			return new Recorder<String>("");
		}
	};
	
	public static String getThreadLocalOprt() {
		return oprtThreadLocal.get().getRecord();
	}
	
	public static void setThreadLocalOprt(String oprt) {
		oprtThreadLocal.get().setRecord(oprt);
	}
}
