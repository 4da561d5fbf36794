/*
 * Runs the WebOffice designer and report editor plugins through J17Data.run on the j19 disclosure
 * data, followed by scripted steps. The steps are item clicks, tab selections, and WebOffice
 * callbacks that carry a changed flag. A changed answer must produce the confirmation followed by
 * a callback id for refresh or close. An unchanged answer must lead straight to closing, to
 * opening the chapter, or to the refresh notice. The constants hold the shared callback steps and
 * expected trace lines, and design adds the designer's fixed arguments.
 */
package kd.fi.bcm.j20;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.weboffice.WebOfficeDesignPlugin;
import kd.fi.bcm.formplugin.disclosure.weboffice.WebOfficeReportEditPlugin;

/** J20: the WebOffice client's answer to "is the document changed?" decides whether the designer and the report editor ask before they refresh or close. */
class J20WebOfficeCallbacksTest {
    /**
     * Registers customcontrolap as a CustomControl for every run.
     */
    private static final String VUE = "control:customcontrolap=kd.bos.ext.form.control.CustomControl";
    /**
     * The client's answer to the change check, delivered to webofficeap through
     * onGetDocChangeCheckResult; UNCHANGED differs only in the flag.
     */
    private static final String CHANGED = "webofficedata:webofficeap=onGetDocChangeCheckResult,{\"changed\":true}";
    private static final String UNCHANGED = "webofficedata:webofficeap=onGetDocChangeCheckResult,{\"changed\":false}";
    /**
     * The trailing space belongs to the expected text, and the bracketed callback id follows it
     * directly.
     */
    private static final String ASK = "showConfirm: 数据已修改，本操作会丢失修改的内容，是否确认继续？ ";
    /**
     * The trace line of chapter file j19/chap1.docx being opened in the WebOffice control.
     */
    private static final String OPENED = "client.invokeControlMethod: webofficeap.open[http://localhost:8080/ierp/attachment/download.do?path=j19/chap1.docx]\n";

    /**
     * tab picks the starting tab of tabap6, and the steps run after the fixed arguments.
     */
    private static String design(String tab, String... steps) throws Exception {
        return J17Data.run(new String[] {"form", "fidm_webofficedesign", WebOfficeDesignPlugin.class.getName(), J17Data.copy("/j19/disclosure.json"), "app:fidm",
            VUE, "tab:tabap6=" + tab, "param:templateID=11", "param:KEY_MODEL_ID=100", "closes:shown"}, steps);
    }

    @Test
    void theDesignerAsksBeforeClosingAChangedChapterAndClosesAnUnchangedOne() throws Exception {
        String changed = design("chapter_all", "item:btn_exit", CHANGED);
        // endsWith proves the question is the last thing traced, so nothing was closed.
        assertTrue(changed.endsWith("pageCache.put: KEY_OPERATION = btn_exit\n" + ASK + "[callbackid_chapter_close]\n"), changed);
        String unchanged = design("chapter_all", "item:btn_exit", UNCHANGED);
        // An unchanged document closes at once, and the locked-chapter list is then emptied.
        assertTrue(unchanged.contains("pageCache.put: KEY_OPERATION = btn_exit\nclose: fidm_webofficedesign\npageCache.put: curlockedchapter = []\n")
                && !unchanged.contains(ASK), unchanged);
    }

    @Test
    void theDesignerAsksBeforeLeavingAChangedChapterForAnotherTab() throws Exception {
        // Selecting another tab triggers the same change check as exit, but with the refresh
        // callback id.
        String out = design("chapter_all", "tabselect:tabap6=chapter_notcommit", CHANGED);
        // the edited chapter 501 stays open and locked until the user confirms
        assertTrue(out.endsWith(ASK + "[callbackid_chapter_refresh]\n") && !out.contains("curlockedchapter = []"), out);
    }

    @Test
    void theReportEditorAsksBeforeLeavingAChangedChapterForAnotherTab() throws Exception {
        // The report editor's tab control is tabap, not tabap6, and it needs report_id and
        // dmmodelid.
        String out = J17Data.run(new String[] {"form", "fidm_webofficereport_edit", WebOfficeReportEditPlugin.class.getName(), J17Data.copy("/j19/disclosure.json"),
            "app:fidm", VUE, "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100", "param:dmmodelid=100"}, "tabselect:tabap=chapter_draft", CHANGED);
        assertTrue(out.endsWith(ASK + "[callbackid_chapter_refresh]\n"), out);
    }

    @Test
    void thePlaceholderOfATabWithoutChaptersCountsAsUnchangedOnce() throws Exception {
        // no chapter is committed: the committed tab opens the placeholder document, marked; moving to the tab of all chapters asks the document
        String out = design("chapter_commit", "tabselect:tabap6=chapter_all", CHANGED, "item:btn_exit", CHANGED);
        // With no committed chapter, the committed tab shows the notice and sets NO_CHAPTER_MARK.
        assertTrue(out.contains("\"message\":\"请切换到待提交页签，选择章节提交后可显示已提交章节。\"") && out.contains("pageCache.put: NO_CHAPTER_MARK = 1\n"), out);
        // the placeholder's answer "changed" is taken as unchanged: chapter 501 opens without a question, and the mark is gone
        String moved = out.substring(out.indexOf("pageCache.put: KEY_OPERATION = btn_click_chapter_tab\n"), out.indexOf("pageCache.put: KEY_OPERATION = btn_exit\n"));
        assertTrue(moved.contains("pageCache.remove: NO_CHAPTER_MARK\n") && moved.contains(OPENED) && !moved.contains(ASK), moved);
        // the next answer counts as it is: closing the edited chapter asks first
        assertTrue(out.endsWith("pageCache.put: KEY_OPERATION = btn_exit\n" + ASK + "[callbackid_chapter_close]\n"), out);
    }

    @Test
    void theReportEditorRefreshesAnUnchangedChapterAndAsksBeforeRefreshingOrClosingAChangedOne() throws Exception {
        String out = J17Data.run(new String[] {"form", "fidm_webofficereport_edit", WebOfficeReportEditPlugin.class.getName(), J17Data.copy("/j19/disclosure.json"),
            "app:fidm", VUE, "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100", "param:dmmodelid=100", "closes:shown"},
            "item:btn_refresh", UNCHANGED, "item:btn_refresh", CHANGED, "item:btn_exit", CHANGED, "item:btn_exit", UNCHANGED);
        // Everything from the first refresh on.
        String refreshed = out.substring(out.indexOf("pageCache.put: KEY_OPERATION = btn_refresh\n"));
        // Expected order: unchanged refresh opens the chapter and reports success; changed refresh
        // asks with the report refresh id; changed exit asks with the close id; unchanged exit
        // closes and clears the locks.
        assertTrue(refreshed.contains(OPENED) && refreshed.contains("showSuccessNotification: 刷新成功。\n"
                + "pageCache.put: KEY_OPERATION = btn_refresh\n" + ASK + "[callbackid_report_refresh]\n"
                + "pageCache.put: KEY_OPERATION = btn_exit\n" + ASK + "[callbackid_chapter_close]\n"
                + "pageCache.put: KEY_OPERATION = btn_exit\nclose: fidm_webofficereport_edit\npageCache.put: curlockedchapter = []\n"), refreshed);
    }
}
