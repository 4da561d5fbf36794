/*
 * Loads one report's name and document URL and pushes a WPS preview of it to the page's custom Vue
 * control. dataInit looks up the report by the id the base class supplies, caches its name under
 * "reportname", builds the preview config with chapter id 0 because a report-level view has no
 * chapter, and sends either that config or an error payload through SendToVue.
 */
package kd.fi.bcm.formplugin.disclosure.wps;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.formplugin.disclosure.base.AbstractReportViewPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

/**
 * @描述 WpsReportCatViewPlugin报告目录view页面插件
 */
public class WpsReportCatViewPlugin extends AbstractReportViewPlugin implements MainPage {
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    protected WordViewEnum getWordView() {
        return WordViewEnum.WPS;
    }

    @Override
    protected void dataInit() {
        Long reportId = this.getReportId();
        // With no report id no query runs and nothing is sent to the control.
        if (Objects.isNull(reportId)) {
            return;
        }
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "name,docurl,isedit", new QFilter("id", QCP.equals, reportId).toArray());
        // A missing report row is skipped without any message.
        if (report != null) {
            String docUrl = report.getString("docurl");
            String docName = report.getString("name");
            getView().getPageCache().put("reportname", docName);
            try {
                // 报告级别目录view没有章节id
                Object result = WpsServiceHelper.dataReportPreview(this.getDmModelId(), 0L, docUrl);
                SendToVue(result);
            } catch (Exception ex) {
                SendToVue(DisclosureServiceHelper.dataError(ex));
            }
        }
    }

    protected void SendToVue(Object data) {
        CustomControl custom = (CustomControl) getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }
}
