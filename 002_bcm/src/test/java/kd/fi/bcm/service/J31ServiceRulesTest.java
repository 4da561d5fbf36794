/*
 * Checks rules that refuse or block integration runs. A submitted merge flow or a completed report
 * blocks reopening a period, shared storage and location limit batch entry and batch integration,
 * and some member-mapping rows are refused. dataWith adds record files to a store file and is also
 * called by other test classes; reopen loads a store with one added file and asks the map form of
 * isAuditted for J31O2. Each test's first Launcher call with data loads its store, and later calls
 * without data act on it.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * J31: rules of the integration services that refuse or block a run.
 * <p>
 * J31: rules of the ledger's ask whether J31O2 (j29/J31_unclose with the records of an added file) may reopen FY2024/M_M05.
 */
class J31ServiceRulesTest {

    /** The launcher argument of the store of &lt;dir&gt;/&lt;name&gt;.json with the records of the added files (&lt;dir&gt;/&lt;name&gt;) joined as J29Store.withRecords joins them. */
    static String dataWith(String dir, String name, String... add) {
        // The returned argument is "data:" followed by a file path; the prefix is cut off to reach
        // the file.
        String data = J29Store.data(dir, name);
        Path file = Paths.get(data.substring("data:".length()));
        // The file is rewritten in place with the added records.
        J29Store.write(file, J29Store.withRecords(file, add));
        // The same argument is returned, now naming the rewritten file that holds both sets of
        // records.
        return data;
    }

    @Test
    void aSubmittedMergeFlowBlocksReopeningAPeriodOfAnOrgWithoutASubmittedReport() throws Exception {
        // j29/J31_unclose: J31O2 has no report; j29/J31_flow: its CNY merge flow of FY2024/M_M05 is submitted (C)
        String data = dataWith("j29", "J31_unclose", "j29/J31_flow");
        // The Launcher form answers true for J31O2 from the submitted flow alone.
        assertEquals("true", Launcher.run("service", "ReportToVoucherMsService", "isAuditted", "J31O2", "book", "2024", "5", data).trim());
        ReportToVoucherMsService service = (ReportToVoucherMsService) kd.fi.bcm.ServiceFactoryImpl.getService("ReportToVoucherMsService");
        Map<String, Object> param = new HashMap<>();
        param.put("year", "2024");
        param.put("period", "5");
        java.util.Date may31 = new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-05-31");
        param.put("date", may31);
        param.put("org", "J31O2");
        // The map form is called on the store already loaded by the Launcher call above.
        Map<String, Object> blocked = service.isAuditted(param);
        // Status and msg are joined into one string; the msg names the flow's model, scenario,
        // year, period and org.
        assertEquals("true J31M MRpt FY2024 M_M05 J31O2 流程已提交不允许反结账，不能反结账。", blocked.get("status") + " " + blocked.get("msg"));
        // the ledger's batch ask of a reopen date (a Date, as the dispatcher hands it)
        assertEquals(java.util.Collections.singletonMap("J31O2", true),
                service.isAudittedBatch(java.util.Collections.singletonList("J31O2"), "book", "2024", may31));
    }

    @Test
    void aLegalModelsBatchEntryIntegrationTakesTheNamedOrgUnlessSharedAndOnlyItsSchemesAtThePrLocation() {
        // J31GlSchemeTest's batch entry run with the model's parameters of type LG (j29/J31_lgentry) and a shared org O1S
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3480000000001",
                J29Store.merged(null, "J34_invsheet", "J31_exec", "j29/J31_gl", "j29/J31_midlib", "j29/J31_midentry", "j29/J31_lgentry"));
        // The Entity placeholder takes the org number for each run.
        String ask = "{\"model\":\"J34V\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Entity\":\"%s\"}";
        // O1S has shared storage and is refused before any scheme is sought.
        assertEquals("exception: kd.bos.exception.KDBizException: 编码O1S的组织是共享存储类型，不支持集成",
                Launcher.run("service", "BatchEntryIntegrationMsService", "execute", String.format(ask, "O1S")).trim());
        // IS2 has no location: dropped, no scheme is left to run, the run is refused and runs nothing
        assertEquals("exception: kd.bos.exception.KDBizException: 未找到可执行的集成方案",
                Launcher.run("service", "BatchEntryIntegrationMsService", "execute", String.format(ask, "O1")).trim());
        // The scheme IS2 has no execute record, confirming that the refused run ran nothing.
        assertNull(QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "id", new QFilter("scheme", "=", 3480000000662L).toArray()));
        // IS2 at the location PR (j29/J31_prscheme): run for O1
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3480000000001", J29Store.merged(null, "J34_invsheet", "J31_exec", "j29/J31_gl",
                "j29/J31_midlib", "j29/J31_midentry", "j29/J31_lgentry", "j29/J31_prscheme"));
        assertEquals("true", Launcher.run("service", "BatchEntryIntegrationMsService", "execute", String.format(ask, "O1")).trim());
        // collectstatus 3 on IS2's execute record shows the run reached it.
        assertEquals(3, QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "collectstatus", new QFilter("scheme", "=", 3480000000662L).toArray())
                .getInt("collectstatus"));
    }

    @Test
    void memberMappingRowsRepeatingAnEarlierSourceOrMappingANamedSourceToAnyTargetAreRefused() {
        // J31ReportToVoucherTest's import into S1's simple mapping Account-GLA (j29/J31_membmap): 1001 -> A1 twice, 1003 -> *
        String row = "{\"order\":%d,\"weight\":1,\"calculate\":1,\"targetValue\":[{\"number\":\"%s\",\"name\":\"t\"}],\"sourceValue\":[{\"number\":\"%s\",\"name\":\"s\"}]}";
        // Rows 1 and 2 are identical (1001 to A1), and row 3 maps 1003 to the target *.
        String rows = "{\"model\":\"J31D\",\"scheme\":\"S1\",\"data\":{\"Account-GLA\":[" + String.format(row, 1, "A1", "1001") + ","
                + String.format(row, 2, "A1", "1001") + "," + String.format(row, 3, "*", "1003") + "]}}";
        // Only row 1 counts. Both errors are listed in row order: row 2 for repeating row 1, row 3
        // for a * target with a source that is not *.
        assertEquals("{\"successCount\":1,\"errors\":[\"维度映射[Account-GLA]第[2]行: 与第[1]行重复\\n\",\"维度映射[Account-GLA]第[3]行: 简单映射源不是*的时候，目标不允许写*\\n\"]}",
                Launcher.run("service", "DIMembMapImportMsService", "importData", rows, J29Store.data("j29", "J31_membmap")).trim());
        // The refused rows add nothing, so only row 1 is stored.
        assertEquals(1, QueryServiceHelper.query("bcm_isgroupmap", "id", null).size());
    }

    @Test
    void aBatchIntegrationNamingAnOrgAndALocationRunsOnlyThatOrgsSchemesAtThatLocation() {
        // J31GlSchemeTest's batch integration, IS2 (O1's) at the location PR (j29/J31_prscheme)
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3480000000001",
                J29Store.merged(null, "J34_invsheet", "J31_exec", "j29/J31_gl", "j29/J31_midlib", "j29/J31_prscheme"));
        String ask = "{\"model\":\"J34V\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Entity\":\"%s\",\"location\":\"%s\"}";
        QFilter is2 = new QFilter("scheme", "=", 3480000000662L);
        // Each pair differs from O1 and PR in either the org or the location. Each run answers
        // true, yet IS2 gets no execute record.
        for (String[] other : new String[][] {{"G1", "PR"}, {"O1", "BS"}}) {
            assertEquals("true", Launcher.run("service", "BatchIntegrationMsService", "execute", String.format(ask, other[0], other[1])).trim());
            assertNull(QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "id", is2.toArray()));
        }
        // Only O1 together with PR runs IS2.
        assertEquals("true", Launcher.run("service", "BatchIntegrationMsService", "execute", String.format(ask, "O1", "PR")).trim());
        assertEquals(3, QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "collectstatus", is2.toArray()).getInt("collectstatus"));
    }

    /** The map form's answer (status, msg) to reopening J31O2 from 2024-05-31, called as the dispatcher calls it (a Date no JSON carries). */
    private static Map<String, Object> reopen(String added) throws Exception {
        // This call loads J31_unclose with the one added file before the service is fetched
        // directly.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3100000000001", dataWith("j29", "J31_unclose", added));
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
        // Status and msg are joined; the msg names the completed report instead of a submitted
        // one.
        assertEquals("true 存在编制完成报表 J31M_MRpt_FY2024_M_M05_CNY_J31O2_J31T; 不能反结账。", blocked.get("status") + " " + blocked.get("msg"));
    }

    @Test
    void reopeningAPastYearChecksTheLaterYearsReportsUpToTodayButNotThoseBeforeTheReopenedPeriod() throws Exception {
        // j29/J31_years: J31O2's reports submitted for FY2024/M_M04 (before the reopened period) and FY2025/M_M05 (a later year,
        // wholly past today)
        assertEquals("存在已上报报表 J31M_MRpt_FY2025_M_M05_CNY_J31O2_J31T; 不能反结账。", reopen("j29/J31_years").get("msg"));
    }
}
