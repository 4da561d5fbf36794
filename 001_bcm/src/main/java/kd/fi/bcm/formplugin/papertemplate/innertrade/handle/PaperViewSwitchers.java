/*
 * Called by the template plug-in to show a tab. It remembers the shown tab in the page cache under
 * tab_current_key, activates the tab control, and sends the template's spread json to the client
 * again. For the field tab it then writes the values of the field cells, sent together after the
 * loop.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade.handle;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.papertemplate.innertrade.InnerTradeTemplatePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;

/**
 * Switches the inner-trade template page between its style view and its field view: both show the
 * template's layout, the field view shows in each field cell the name of its field.
 */
public class PaperViewSwitchers {
    private static final String TAB_VIEW = "tabview";
    private static final String TAB_VIEW_FIELD = "tab_field";
    private static final String CURRENT_KEY = "tab_current_key";

    /** Shows tabKey's view; the view already shown is drawn again only when refresh is set. */
    public void switchView(String tabKey, InnerTradeTemplatePlugin plugin, String spreadKey, boolean refresh) {
        IPageCache cache = plugin.getPageCache();
        // A null key never counts as already shown, so it always draws.
        if (!refresh && tabKey != null && tabKey.equals(cache.get(CURRENT_KEY))) {
            return;
        }
        // The key is stored before drawing, so the next call with the same key and no refresh
        // returns at once.
        cache.put(CURRENT_KEY, tabKey);
        Tab tab = plugin.getView().getControl(TAB_VIEW);
        if (tab != null) {
            tab.activeTab(tabKey);
        }
        IClientViewProxy proxy = plugin.getClientViewProxy();
        String spreadJson = plugin.getTemplateModel().getSpreadJson();
        // An empty spread json leaves the client's layout as it is.
        if (StringUtils.isNotEmpty(spreadJson)) {
            SpreadClientInvoker.invokeSetSpreadJsonMethod(proxy, spreadKey, spreadJson);
        }
        if (TAB_VIEW_FIELD.equals(tabKey)) {
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(proxy, spreadKey);
            invoker.setBatch(true);
            plugin.getSpreadModel().getBook().getSheet(0).iteratorCells(c -> {
                // Only cells carrying a fieldId user object are written; every other cell keeps
                // what the spread json gave it.
                if (c.getUserObject("fieldId") != null) {
                    invoker.updataValue(c.getRow(), c.getCol(), c.getValue());
                }
            });
            // The queued value updates go to the client here, after every cell has been visited.
            invoker.startToInvoke();
        }
    }
}
