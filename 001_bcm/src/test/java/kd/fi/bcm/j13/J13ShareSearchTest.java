/*
 * Drives the share search list, in which each share row of an adjustment is its own list row keyed
 * as adjustment id/share row id. It checks which id a clicked link hands back to the parent. The
 * list helper copies the data set and prefixes the form, data and column arguments to the steps of
 * each case. The cases cover several rows ticked and a clicked row that lies past the ticked
 * count. In both, the clicked row's own share adjustment must come back.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/**
 * J13 AdjustShareSearchListPlugin on the list of adjustments with their share rows (j13/sharesearch.json: ADJ01's rows 8011 org C01 ->
 * share adjustment 8002, 8012 org C02 without one, 8013 org C02 -> 8003), one list row per share row.
 */
class J13ShareSearchTest {

    /**
     * The data file is copied anew for every call.
     */
    private static String list(String... steps) throws Exception {
        Path data = J13Data.copy("sharesearch.json");
        // The list@billlistap step names the columns printed for each list row.
        String[] head = {"form", "bcm_rptadjust", "kd.fi.bcm.formplugin.adjust.report.AdjustShareSearchListPlugin", "data:" + data, "app:bcm",
                "list@billlistap:number,shareentry.shareorg.name,shareentry.shareadjust"};
        // Fixed arguments come first and the case's steps after, so the form and data are set up
        // before any selection or click.
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Launcher.run(args);
    }

    /** With several rows ticked, a share row's link hands back the clicked row's share adjustment (8003 of the third row), not the first ticked row's. */
    @Test
    void shareLinkWithSeveralRowsTickedTakesTheClickedRow() throws Exception {
        // Each key is adjustment 8001 over one of its share rows 8011, 8012 and 8013; all three
        // are ticked.
        String ticked = "select:billlistap=bcm_rptadjust:8001/8011,8001/8012,8001/8013";
        String out = list(ticked, "hyperlink:billlistap=shareorg.name,bcm_rptadjust:8001/8013");
        // endsWith makes the handed-back id the last output; with 8001 it would fail even though
        // 8001 is the first ticked row.
        assertTrue(out.endsWith("row: {id=8003, number=ADJ01-S2, shareentry.shareorg.name=null, shareentry.shareadjust=null}\nreturnDataToParent: 8003\n"), out);
        // the number's link hands back the adjustment itself
        out = list(ticked, "hyperlink:billlistap=number,bcm_rptadjust:8001/8013");
        // The number column's link on the same row returns the adjustment 8001 itself, not its
        // share adjustment.
        assertTrue(out.endsWith("returnDataToParent: 8001\n"), out);
    }

    /** Two rows ticked (8012, 8013) and the link of the third shown row (8013) clicked: its share adjustment 8003 is handed back. */
    @Test
    void shareLinkOfARowPastTheTickedCountTakesTheClickedRow() throws Exception {
        // Only two rows are ticked, yet the clicked row is the third shown, so the row must not be
        // chosen by its place among the ticked rows.
        String out = list("select:billlistap=bcm_rptadjust:8001/8012,8001/8013", "hyperlink:billlistap=shareorg.name,bcm_rptadjust:8001/8013");
        assertTrue(out.endsWith("returnDataToParent: 8003\n"), out);
    }
}
