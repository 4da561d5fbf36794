package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** J9: the consolidation report's extension-data merge (btn_mergeext) run on the pool, waited for, then the progress dialog's close (round 12, fourth wave). */
class J09ReportsR12dTest {

    /**
     * G01's report with IRpt picked (T01 saved by dimension, its area holding EXT1) shows G01's own extension row (3); btn_mergeext hands the
     * merge to the pool, wait:pool lets it end, and the progress dialog's close (extty_callback) refreshes the report, which now shows the
     * merged row (5 + 7 of its child C01).
     */
    @Test
    void closingTheProgressShowsTheMergedRow() throws Exception {
        String out = J09ReportsR10Test.extensionReport(J09ReportsR10Test.savedByDimension(), 101, "field:bcm_processmembertree=bcm_processmembertree",
                "set:bcm_processmembertree=271", "item:btn_mergeext", "wait:pool", "closed:extty_callback=null").replaceAll("(?m)^pageCache.*\n", "");
        String before = out.substring(0, out.indexOf("\nshowForm: bcm_datacollect_progress {ppageId="));
        assertTrue(before.endsWith("\nclient.invokeControlMethod: report.updataValue[[{r=2, v=3, c=1}]]"), before);
        String after = out.substring(before.length());
        assertTrue(after.endsWith("\nclient.invokeControlMethod: report.updataValue[[{r=2, v=12.000000000000000, c=1}]]\n"), after);
        assertTrue(!after.contains("showTipNotification"), after);
    }

    /**
     * The same on the root organisation (Entity): the merge on the pool refuses to clear extension data owned by the root, and the progress
     * dialog's close shows the failure's cause as a tip instead of refreshing; nothing is written.
     */
    @Test
    void closingTheProgressTellsTheMergesFailure() throws Exception {
        Path data = J09ReportsR10Test.savedByDimension();
        String out = J09ReportsR10Test.extensionReport(data, 100, "item:btn_mergeext", "wait:pool", "closed:extty_callback=null");
        String after = out.substring(out.indexOf("\nshowForm: bcm_datacollect_progress {ppageId=")).replaceAll("(?m)^pageCache.*\n", "");
        assertTrue(after.matches("(?s)\nshowForm: bcm_datacollect_progress \\{ppageId=[-0-9a-f]+\\}\nshowTipNotification: "
                + "kd\\.fi\\.bcm\\.business\\.extdata\\.sql\\.exception\\.EDSaveException: org is can not be Entity!\n\tat [^\n]*getOwnedOrg.*"), after);
        assertTrue(!after.contains("report.updataValue"), after);
        assertEquals(3, J08Data.read(data).getJSONArray("bcm_extenddata").size());
    }
}
