// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.api;

import java.util.HashMap;
import java.util.Map;

public class WebApiContext {
    private Map<String, Object> data = new HashMap<>();

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
