// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.plugin.impt;

import kd.bos.form.IFormView;

public class ImportContext {
    private IFormView view;
    private final java.util.Map<String, Object> option = new java.util.HashMap<>();

    public java.util.Map<String, Object> getOption() {
        return option;
    }

    public ImportContext() {
    }

    public ImportContext(IFormView view) {
        this.view = view;
    }

    public String getAppId() {
        return (String) option.get("appId");
    }

    public IFormView getView() {
        return view;
    }
}
