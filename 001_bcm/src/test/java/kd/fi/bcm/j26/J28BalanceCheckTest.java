/*
 * Builds a check model from the j08 fixtures plus the template's check link, then asks the add-in
 * to run checkData for company C01. The test verifies the success answer and the check report
 * written from the cube's values.
 */
package kd.fi.bcm.j26;

import static kd.fi.bcm.formplugin.intergration.J26Data.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J28: the add-in's balance check of a template (j08 check fixtures as J14ChecksTest's recheck: CK01, V of 1001 equal to V of ANone, cube 70
 * and 60; j26/chk.json: CK01 on template BS01).
 */
class J28BalanceCheckTest {

    @Test
    void checkingATemplateForACompanyWritesTheReportOfItsFormulaFromTheCube() throws Exception {
        // The relative paths reach fixtures outside the folder J08Data.model starts from; the last
        // file links check CK01 to template BS01.
        Path data = J08Data.model("chkimport.json", "chknote.json", "cslscheme.json", "../j08/check.json", "../j08/attotal.json",
                "../j08/chkformula.json", "../j26/chk.json");
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + data);
        // The request carries both ids and numbers for model, entity, scenario, year, period and
        // currency, with one template id, 9001.
        String answer = request("checkData", "{\"templateIds\":[9001],\"modelId\":1,\"entityId\":102,\"scenarioId\":221,\"yearId\":231,"
                + "\"periodId\":241,\"entityNumber\":\"C01\",\"modelNumber\":\"M01\",\"yearNumber\":\"FY2026\",\"periodNumber\":\"M_M01\","
                + "\"scenarioNumber\":\"Actual\",\"currencyNumber\":\"CNY\"}");
        // A success answer alone does not prove a report was written. The report query that
        // follows uses contains because it returns every report, the stored one included.
        assertEquals("{\"success\":true}", answer);
        // a new unpassed report of C01 on CK01: both sides from the cube, difference 10 (C01's stored report 501 is left beside it on this path)
        assertTrue(QueryServiceHelper.query("bcm_chkreport", "org,chkformula,leftresult,rightresult,calcresultexpr,chkresulttype", null).toString()
                .contains("{org=102, chkformula=1000000000101, leftresult=70, rightresult=60, calcresultexpr=10, chkresulttype=2}"));
    }
}
