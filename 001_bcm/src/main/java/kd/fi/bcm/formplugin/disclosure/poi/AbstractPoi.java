/*
 * Static helpers that read a chart module's JSON properties: the "data" map, "code" and "message"
 * strings under "dataResult", and the "specialMap" object. Each one checks every level for null
 * and returns a fallback instead of throwing. Maps fall back to null and strings to "0000", so
 * callers that use the result directly must handle the null case.
 */
package kd.fi.bcm.formplugin.disclosure.poi;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 功能描述:可视化基类
 */
public class AbstractPoi {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AbstractPoi.class);

    protected static Map<String, Object> getData(JSONObject moduleProperties) {
        if (moduleProperties == null) {
            return null;
        }
        if (moduleProperties.getJSONObject("dataResult") == null) {
            return null;
        }
        if (moduleProperties.getJSONObject("dataResult").get("data") == null) {
            return null;
        }
        // The cast works when "data" is any Map, including a nested JSON object. Any other value
        // fails here with ClassCastException.
        return (Map<String, Object>) moduleProperties.getJSONObject("dataResult").get("data");
    }

    protected static String getDataCode(JSONObject moduleProperties) {
        String code = "0000";
        if (moduleProperties == null) {
            return code;
        }
        if (moduleProperties.getJSONObject("dataResult") == null) {
            return code;
        }
        if (moduleProperties.getJSONObject("dataResult").get("code") == null) {
            return code;
        }
        return moduleProperties.getJSONObject("dataResult").get("code").toString();
    }

    protected static String getDataMessage(JSONObject moduleProperties) {
        // A missing message falls back to the same "0000" default that getDataCode uses, not to an
        // empty string.
        String code = "0000";
        if (moduleProperties == null) {
            return code;
        }
        if (moduleProperties.getJSONObject("dataResult") == null) {
            return code;
        }
        if (moduleProperties.getJSONObject("dataResult").get("message") == null) {
            return code;
        }
        return moduleProperties.getJSONObject("dataResult").get("message").toString();
    }

    protected static JSONObject getSpecialMap(JSONObject moduleProperties) {
        if (moduleProperties == null) {
            return null;
        }
        if (moduleProperties.getJSONObject("specialMap") == null) {
            return null;
        }
        return moduleProperties.getJSONObject("specialMap");
    }

}
