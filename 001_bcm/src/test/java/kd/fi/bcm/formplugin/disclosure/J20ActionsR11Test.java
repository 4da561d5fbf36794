package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/**
 * J20 actions of round 11, on the existing records: a PDF download from My reports, and a component's bookmark deleted in the WebOffice
 * designer or located in the WebOffice report editor.
 */
class J20ActionsR11Test {
    private static final String PKG = "kd.fi.bcm.formplugin.disclosure.";

    @Test
    void aPdfDownloadWithoutAConversionServiceIsRefusedAfterTheReportIsRebuilt() throws Exception {
        J19DisclosureActionsTest.document("j19/chap1.docx", "Notes of the year");
        String data = "data:" + kd.fi.bcm.j13.J13Data.copy("j19", "disclosure-cube.json");
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", data, "app:fidm", "field:model=fidm_model",
                "param:model=100", "select:billlistap=fidm_report:33", "item:btn_downloadpdf");
        // the report's Word document is rebuilt from its chapters, but no preview service turns it into a PDF: nothing is downloaded
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 生成pdf文件失败，请检查预览服务是否可用。\n") && !out.contains("download"), out);
        assertTrue(J19Data.stored(data).contains("\"docurl\":\"/tenant/1/fidm/fidm_report_edit/33/attachments/Report1.docx\""), J19Data.stored(data));
    }

    /** Records where chapter 501 holds module 9001 under bookmark BM1 (j19/var-module.json). */
    private static String bookmarked() throws Exception {
        return "data:" + J08Data.join("../j19/disclosure-cube.json", "../j19/var-module.json");
    }

    @Test
    void aComponentDeletedOnTheWebOfficeDesignerDeletesItsBookmarkInTheDocument() throws Exception {
        String out = Launcher.run("form", "fidm_webofficedesign", PKG + "weboffice.WebOfficeDesignPlugin", bookmarked(), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100",
                "custom:customcontrolap=EVENT_MODULE_DELETE,{\"id\":\"9001\"}");
        // the client deleted component 9001: its mark BM1 is taken out of the document
        assertTrue(out.endsWith("client.invokeControlMethod: webofficeap.deleteMarks[[BM1]]\n"), out);
    }

    @Test
    void aComponentFocusedInTheWebOfficeReportEditorLocatesItsBookmark() throws Exception {
        String out = Launcher.run("form", "fidm_webofficereport_edit", PKG + "weboffice.WebOfficeReportEditPlugin", bookmarked(), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "custom:customcontrolap=EVENT_FOCUS_BOOKMARK,{\"id\":\"9001\"}");
        // the client focused component 9001: the editor goes to its mark BM1
        assertTrue(out.endsWith("client.invokeControlMethod: webofficeap.locateMark[BM1]\n"), out);
    }
}
