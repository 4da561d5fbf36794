/*
 * A singleton that adds nothing to AbstractChkCheckService; its protected constructor lets
 * ChkCheckReportListNoReportService extend it.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

public class ChkCheckReportListService extends AbstractChkCheckService {

    private static final ChkCheckReportListService CHK_CHECK_REPORT_LIST_SERVICE = new ChkCheckReportListService();

    protected ChkCheckReportListService() {
    }

    public static ChkCheckReportListService getInstance() {
        return CHK_CHECK_REPORT_LIST_SERVICE;
    }


}
