package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/** J20..J21 actions of round 10 (second wave), on the existing records and j20r9/ additions. */
class J20ActionsR10bTest {
    private static final String PKG = "kd.fi.bcm.formplugin.disclosure.";

    @Test
    void aReportGeneratedWithoutANameIsRefused() throws Exception {
        String data = J19Data.copy();
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", data, "app:fidm", "field:isedit=boolean",
                "field:usenamerule=boolean", "param:modelId=100", "param:templateId=11", "param:type=\"generate\"", "set:entity=bcm_entitymembertree:2001",
                "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001", "set:isedit=false", "click:btn_generate");
        assertTrue(out.endsWith("showTipNotification: 报告名称不能为空。\n"), out);
    }

    @Test
    void thePreviewsPeriodIsPickedOnlyAfterTheScenario() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j20r9/custom-dimension.json");
        String[] run = {"form", "fidm_report_preview", PKG + "report.ReportPreviewEditPlugin", "data:" + file, "app:fidm", "param:modelId=100",
                "param:templateId=11", "control:period=plugin", "field:period=bcm_periodmembertree", "control:scenario=plugin",
                "field:scenario=bcm_scenemembertree", "f7:period", "f7:period"};
        assertTrue(Launcher.run(run).endsWith("exception: kd.bos.exception.KDBizException: 请先选择情景。\n"));
        run[11] = "set:scenario=bcm_scenemembertree:2401";
        // the template's period members of the model, no relative period, those the user may read and write
        String out = Launcher.run(run);
        assertTrue(out.endsWith("f7: period bcm_periodmembertree {} [model = 100 and (dimension = 3000000001003), number != LastPeriod and "
                + "(number != CurrentPeriod), id in [4001]] []\n"), out);
    }
}
