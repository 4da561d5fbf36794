/*
 * Clicks toolbar buttons of the offset entry list on ADJ-001 (id 2001) through
 * J13RptAdjustListLinkageTest. Each test checks what the click shows and also the outcome the
 * adjustment thread writes later, which it waits for by polling the stored entry or its progress
 * records.
 */
package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin;

/**
 * J13: the licensed list of offset entries (J13RptAdjustListLinkageTest.open, j13/adjlist.json): ratification, its undoing, the one-step audit
 * and the pages the toolbar opens.
 */
class J13AdjustFlowTest {

    private final RptAdjustdListPlugin plugin = new RptAdjustdListPlugin();

    /** ADJ-001's status once the adjustment thread has set it (waits up to 5 s). */
    private static String statusOnceIs(String status) throws InterruptedException {
        // Polls up to 100 times at 50 ms until the stored status equals the wanted one.
        for (int i = 0; i < 100 && !status.equals(BusinessDataServiceHelper.loadSingle(2001L, "bcm_rptadjust").getString("status")); i++) {
            Thread.sleep(50);
        }
        // Reads once more after the loop so that, on a timeout, the assertion reports the status
        // actually stored.
        return BusinessDataServiceHelper.loadSingle(2001L, "bcm_rptadjust").getString("status");
    }

    /**
     * ADJ-001 submitted (4), ratified (operation 12: 5), its ratification undone (13: back to submitted) and its submission undone (11: saved, 1),
     * each run in the adjustment thread.
     */
    @Test
    void submittedEntryRatifiedThenRatificationAndSubmissionUndone() throws Exception {
        RecordingView view = J13RptAdjustListLinkageTest.open(plugin);
        // Each row holds the button, the operation type shown and the status expected afterwards.
        // The order matters, because each step starts from the status the previous one left.
        String[][] steps = {{"btn_submit", "10", "4"}, {"btn_ratify", "12", "5"}, {"btn_cancel_ratify", "13", "4"}, {"btn_cancel_submit", "11", "1"}};
        for (String[] step : steps) {
            String shown = J13RptAdjustListLinkageTest.click(plugin, view, step[0], 2001L);
            // The trailing comma makes the match exact, so 10 cannot pass on a longer number such
            // as 101.
            assertTrue(shown.contains("showForm: bcm_adjust_process {") && shown.contains("operationtype=" + step[1] + ","), shown);
            assertEquals(step[2], statusOnceIs(step[2]), step[0]);
        }
    }

    /** btn_autoaudit on ADJ-001 (a debit of 100, no credit): the one-step audit's balance rule refuses it in its progress record; it stays saved (1). */
    @Test
    void oneStepAuditRefusesTheUnbalancedEntry() throws Exception {
        String shown = J13RptAdjustListLinkageTest.click(plugin, J13RptAdjustListLinkageTest.open(plugin), "btn_autoaudit", 2001L);
        assertTrue(shown.contains("operationtype=18,"), shown);
        QFilter told = new QFilter("failedlog", "like", "%ADJ-001%");
        // Waits up to 5 s for a progress record whose failed log mentions ADJ-001, then compares
        // the whole text of that log.
        for (int i = 0; i < 100 && !QueryServiceHelper.exists("bcm_adjustprogressentity", told.toArray()); i++) {
            Thread.sleep(50);
        }
        assertEquals("/**ERROR**/ADJ-001 : 分组失败或者借贷不平衡，请检查。",
                QueryServiceHelper.queryOne("bcm_adjustprogressentity", "failedlog", told.toArray()).getString("failedlog"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(2001L, "bcm_rptadjust").getString("status"));
    }

    /** The template list opens on the page's model and organisation view (scheme 1101), the operation log on the model's adjustments. */
    @Test
    void templateListAndOperationLogOpenOnThePagesModel() throws Exception {
        RecordingView view = J13RptAdjustListLinkageTest.open(plugin);
        // endsWith checks the last line the click printed, so output from opening the page does
        // not interfere.
        assertTrue(J13RptAdjustListLinkageTest.click(plugin, view, "showadjusttemplatelist").endsWith("showForm: bcm_adjusttemplatelist {cslscheme=1101, model=1001}\n"),
                view.out.toString());
        assertTrue(J13RptAdjustListLinkageTest.click(plugin, view, "showoperlog").endsWith("showForm: bcm_modelolap_recordpage {adjust=true, model=1001}\n"),
                view.out.toString());
    }
}
