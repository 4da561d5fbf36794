/*
 * Outcome of one bill: its id, row index, a success flag, a message and a JSON data object. toMap
 * flattens these into a plain map.
 */
package kd.fi.bcm.formplugin.impexport;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class BillResult {
    private long id;
    private int index;
    private boolean sucess;
    private String message;
    private JSONObject data;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * Builds a new map on each call under the keys id, index, sucess, message and data. Primitives
     * are boxed, and message or data may be null. For example, id 5, index 2 and sucess true give
     * {id=5, index=2, sucess=true, message=null, data=null}.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(8);
        map.put("id", id);
        map.put("index", index);
        // The key is spelled sucess like the field, so readers of the map must use that spelling.
        map.put("sucess", sucess);
        map.put("message", message);
        map.put("data", data);
        return map;
    }
}
