/*
 * Holds three debug flags and converts itself to and from JSON with fastjson; toString and toJson
 * give the same JSON text.
 */
package kd.fi.bcm.common.log;

import com.alibaba.fastjson.JSON;

import kd.bos.util.StringUtils;

/**
 * 调试开关 bean
 */

public final class DebugSwitcher {
	public static final  String KEY_DEBUG_SWITCHER = "_debug_switcher_";
	/**
	 * Flags default to false; fastjson reads and writes them through the getters and setters
	 * below.
	 */
	private boolean isDebug_InvElim = false;
	private boolean isDebug_Log = false;
	private boolean isDebug_DML = false;

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}

	public String toJson() {
		return toString();
	}

	public static DebugSwitcher parse2Self(String json) {
		if (StringUtils.isEmpty(json)) {
			// Null or empty input yields a fresh switcher with all flags false instead of null.
			return new DebugSwitcher();
		}
		return JSON.parseObject(json, DebugSwitcher.class);
	}

	public boolean isDebug_InvElim() {
		return isDebug_InvElim;
	}

	public void setDebug_InvElim(boolean debug_InvElim) {
		isDebug_InvElim = debug_InvElim;
	}
	

	public boolean isDebug_Log() {
		return isDebug_Log;
	}

	public void setDebug_Log(boolean debug_Log) {
		isDebug_Log = debug_Log;
	}

	public boolean isDebugDML() {
		return isDebug_DML;
	}

	public void setDebugDML(boolean debug_DML) {
		isDebug_DML = debug_DML;
	}
}
