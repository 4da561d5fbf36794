/*
 * Runs the same balance check as J28BalanceCheckTest on a company whose default-currency flow
 * status is submitted. It checks the refusal answer and that the number of check reports is
 * unchanged.
 */
package kd.fi.bcm.j26;

import static kd.fi.bcm.formplugin.intergration.J26Data.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.j08.J08Data;

/** J28: the add-in's balance check refused for a company whose default-currency report is submitted (data as J28BalanceCheckTest, with
 *  j26/chk-submitted.json: C01's CNY flow status C). */
class J28CheckSubmittedTest {

    @Test
    void aSubmittedCompanyIsNotChecked() throws Exception {
        Path data = J08Data.model("chkimport.json", "chknote.json", "cslscheme.json", "../j08/check.json", "../j08/attotal.json",
                "../j08/chkformula.json", "../j26/chk.json", "../j26/chk-submitted.json");
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + data);
        // Counts first because the fixture already holds check reports; the assertion compares
        // totals, not an absolute number.
        int before = QueryServiceHelper.query("bcm_chkreport", "id", null).size();
        String answer = request("checkData", "{\"templateIds\":[9001],\"modelId\":1,\"entityId\":102,\"scenarioId\":221,\"yearId\":231,"
                + "\"periodId\":241,\"entityNumber\":\"C01\",\"modelNumber\":\"M01\",\"yearNumber\":\"FY2026\",\"periodNumber\":\"M_M01\","
                + "\"scenarioNumber\":\"Actual\",\"currencyNumber\":\"CNY\"}");
        // The refusal comes back as success false with a message, not as an error.
        assertEquals("{\"message\":\"当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许勾稽检查。\",\"success\":false}", answer);
        // no check report written
        assertEquals(before, QueryServiceHelper.query("bcm_chkreport", "id", null).size());
    }
}
