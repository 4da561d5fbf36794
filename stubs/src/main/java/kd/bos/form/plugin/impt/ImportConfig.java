// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.plugin.impt;

import kd.bos.form.IFormView;

public class ImportConfig {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
