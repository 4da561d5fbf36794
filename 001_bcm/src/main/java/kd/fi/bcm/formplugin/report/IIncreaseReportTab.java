/*
 * Single-method contract: report pages implement increaseReportTab to accept the tabs an
 * AbstractReportPostman carries.
 */
package kd.fi.bcm.formplugin.report;

import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/**
 * A report page that can add the tabs a postman carries to the tabs it already shows.
 */
public interface IIncreaseReportTab {
    void increaseReportTab(AbstractReportPostman postman);
}
