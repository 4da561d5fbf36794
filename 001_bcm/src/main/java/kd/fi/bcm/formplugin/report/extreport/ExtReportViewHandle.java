/*
 * Bundles what code driving an extended report needs from its page. The view, client proxy and
 * spread key are fixed at construction, while the CslReportProcessPlugin is attached later and can
 * be replaced.
 */
package kd.fi.bcm.formplugin.report.extreport;

import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;

/**
 * What the extended report model needs of the page showing it: the view, its client proxy, the
 * spread key and, when set, the report plug-in.
 */
public class ExtReportViewHandle {
    private final IClientViewProxy viewProxy;
    private final String spreadKey;
    private final IFormView view;
    /**
     * Null until setPlugin is called, so getPlugin can return null.
     */
    private CslReportProcessPlugin plugin;

    public ExtReportViewHandle(IClientViewProxy viewProxy, String spreadKey, IFormView view) {
        this.viewProxy = viewProxy;
        this.spreadKey = spreadKey;
        this.view = view;
    }

    public IClientViewProxy getViewProxy() {
        return viewProxy;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    public IFormView getView() {
        return view;
    }

    public IPageCache getPageCache() {
        // Returns null instead of failing when the handle was built without a view.
        return view == null ? null : view.getPageCache();
    }

    public CslReportProcessPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(CslReportProcessPlugin plugin) {
        this.plugin = plugin;
    }

    public void invokeUpdataValueMethod(List<Map<String, Object>> cellValues) {
        // Forwards the cell values to the client spread, using the proxy and spread key given at
        // construction.
        SpreadClientInvoker.invokeUpdataValueMethod(viewProxy, spreadKey, cellValues);
    }
}
