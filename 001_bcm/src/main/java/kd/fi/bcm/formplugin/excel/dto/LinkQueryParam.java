/*
 * Pairs a form id with the report query parameters, which are held as one opaque string and not
 * parsed here.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class LinkQueryParam {
    private String formId;
    private String reportQueryParam;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getReportQueryParam() {
        return reportQueryParam;
    }

    public void setReportQueryParam(String reportQueryParam) {
        this.reportQueryParam = reportQueryParam;
    }
}
