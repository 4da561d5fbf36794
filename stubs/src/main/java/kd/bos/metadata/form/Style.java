// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.form;

import java.util.HashMap;

public class Style extends HashMap<String, Object> {
    private Margin margin;
    private Padding padding;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Padding getPadding() {
        return padding;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }
}
