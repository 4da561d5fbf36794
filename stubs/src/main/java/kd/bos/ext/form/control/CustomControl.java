// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public Object getData() { return data; }
    /** Sends the data to the page's custom control (through the client proxy, as JSON). */
    public void setData(Object data) {
        this.data = data;
        kd.bos.form.IClientViewProxy client = view == null ? null : view.getService(kd.bos.form.IClientViewProxy.class);
        if (client != null) {
            client.invokeControlMethod(key, "setData", data instanceof String ? data : com.alibaba.fastjson.JSON.toJSONString(data));
        }
    }
}
