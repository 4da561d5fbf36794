package kd.fi.bcm.common.json;

import com.alibaba.fastjson.parser.Feature;

/**
* 扩展类 按字段顺序解析JSON
*
*/
public class JSONObject extends com.alibaba.fastjson.JSONObject {
	
	public static JSONObject parseObject(String test) {
		// The cast only works if fastjson returns this subclass.
		return (JSONObject)com.alibaba.fastjson.JSONObject.parseObject(test,Feature.OrderedField);
	}
	
	
	

}
