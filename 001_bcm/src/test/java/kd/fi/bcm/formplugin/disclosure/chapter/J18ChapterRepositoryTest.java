/*
 * Clicks the number hyperlink of chapter 501 in the chapter repository list of disclosure model
 * 22. Exactly one showForm of the chapter form must follow, carrying that model and that chapter.
 */
package kd.fi.bcm.formplugin.disclosure.chapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;

/** J18: in the chapter repository a click on a chapter's number opens its design form once, for that chapter and model. */
class J18ChapterRepositoryTest {

    @Test
    void chapterNumberOpensItsDesignFormOnce() throws Exception {
        String out = Launcher.run("form", "fidm_chapterrepository", ChapterRepositoryListPlugin.class.getName(), J17Data.copy(), "app:fidm",
                "param:dmmodelid=22", "hyperlink:billlistap=number,fidm_chapter:501");
        // Drops everything before the first showForm, so the exact comparison below also proves
        // that no second form or later output follows.
        String shown = out.replaceAll("(?s)^.*?(showForm: )", "$1");
        assertEquals("showForm: fidm_chapter {isModelOnlyRead=false, dmmodelid=22, moduleid=501, KEY_MODEL_ID=22, chapter_operate=saveas}\n", shown);
    }
}
