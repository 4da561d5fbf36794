package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/**
 * J17..J21 actions past round 7, on the existing records and j19r8/ additions: the my-report list's columns on a budget (EB) model
 * (j19r7/epm.json).
 */
class J19ActionsR8Test {
    private static final String PKG = "kd.fi.bcm.formplugin.disclosure.";

    @Test
    void myReportListOnABudgetModelAddsDataTypeEntityBudgetPeriodAndVersionColumns() throws Exception {
        String data = "data:" + J08Data.join("../j17r3/model100.json", "../j19r7/epm.json");
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", data, "app:fidm", "field:model=fidm_model",
                "param:model=24", "columns@billlistap:name,attachmentflag,param");
        assertTrue(out.endsWith("columns: [name, attachmentflag, datatype.name 数据类型, epmentity.name 组织, budgetperiod.name 预算期间, "
                + "version.name 版本, param (hidden)]\n"), out);
    }
}
