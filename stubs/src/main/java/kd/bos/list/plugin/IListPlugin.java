// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.IFormPlugin;

public interface IListPlugin extends IFormPlugin {
    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }
}
