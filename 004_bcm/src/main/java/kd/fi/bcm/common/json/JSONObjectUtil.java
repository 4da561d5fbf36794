/*
 * Parses JSON into a fastjson object whose keys keep their order from the source text.
 */
package kd.fi.bcm.common.json;

import com.alibaba.fastjson.parser.Feature;

public class JSONObjectUtil {

	/** 
	* 按字段顺序解析JSON
	* */
	public static com.alibaba.fastjson.JSONObject parseObjectOrder(String data) {
		return com.alibaba.fastjson.JSONObject.parseObject(data,Feature.OrderedField);
	}
	
}
