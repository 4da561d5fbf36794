// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private ShowType showType = ShowType.Default;
    private String targetKey;
    private StyleCss inlineStyleCss;
    private FloatingDirection floatingDirection;
    private java.util.Map<String, String> custParam = new java.util.HashMap<>();

    public java.util.Map<String, String> getCustParam() {
        return custParam;
    }

    public void setCustParam(java.util.Map<String, String> custParam) {
        this.custParam = custParam;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public FloatingDirection getFloatingDirection() {
        return floatingDirection;
    }

    public void setFloatingDirection(FloatingDirection floatingDirection) {
        this.floatingDirection = floatingDirection;
    }
}
