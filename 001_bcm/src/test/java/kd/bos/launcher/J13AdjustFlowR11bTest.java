package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin;

/** J13: the licensed list of offset entries (J13RptAdjustListR10Test.open, j13r9/adjlist.json): ratification and its undoing, round 11 (second wave). */
class J13AdjustFlowR11bTest {

    private final RptAdjustdListPlugin plugin = new RptAdjustdListPlugin();

    /** ADJ-001's status once the adjustment thread has set it (waits up to 5 s). */
    private static String statusOnceIs(String status) throws InterruptedException {
        for (int i = 0; i < 100 && !status.equals(BusinessDataServiceHelper.loadSingle(2001L, "bcm_rptadjust").getString("status")); i++) {
            Thread.sleep(50);
        }
        return BusinessDataServiceHelper.loadSingle(2001L, "bcm_rptadjust").getString("status");
    }

    /**
     * ADJ-001 submitted (4), ratified (operation 12: 5), its ratification undone (13: back to submitted) and its submission undone (11: saved, 1),
     * each run in the adjustment thread.
     */
    @Test
    void submittedEntryRatifiedThenRatificationAndSubmissionUndone() throws Exception {
        RecordingView view = J13RptAdjustListR10Test.open(plugin);
        String[][] steps = {{"btn_submit", "10", "4"}, {"btn_ratify", "12", "5"}, {"btn_cancel_ratify", "13", "4"}, {"btn_cancel_submit", "11", "1"}};
        for (String[] step : steps) {
            String shown = J13RptAdjustListR10Test.click(plugin, view, step[0], 2001L);
            assertTrue(shown.contains("showForm: bcm_adjust_process {") && shown.contains("operationtype=" + step[1] + ","), shown);
            assertEquals(step[2], statusOnceIs(step[2]), step[0]);
        }
    }
}
