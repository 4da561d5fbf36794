/*
 * Opens the consolidation report page with the plugin, the given data, model id 1 as both
 * parameter and page cache, and a report postman for template 80, then replays steps. Saving a
 * version needs two steps: the button asks the client for its sheet, and an invoke step answers
 * with "{}" so the version dialog opens. Viewing checks the no-version tip and the choice of the
 * newest stored version.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;

/** J9: the consolidation report page's report versions, on T01's tab of C01. */
class J09ReportVersionsTest {

    /**
     * The fixed arguments come first and the steps are appended in order, since Launcher replays
     * them left to right.
     */
    private static String report(String data, String... steps) {
        String[] args = {"form", "bcm_cslreportprocess", CslReportProcessPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "cache:KEY_MODEL_ID=1", "param:reportpostman=" + J08ReportSheetsTest.postman(80L)};
        // copyOf grows the array to hold the steps. For example, 8 fixed arguments and 2 steps
        // give 10 slots, with the steps at 8 and 9.
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Launcher.run(all);
    }

    /** btn_saveversion asks the client for its sheet; with it the version dialog opens on the report's template, organisation, year, period and status. */
    @Test
    void versionSaveDialogOpensWithTheSheetAndTheReportsMembers() throws Exception {
        // The invoke step stands in for the client's answer to the getSpreadJson callback, so
        // "json={}" shows up in the dialog parameters.
        String out = report(J08Data.withSheet("merge.json", "mergerun.json").toString(), "item:btn_saveversion", "invoke:showReportVersionSaveView={}");
        assertTrue(out.contains("client.invokeControlMethod: report.getSpreadJson[{callback=invokeAction, invokemethod=showReportVersionSaveView}]\n"), out);
        // Cutting at showForm keeps the parameter check to the dialog's own parameters.
        String shown = out.substring(out.indexOf("showForm: bcm_reportversion {"));
        assertTrue(shown.contains("reportOrgId=102, periodId=241, orgNum=C01, period=M_M01, year=FY2026, tmpid=80, reportStatus=A, KEY_MODEL_ID=1, orgid=102, yearId=231, "
                + "sceneId=221, json={}, sm="), shown);
    }

    /** btn_viewversioindata: without a stored version it says so; with two of C01's T01 stored the view opens on the newer one (not on G01's). */
    @Test
    void versionViewOpensOnTheNewestVersionOfTheReport() throws Exception {
        // With only merge.json and mergerun.json the data holds no version, so the tip must be the
        // last output.
        assertTrue(report(J08Data.withSheet("merge.json", "mergerun.json").toString(), "item:btn_viewversioindata")
                .endsWith("showTipNotification: 当前报表没有版本数据。\n"));
        // Adding rptversion.json brings two stored versions of C01's T01 and one of G01's. 8852
        // must be the newer C01 one.
        String out = report(J08Data.withSheet("merge.json", "mergerun.json", "rptversion.json").toString(), "item:btn_viewversioindata");
        String shown = out.substring(out.indexOf("showForm: bcm_reportversionview {"));
        assertTrue(shown.contains("rptverid=8852") && shown.contains("sheetname=") && shown.contains("tmpid=80"), shown);
    }
}
