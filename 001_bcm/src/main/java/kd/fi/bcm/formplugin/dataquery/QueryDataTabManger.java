/*
 * Tracks the result tabs of the data query page in two insertion-ordered maps, one for SQL and one
 * for OLAP queries, plus the key of the latest tab added. addSqlQueryDataTabInfo records a tab and
 * returns its info, and the info's showTabView opens the result form in the resulttab container.
 * The tab's page id is the parent page id joined with the tab key. close rebuilds that same id to
 * find and close each tab's view. The manager is Serializable, so it can be cached as a whole
 * between requests.
 */
package kd.fi.bcm.formplugin.dataquery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * The result tabs of the data query page: one per executed SQL or OLAP query, shown in the
 * "resulttab" container. Kept in the page cache between requests.
 */
public class QueryDataTabManger implements Serializable {

    private static final long serialVersionUID = 1L;
    static final String RESULT_TAB = "resulttab";
    static final String SQL_RESULT_FORM = "bcm_sqlqueryresult";

    private final Map<String, QueryDataTabInfo> sqlTabs = new LinkedHashMap<>(8);
    private final Map<String, QueryDataTabInfo> olapTabs = new LinkedHashMap<>(8);
    private String lastTabKey;

    /** One result tab: its key, caption and the parameters of its query. */
    public static class QueryDataTabInfo implements Serializable {

        private static final long serialVersionUID = 1L;
        private final String tabKey;
        private final String tabName;
        private final String formId;
        /**
         * Declared as HashMap, a serializable type. The constructor fills it with a copy, so later
         * changes to the caller's map do not reach the tab.
         */
        private final HashMap<String, Object> params;

        QueryDataTabInfo(String tabKey, String tabName, String formId, Map<String, Object> params) {
            this.tabKey = tabKey;
            this.tabName = tabName;
            this.formId = formId;
            this.params = new HashMap<>(params);
        }

        public String getTabKey() {
            return tabKey;
        }

        /** Opens the result page of the query as a tab of the result container. */
        public void showTabView(IFormView view) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId(formId);
            // close finds the tab's view with the same concatenation, so both places must build it
            // the same way. Example: parent page p1 and tab key t2 give page id p1t2.
            param.setPageId(view.getPageId() + tabKey);
            param.setCaption(tabName);
            param.setCustomParams(params);
            param.getOpenStyle().setShowType(ShowType.InContainer);
            param.getOpenStyle().setTargetKey(RESULT_TAB);
            view.showForm(param);
        }
    }

    public QueryDataTabInfo addSqlQueryDataTabInfo(String tabKey, String tabName, Map<String, Object> params) {
        QueryDataTabInfo info = new QueryDataTabInfo(tabKey, tabName, SQL_RESULT_FORM, params);
        // Putting an existing key replaces that tab's info but keeps its first place in the
        // iteration order.
        sqlTabs.put(tabKey, info);
        lastTabKey = tabKey;
        return info;
    }

    public String getLastTabKey() {
        return lastTabKey;
    }

    /** Closes the result tabs of SQL queries. */
    public void resetSqlExecute(IFormView view) {
        close(view, sqlTabs);
    }

    /** Closes the result tabs of OLAP queries. */
    public void resetOlapExcute(IFormView view) {
        close(view, olapTabs);
    }

    private void close(IFormView view, Map<String, QueryDataTabInfo> tabs) {
        for (QueryDataTabInfo info : tabs.values()) {
            // A null view means the tab is no longer open, so only open tabs are closed.
            IFormView tabView = view.getView(view.getPageId() + info.getTabKey());
            if (tabView != null) {
                tabView.close();
            }
            // Clears lastTabKey when it names a tab being closed, so getLastTabKey never points at
            // a tab closed here.
            if (info.getTabKey().equals(lastTabKey)) {
                lastTabKey = null;
            }
        }
        // Clearing after the loop avoids the ConcurrentModificationException that removing entries
        // while iterating values would raise.
        tabs.clear();
    }
}
