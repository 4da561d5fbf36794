/*
 * Runs the extended-data report query through the Launcher against a copy of the exchange store,
 * with every page dimension set to a member, and compares the printed rows. Each case adds one
 * step: a grid configuration of hidden columns, or a common filter on the extended-data entity.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.analytics.ExtendDataRptListDataPlugin;

/**
 * J23: the extended-data report (ExtendDataRptListDataPlugin) of organisation E01 under the group root
 * (j22/extdata_store_exchange.json: its rows 801, account 1001, amount 1200.5, and 803, account 2001, amount 300.25, the amount a summed numext
 * field) with the user's hidden grid columns and the report's common filter (launcher steps gridconfig: and commfilter:).
 */
class J23ExtendDataReportTest {

    /**
     * The step under test is placed after the dimension set: steps and before the query: step, so
     * the grid configuration or filter is in place when the query plugin runs; trim lets an empty
     * result compare equal to "".
     */
    private static String query(String step) throws Exception {
        return Launcher.run("form", "bcm_analyticsextendata", "kd.bos.report.plugin.AbstractReportFormPlugin", "data:" + J22Files.copy("extdata_store_exchange.json"),
                "param:extendDataEntity=bcm_extenddata", "param:extendsModel=new:kd.fi.bcm.business.extdata.model.ExtendsModel(60)",
                "set:model=bcm_model:1", "set:entity=bcm_entitymembertree:101", "set:scenario=bcm_scenemembertree:22",
                "set:year=bcm_fymembertree:23", "set:period=bcm_periodmembertree:24", "set:currency=bcm_currencymembertree:25",
                "set:process_new=bcm_processmembertree:26", "set:audittrail=bcm_audittrialmembertree:27", step,
                "query:" + ExtendDataRptListDataPlugin.class.getName()).trim();
    }

    /**
     * Columns the user hid are left out and the rows summed over them: the account (a shown column named too: the two amounts summed), the
     * entity (src_entity), the amount (an ext field, by its column).
     */
    @Test
    void hiddenColumnsAreLeftOutAndTheRowsSummed() throws Exception {
        // With the account hidden, both rows fall into one entity row and their amounts are
        // summed: 1200.5 + 300.25 = 1500.75.
        assertEquals("row: {fentityid=Entity_E01, numext1=1500.75}", query("gridconfig:bcm_analyticsextendata.reportlistap=faccountid:hide,numext1"));
        assertEquals("row: {faccountid=1001, numext1=1200.5}\nrow: {faccountid=2001, numext1=300.25}", query("gridconfig:bcm_analyticsextendata.reportlistap=src_entity:hide"));
        assertEquals("row: {fentityid=Entity_E01, faccountid=1001}\nrow: {fentityid=Entity_E01, faccountid=2001}", query("gridconfig:bcm_analyticsextendata.reportlistap=numext1:hide"));
    }

    /** The report's common filter on the extended data joins the query: an amount above 1000 keeps the row, above 2000 none. */
    @Test
    void theCommonFilterJoinsTheQuery() throws Exception {
        // Only row 801 passes, since 1200.5 > 1000 and 300.25 is not; with no column hidden, the
        // row also carries id and sid.
        assertEquals("row: {id=801, sid=1, faccountid=1001, fentityid=Entity_E01, numext1=1200.5}", query("commfilter:bcm_extenddata=numext1,>,1000"));
        // Neither 1200.5 nor 300.25 exceeds 2000, so no row is printed and the trimmed output is
        // empty.
        assertEquals("", query("commfilter:bcm_extenddata=numext1,>,2000"));
    }
}
