/*
 * Shows a generated report in the WPS-plugin word view. dataInit loads the report by id, keeps its
 * name in the page cache under reportname, and sends the preview payload from
 * WpsPluginServiceHelper.dataReportPreview to the custom control.
 */
package kd.fi.bcm.formplugin.disclosure.wpsplugin;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.formplugin.disclosure.base.AbstractReportViewPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

public class WpsPluginReportCatViewPlugin extends AbstractReportViewPlugin implements MainPage {
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";


    protected WordViewEnum getWordView() {
        return WordViewEnum.WPSPLUGIN;
    }

    @Override
    protected void dataInit() {
        Long reportId = getReportId();
        // 检查是否生成过
        if (Objects.isNull(reportId)) {
            return;
        }
        DynamicObject report = DisclosureServiceHelper.getReport(reportId);
        // An unknown report id sends nothing, so the control gets no data.
        if (report != null) {
            String docUrl = report.getString("docurl");
            String docName = report.getString("name");
            getView().getPageCache().put("reportname", docName);
            try {
                Object result = WpsPluginServiceHelper.dataReportPreview(reportId, 0L, docUrl, true);
                SendToVue(result);
            } catch (Exception ex) {
                // A preview failure is sent to the control as an error payload instead of being
                // thrown.
                SendToVue(DisclosureServiceHelper.dataError(ex));
            }
        }
    }

    protected void SendToVue(Object data) {
        CustomControl custom = getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }
}
