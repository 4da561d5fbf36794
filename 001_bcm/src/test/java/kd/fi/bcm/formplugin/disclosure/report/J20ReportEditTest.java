package kd.fi.bcm.formplugin.disclosure.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.disclosure.J17Data;

/** J20: the online-WPS report editor opens a report on its first chapter, registers the chapter's document and locks it for editing. */
class J20ReportEditTest {

    private static String open(String... more) throws Exception {
        String[] args = {"form", "fidm_wpsreport_edit", "kd.fi.bcm.formplugin.disclosure.wps.WpsReportEditPlugin", J17Data.copy(), "app:fidm",
                "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=22", "param:dmmodelid=22"};
        return J17Data.run(args, more);
    }

    @Test
    void reportOpensOnItsChapterForEditing() throws Exception {
        String out = open();
        assertTrue(out.contains("pageCache.put: Report_Chapters_StatusMap = {\"501\":false}\n"), out);
        assertTrue(out.contains("pageCache.put: KEY_CHAPTERDOCMAP = {\"501\":\""), out);
        assertTrue(out.contains("pageCache.put: curlockedchapter = [\"501\"]\n") && !out.contains("exception"), out);
    }

    @Test
    void aReadOnlyReportIsSaidSo() throws Exception {
        String out = open("param:reportperm=\"2\"");
        assertTrue(out.contains("showTipNotification: 您没有该报告的读写权限"), out);
        assertTrue(!out.contains("curlockedchapter"), out);
    }
}
