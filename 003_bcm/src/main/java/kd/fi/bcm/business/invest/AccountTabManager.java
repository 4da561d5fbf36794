/*
 * Holds the open account tabs in display order and finds them by key or by selection. Tabs are
 * matched by exact, case-sensitive key string, so lookups should use the lower-cased keys that
 * AccountTabInfo builds.
 */
package kd.fi.bcm.business.invest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 页签manager
 */
public class AccountTabManager implements Serializable {

    private static final long serialVersionUID = 1l;
    private List<AccountTabInfo> tabs = new ArrayList<AccountTabInfo>();

    /**
     * Returns false without adding when the list already contains an equal tab.
     */
    public boolean addAccountTabInfo(AccountTabInfo tabInfo) {
        if (!tabs.contains(tabInfo)) {
            return tabs.add(tabInfo);
        }
        return false;
    }

    /**
     * 释放tab
     *
     * @param key
     */
    public void releaseByKey(String key) {
        // Only the first tab with the key is removed; an unknown key leaves the list unchanged.
        int index = -1;
        for (int i = 0; i < tabs.size(); i++) {
            AccountTabInfo tab = tabs.get(i);
            if (tab.getTabKey().equals(key)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            tabs.remove(index);
        }
    }

    /**
     * Returns the first selected tab in list order, or null when no tab is selected.
     */
    public AccountTabInfo getCurrSelectReportTabInfo() {
        for (AccountTabInfo tab : tabs) {
            if (tab.isSelected()) {
                return tab;
            }
        }
        return null;
    }

    public AccountTabInfo getFirstAccountTabInfo() {
        return tabs.size() > 0 ? tabs.get(0) : null;
    }

    public AccountTabInfo searchTabInfo(String tabKey) {
        for (AccountTabInfo t : tabs) {
            if (tabKey.equals(t.getTabKey())) {
                return t;
            }
        }
        return null;
    }

    public List<AccountTabInfo> getTabs() {
        return tabs;
    }

    public void setTabs(List<AccountTabInfo> tabs) {
        this.tabs = tabs;
    }

}
