/*
 * Checks the link from converted row 501 back to the import tab of the execute detail report.
 * data() joins three JSON files into one store. The page opens linked to 501, runs the query,
 * ticks the first list row, presses btn_link and queries again. Afterwards the cache must hold the
 * import step, the link flag and a filter on fid 401, and the second query must list only that
 * row.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.di.DIExecuteDetailPlugin;
import kd.fi.bcm.formplugin.intergration.di.DIExecuteDetailQueryPlugin;

/** J26: the execute detail report linked from a converted row to its imported row (j26/di.json, j26/dirows.json; j26/dilink.json: the tables' keys, a second imported row). */
class J26DILinkTest {

    private static String data() throws Exception {
        // dilink.json adds the tables' keys and imported row 403, the row that the fid filter must
        // leave out.
        return kd.fi.bcm.j08.J08Data.join("../j26/di.json", "../j26/dirows.json", "../j26/dilink.json").toString();
    }

    @Test
    void aConvertedRowTickedLinksToTheImportTabFilteredToItsImportedRow() throws Exception {
        String query = "query:" + DIExecuteDetailQueryPlugin.class.getName();
        String out = J26Data.form("di_executdetailreport", DIExecuteDetailPlugin.class, data(),
                "param:modelId=8", "param:schemeId=32", "param:scenarioId=82", "param:yearId=83", "param:yearNumber=\"FY2024\"", "param:periodId=84",
                "param:periodNumber=\"M_M01\"", "param:orgId=81", "param:cslschemeId=85", "param:executeId=87", "param:linkId=501", query,
                "select:reportlistap=0", "item:btn_link", query);
        // converted row 501 (imported from 401) ticked: back to the import tab, filtered by the import table's key
        assertTrue(out.contains("pageCache.put: curStep = step1\npageCache.put: fromLink = 1\npageCache.put: otherFilter =  and fid = 401\n"), out);
        // the query lists imported row 401 only, not execute 87's other row 403
        assertTrue(out.endsWith("row: {facct=1001, famount=12.5, fdatafrom=0}\n"), out);
        // A second check on the filter: row 403 carries account 1002, so its absence shows the
        // filter was applied and not just that 401 was printed last.
        assertTrue(!out.contains("facct=1002"), out);
    }
}
