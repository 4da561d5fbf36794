package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J31: rules of the ledger's ask whether J31O2 (j29/J31_unclose with the records of an added file) may reopen FY2024/M_M05. */
class J31ServiceRulesR11Test {

    /** The map form's answer (status, msg) to reopening J31O2 from 2024-05-31, called as the dispatcher calls it (a Date no JSON carries). */
    private static Map<String, Object> reopen(String added) throws Exception {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3100000000001", J31ServiceRulesR10Test.dataWith("j29", "J31_unclose", added));
        Map<String, Object> param = new HashMap<>();
        param.put("year", "2024");
        param.put("period", "5");
        param.put("date", new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-05-31"));
        param.put("org", "J31O2");
        return ((ReportToVoucherMsService) kd.fi.bcm.ServiceFactoryImpl.getService("ReportToVoucherMsService")).isAuditted(param);
    }

    @Test
    void withCm018BlockingOnCompletedReportsACompletedReportBlocksReopeningAndIsNamedCompleted() throws Exception {
        // j29/J31_complete: CM018's process selection "2" (completed reports), J31O2's report of FY2024/M_M05 completed (C), not submitted
        Map<String, Object> blocked = reopen("j29/J31_complete");
        assertEquals("true 存在编制完成报表 J31M_MRpt_FY2024_M_M05_CNY_J31O2_J31T; 不能反结账。", blocked.get("status") + " " + blocked.get("msg"));
    }

    @Test
    void reopeningAPastYearChecksTheLaterYearsReportsUpToTodayButNotThoseBeforeTheReopenedPeriod() throws Exception {
        // j29/J31_years: J31O2's reports submitted for FY2024/M_M04 (before the reopened period) and FY2025/M_M05 (a later year,
        // wholly past today)
        assertEquals("存在已上报报表 J31M_MRpt_FY2025_M_M05_CNY_J31O2_J31T; 不能反结账。", reopen("j29/J31_years").get("msg"));
    }
}
