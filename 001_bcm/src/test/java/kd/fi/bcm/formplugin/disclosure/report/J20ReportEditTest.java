/*
 * Opens report 33 of model 22 in the WPS and WebOffice report editors on the chapter_all tab and
 * reads the page cache writes from the trace. open fixes the WPS editor, while openIn takes any
 * form and plugin. Both hand extra steps to J17Data.run along with the shared parameters.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.disclosure.J17Data;

/** J20: the online report editors (WPS, WebOffice) open a report on its first chapter and lock it for editing. */
class J20ReportEditTest {

    private static String open(String... more) throws Exception {
        return openIn("fidm_wpsreport_edit", "kd.fi.bcm.formplugin.disclosure.wps.WpsReportEditPlugin", more);
    }

    private static String openIn(String formId, String plugin, String... more) throws Exception {
        String[] args = {"form", formId, plugin, J17Data.copy(), "app:fidm",
                "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=22", "param:dmmodelid=22"};
        return J17Data.run(args, more);
    }

    @Test
    void reportOpensOnItsChapterForEditing() throws Exception {
        String out = open();
        // Chapter 501 gets status false in the status map and an entry in the document map before
        // it goes into the locked list. The trace must contain no exception.
        assertTrue(out.contains("pageCache.put: Report_Chapters_StatusMap = {\"501\":false}\n"), out);
        assertTrue(out.contains("pageCache.put: KEY_CHAPTERDOCMAP = {\"501\":\""), out);
        assertTrue(out.contains("pageCache.put: curlockedchapter = [\"501\"]\n") && !out.contains("exception"), out);
    }

    @Test
    void theWebOfficeEditorOpensTheSameChapter() throws Exception {
        String out = openIn("fidm_webofficereport_edit", "kd.fi.bcm.formplugin.disclosure.weboffice.WebOfficeReportEditPlugin");
        assertTrue(out.contains("pageCache.put: KEY_CHAPTER_VUE = 501\n"), out);
        assertTrue(out.contains("pageCache.put: curlockedchapter = [\"501\"]\n") && !out.contains("exception"), out);
    }

    @Test
    void aReadOnlyReportIsSaidSo() throws Exception {
        // With reportperm 2, the editor shows a tip that read-write permission is missing, and it
        // writes no chapter lock.
        String out = open("param:reportperm=\"2\"");
        assertTrue(out.contains("showTipNotification: 您没有该报告的读写权限"), out);
        assertTrue(!out.contains("curlockedchapter"), out);
    }
}
