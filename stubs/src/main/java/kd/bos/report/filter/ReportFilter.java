// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {
    /**
     * The report query runs: the view's report plug-ins' beforeQuery with their query parameter, then the client is sent
     * the query's custom parameters (the query class is named by form metadata: no rows).
     */
    public void search() {
        if (getView() == null) {
            return;
        }
        for (kd.bos.form.plugin.IFormPlugin p : getView().getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns()) {
            if (p instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                kd.bos.report.plugin.AbstractReportFormPlugin report = (kd.bos.report.plugin.AbstractReportFormPlugin) p;
                report.beforeQuery(report.getQueryParam());
                getView().getService(kd.bos.form.IClientViewProxy.class).invokeControlMethod(getKey(), "search", report.getQueryParam().getCustomParam());
            }
        }
    }
}
