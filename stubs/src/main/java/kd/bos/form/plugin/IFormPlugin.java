// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    default void setView(IFormView view) {
    }

    default IFormView getView() {
        return null;
    }
}
