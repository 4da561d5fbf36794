/*
 * Holds the outcome of importing one row, with plain accessors and toMap to hand it on as a map.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * Import result of one row: success flag, row index, the row's data and the failure message.
 */
public class InvAnnualBillResult {

    /**
     * False by default, so a result whose flag is never set reads as a failure.
     */
    private boolean sucess;
    private int index;
    private JSONObject data;
    private String message;

    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, Object> toMap() {
        // The map uses the key "success", while the field and accessors are named sucess; readers
        // of the map must use "success".
        Map<String, Object> map = new HashMap<>(8);
        map.put("success", sucess);
        map.put("index", index);
        map.put("data", data);
        map.put("message", message);
        return map;
    }
}
