/*
 * Checks the Date form of isAuditted, called directly after a Launcher call loads the store.
 * J31O1's submitted M_M05 report blocks a reopen from 2024-03-31 but not from 2024-06-30. J31O2,
 * which has no report, is not blocked.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/**
 * J31: ReportToVoucherMsService.isAuditted handed the ledger's reopen date (a Date, as the ledger's un-close hands it; no JSON
 * argument carries one): J31O1's report of M_M05 is submitted (j29/J31_unclose.json).
 */
class J31UncloseDateTest {

    @Test
    void aSubmittedReportInOrAfterTheReopenedPeriodBlocksReopening() throws Exception {
        // The return is ignored; the call only loads the store for the direct calls below.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3100000000001", J29Store.data("j29", "J31_unclose"));
        ReportToVoucherMsService service = (ReportToVoucherMsService) kd.fi.bcm.ServiceFactoryImpl.getService("ReportToVoucherMsService");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(true, service.isAuditted("J31O1", "book", "2024", day.parse("2024-03-31")));
        // 2024-06-30 lies after M_M05, so the submitted report is not in or after the reopened
        // period.
        assertEquals(false, service.isAuditted("J31O1", "book", "2024", day.parse("2024-06-30")));
        assertEquals(false, service.isAuditted("J31O2", "book", "2024", day.parse("2024-03-31")));
    }
}
