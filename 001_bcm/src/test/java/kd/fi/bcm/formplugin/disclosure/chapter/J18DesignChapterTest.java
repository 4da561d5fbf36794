/*
 * Exercises chapter creation for template 11 of model 22. The design page lists the template's one
 * chapter, C1, and opens the chapter form. The chapter form saves C2 with sequence 2 and hands the
 * new id back to its parent, while a number starting with an underscore cancels the save.
 */
package kd.fi.bcm.formplugin.disclosure.chapter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;

/** J18: the template design page lists the template's chapters and opens the chapter form to add one. */
class J18DesignChapterTest {

    @Test
    void designPageShowsTheChaptersAndOpensTheChapterFormToAddOne() throws Exception {
        String out = Launcher.run("form", "fidm_wpsdesign", "kd.fi.bcm.formplugin.disclosure.wps.WpsDesignPlugin", J17Data.copy(),
                "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=22", "param:fileName=Tmpl1",
                "click:btn_addchapter");
        // The cached list size of 1 and the number C1 come from the template's single chapter in
        // the J17 data.
        assertTrue(out.contains("pageCache.put: KEY_CHAPTERLIST_SIZE = 1\nsetValue: number = C1\n"), out);
        assertTrue(out.endsWith("showForm: fidm_chapter {KEY_MODEL_ID=22, templateId=11}\n"), out);
    }

    @Test
    void aNewChapterIsSavedAfterTheTemplatesLastOne() throws Exception {
        String out = Launcher.run("form", "fidm_chapter", ChapterPlugin.class.getName(), J17Data.copy(), "app:fidm",
                "param:KEY_MODEL_ID=22", "param:templateId=11", "set:number=C2", "set:name=Chap2", "op:save");
        // Sequence 2 is set before the save, one past the template's one existing chapter.
        assertTrue(out.contains("setValue: sequence = 2\noperation: save fidm_chapter "), out);
        // The backreference \1 requires the id returned to the parent to equal the id produced by
        // the save.
        assertTrue(out.matches("(?s).*operation: save fidm_chapter (\\d+)\nreturnDataToParent: \\1\n"), out);
    }

    @Test
    void aChapterNumberStartingWithAnUnderscoreIsRefused() throws Exception {
        String out = Launcher.run("form", "fidm_chapter", ChapterPlugin.class.getName(), J17Data.copy(),
                "param:KEY_MODEL_ID=22", "param:templateId=11", "set:number=_C2", "set:name=Chap2", "op:save");
        // The tip quotes the refused value before its message.
        assertTrue(out.contains("showTipNotification: _C2: “编码” 不可包含"), out);
        assertTrue(out.endsWith("operation: save cancelled\n"), out);
    }
}
