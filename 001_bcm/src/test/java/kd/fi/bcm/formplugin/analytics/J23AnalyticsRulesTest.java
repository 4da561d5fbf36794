/*
 * Drives the analytics report and designer forms through Launcher.run. The two report runs use
 * identical arguments except the entity (bcm_entitymembertree 100 against 101), so any difference
 * in output comes from that member alone. The query: step runs ExtendDataRptListDataPlugin, and
 * each row it returns is printed as a row: line.
 */
package kd.fi.bcm.formplugin.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;


import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.J22Files;
import kd.bos.launcher.Launcher;

/** J23 rules: the extended-data report on the group root and on an organisation under it, and the designer without its parent's solution. */
class J23AnalyticsRulesTest {

    /** The report form hands its query the extend model and the filter; for the root organisation no data is read and no row comes back. */
    @Test
    void theExtendedDataReportAnswersNoRowsForTheGroupRoot() throws Exception {
        // Each set: value names a form id and a record id; for example, bcm_entitymembertree:100
        // selects entity 100, the only argument that differs from the next test.
        String out = Launcher.run("form", "bcm_analyticsextendata", "kd.bos.report.plugin.AbstractReportFormPlugin", "data:" + J22Files.copy("extdata_store_exchange.json"),
                "param:extendDataEntity=bcm_extenddata", "param:extendsModel=new:kd.fi.bcm.business.extdata.model.ExtendsModel(60)",
                "set:model=bcm_model:1", "set:entity=bcm_entitymembertree:100", "set:scenario=bcm_scenemembertree:22",
                "set:year=bcm_fymembertree:23", "set:period=bcm_periodmembertree:24", "set:currency=bcm_currencymembertree:25",
                "set:process_new=bcm_processmembertree:26", "set:audittrail=bcm_audittrialmembertree:27",
                "query:" + ExtendDataRptListDataPlugin.class.getName());
        // An empty trimmed output means no row line and no exception line were recorded.
        assertEquals("", out.trim());
    }

    /**
     * For an organisation under the group root the report reads the extended data kept for it in its parent ("Entity_E01"),
     * through the biz-status checks and the organisation's rate scheme; the rows of another organisation stay out.
     */
    @Test
    void theExtendedDataReportReadsTheRowsOfAnOrganisationUnderItsParent() throws Exception {
        String out = Launcher.run("form", "bcm_analyticsextendata", "kd.bos.report.plugin.AbstractReportFormPlugin", "data:" + J22Files.copy("extdata_store_exchange.json"),
                "param:extendDataEntity=bcm_extenddata", "param:extendsModel=new:kd.fi.bcm.business.extdata.model.ExtendsModel(60)",
                "set:model=bcm_model:1", "set:entity=bcm_entitymembertree:101", "set:scenario=bcm_scenemembertree:22",
                "set:year=bcm_fymembertree:23", "set:period=bcm_periodmembertree:24", "set:currency=bcm_currencymembertree:25",
                "set:process_new=bcm_processmembertree:26", "set:audittrail=bcm_audittrialmembertree:27",
                "query:" + ExtendDataRptListDataPlugin.class.getName());
        // The whole output must match, so an extra row, a missing row or a different order of 801
        // and 803 fails the check.
        assertEquals("row: {id=801, sid=1, faccountid=1001, fentityid=Entity_E01, numext1=1200.5}\n"
                + "row: {id=803, sid=2, faccountid=2001, fentityid=Entity_E01, numext1=300.25}", out.trim());
    }

    /**
     * Opened with no parent page and no parent cache, the designer has no solution to read, so the
     * run must end in a KDBizException.
     */
    @Test
    void theDesignerNeedsTheSolutionOfItsParentPage() throws Exception {
        String out = Launcher.run("form", "bcm_analyticsdimdesign", DimDesignerControlPlugin.class.getName(), "param:model=1");
        // Only the text from the last exception: onward is compared, so earlier recorded calls do
        // not affect the result.
        assertEquals("exception: kd.bos.exception.KDBizException: 无法获取父页面缓存方案数据", out.substring(out.lastIndexOf("exception:")).trim());
    }
}
