// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** The named page becomes the current one (no page named: the current one stays). */
    public void activeTab(String key) {
        currentTab = key == null ? currentTab : key;
    }

    public void selectTab(String key) {
        currentTab = key;
    }

    /** The user chose that page: it is the current one, and the select listeners hear it. */
    public void tabSelected(String key) {
        currentTab = key;
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(new kd.bos.form.control.events.TabSelectEvent(this, key));
        }
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
