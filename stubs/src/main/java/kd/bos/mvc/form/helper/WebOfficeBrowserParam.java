// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mvc.form.helper;

import java.util.HashMap;
import java.util.Map;

public class WebOfficeBrowserParam {
    private final String formId;
    private boolean hideAddressBar;
    private Map<String, Object> params = new HashMap<>();

    public WebOfficeBrowserParam(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public boolean isHideAddressBar() {
        return hideAddressBar;
    }

    public void setHideAddressBar(boolean hideAddressBar) {
        this.hideAddressBar = hideAddressBar;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
