// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListCardView extends Control {
    private String defaultView;

    public void setDefaultView(String defaultView) {
        this.defaultView = defaultView;
    }
}
