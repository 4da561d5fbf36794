package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/**
 * J20..J21 actions of round 11, on the existing records and j20r11/ additions.
 */
class J20ActionsR11Test {
    private static final String PKG = "kd.fi.bcm.formplugin.disclosure.";

    @Test
    void aPdfDownloadWithoutAConversionServiceIsRefusedAfterTheReportIsRebuilt() throws Exception {
        J19DisclosureActionsTest.document("j19/chap1.docx", "Notes of the year");
        String data = "data:" + kd.fi.bcm.j13.J13Data.copy("j19r4", "disclosure.json");
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", data, "app:fidm", "field:model=fidm_model",
                "param:model=100", "select:billlistap=fidm_report:33", "item:btn_downloadpdf");
        // the report's Word document is rebuilt from its chapters, but no preview service turns it into a PDF: nothing is downloaded
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 生成pdf文件失败，请检查预览服务是否可用。\n") && !out.contains("download"), out);
        assertTrue(J19Data.stored(data).contains("\"docurl\":\"/tenant/1/fidm/fidm_report_edit/33/attachments/Report1.docx\""), J19Data.stored(data));
    }
}
