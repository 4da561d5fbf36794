/*
 * Keeps the page's open report tabs in insertion order, finds them by tab key and marks one as
 * selected. It is serializable so it can be stored in the page cache.
 */
package kd.fi.bcm.formplugin.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The report tabs open on a page, in opening order; at most one of them is selected.
 */
public class ReportTabManager implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<ReportTabInfo> tabs = new ArrayList<>(8);

    public List<ReportTabInfo> getTabs() {
        return tabs;
    }

    public int getTabCount() {
        return tabs.size();
    }

    /** Adds the tab unless a tab of the same key is open; returns the open tab of that key. */
    public ReportTabInfo addTab(ReportTabInfo tab) {
        // Duplicate keys are refused: the tab already open is returned and the argument is
        // dropped.
        ReportTabInfo open = searchTab(tab.getTabKey());
        if (open != null) {
            return open;
        }
        tabs.add(tab);
        return tab;
    }

    public ReportTabInfo searchTab(String tabKey) {
        for (ReportTabInfo tab : tabs) {
            if (tab.getTabKey().equals(tabKey)) {
                return tab;
            }
        }
        return null;
    }

    public void selectTab(String tabKey) {
        for (ReportTabInfo tab : tabs) {
            // Every tab is rewritten, so selecting a key that no tab has leaves none selected.
            tab.setSelected(tab.getTabKey().equals(tabKey));
        }
    }

    public ReportTabInfo getCurrSelectReportTabInfo() {
        for (ReportTabInfo tab : tabs) {
            if (tab.isSelected()) {
                return tab;
            }
        }
        return null;
    }
}
