package kd.fi.bcm.common.json;

import java.util.Map;

import com.alibaba.fastjson.parser.Feature;

/**
* 扩展类 按字段顺序解析JSON
*
*/
public class JSONObject extends com.alibaba.fastjson.JSONObject {
	
	public JSONObject() {
		super();
	}
	
	private JSONObject(Map<String, Object> map) {
		super(map);
	}
	
	public static JSONObject parseObject(String test) {
		// fastjson returns its base type, so wrap its ordered map in this subclass.
		com.alibaba.fastjson.JSONObject base = com.alibaba.fastjson.JSONObject.parseObject(test,Feature.OrderedField);
		return base == null ? null : new JSONObject(base);
	}
	
	
	

}
