package kd.fi.bcm.j19;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.chapter.ChapterRepositoryListPlugin;

/** J18 (round 12, second wave) on disclosure model 22 (j17/disclosure-j18.json): the chapter catalog tree (AbstractChapterTreePlugin). */
class J18TreesR12bTest {

    @Test
    void theFirstChapterCatalogDoesNotMoveUp() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        String out = Launcher.run("form", "fidm_chapterrepository", ChapterRepositoryListPlugin.class.getName(), data, "app:fidm", "param:dmmodelid=22",
                "nodeclick:catalog_tree=72", "click:btn_up");
        assertTrue(out.endsWith("showTipNotification: 该章节分类已是当前父节点的最顶层，不能上移。\n"), out);
        assertTrue(J17Data.stored(data).contains("\"id\":72,\"number\":\"G1\",\"longnumber\":\"root!G1\",\"name\":\"Group1\",\"model\":22,\"parent\":71,\"catalogtype\":\"1\",\"sequence\":1}"));
    }
}
