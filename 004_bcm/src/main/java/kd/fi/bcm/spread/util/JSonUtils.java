/*
 * Builds a JSON member fragment: the quoted, unescaped name, a colon, then the value as fastjson
 * serializes it.
 */
package kd.fi.bcm.spread.util;

import com.alibaba.fastjson.JSON;

public class JSonUtils {

	public static String toJSON(String fName, Object value) {
		StringBuilder json = new StringBuilder();
		json.append('"').append(fName).append("\":");
		json.append(JSON.toJSONString(value));
		return json.toString();

	}

}
