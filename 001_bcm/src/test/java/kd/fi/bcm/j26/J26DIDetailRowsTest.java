/*
 * Drives the execute detail report form through DIExecuteDetailPlugin on a copied store and checks
 * the rows that its query plugin lists. The helper detail always puts the same ten opening
 * parameters before the caller's steps, so every run opens on model 8, scheme 32 and execute 87.
 * The query step comes again after the tab switch so that the export tab's rows are listed as
 * well.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.di.DIExecuteDetailPlugin;
import kd.fi.bcm.formplugin.intergration.di.DIExecuteDetailQueryPlugin;

/** J26: the execute detail report's rows (j26/di.json: execute record 87 of DI scheme 32; j26/dirows.json: another execute's row, a second converted row). */
class J26DIDetailRowsTest {

    @Test
    void theReportListsTheExecutesImportedRowsThenTheConvertedRowsOfTheTracedRecord() throws Exception {
        // Both files are copied into one store. The second adds a row of another execute and a
        // second converted row, which gives the filters something to exclude.
        String data = J26Data.copy("j26/di.json", "j26/dirows.json");
        String query = "query:" + DIExecuteDetailQueryPlugin.class.getName();
        // the import tab: execute 87's imported row, not execute 99's
        String out = detail(data, query);
        assertTrue(out.endsWith("row: {facct=1001, famount=12.5, fdatafrom=0}\n"), out);
        // linked from converted record 501: its two converted rows; on the export tab only the one that is its own trace
        out = detail(data, "param:linkId=501", query, "tabselect:tabap=tabpageap2", query);
        assertTrue(out.contains("row: {fidnew=501, facct_s=1001, faccount_t=A1, famount_s=12.5, fmsg=, fmatchingstatus=1}\n"
                + "row: {fidnew=502, facct_s=1001, faccount_t=A1, famount_s=2.5, fmsg=, fmatchingstatus=0}\n"), out);
        // endsWith makes row 501 the last output of the export tab, so row 502 must not be listed
        // there.
        assertTrue(out.endsWith("row: {fidnew=501, faccount_t=A1, famount_sum_s=12.5, fmsg=, folapstatus=1}\n"), out);
    }

    /**
     * Builds an array of ten plus N entries: the fixed opening parameters first, then the steps in
     * order. With five steps the array holds fifteen entries, and indexes 10 to 14 are the steps.
     */
    private static String detail(String data, String... steps) {
        String[] all = new String[10 + steps.length];
        String[] open = {"param:modelId=8", "param:schemeId=32", "param:scenarioId=82", "param:yearId=83", "param:yearNumber=\"FY2024\"",
                "param:periodId=84", "param:periodNumber=\"M_M01\"", "param:orgId=81", "param:cslschemeId=85", "param:executeId=87"};
        System.arraycopy(open, 0, all, 0, 10);
        System.arraycopy(steps, 0, all, 10, steps.length);
        return J26Data.form("di_executdetailreport", DIExecuteDetailPlugin.class, data, all);
    }
}
