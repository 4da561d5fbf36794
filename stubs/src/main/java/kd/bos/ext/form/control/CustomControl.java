// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}
