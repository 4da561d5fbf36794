/*
 * Moves catalogs in the chapter repository tree and in the component catalog tree of disclosure
 * model 22, and checks both the redrawn tree and the stored sequences. Each test clicks a catalog
 * and presses a move button until the catalog reaches an end of its siblings. It then reads the
 * tip and the tree recorded in the transcript.
 */
package kd.fi.bcm.j19;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.chapter.ChapterRepositoryListPlugin;
import kd.fi.bcm.formplugin.disclosure.module.ModuleRepositoryListPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J18 on disclosure model 22 (j17/disclosure-j18.json): catalogs moved down in the chapter tree
 * (AbstractChapterTreePlugin through ChapterRepositoryListPlugin) and the component tree (AbstractModuleTreePlugin through
 * ModuleRepositoryListPlugin); the chapter catalog tree (AbstractChapterTreePlugin).
 */
class J18TreesTest {

    @Test
    void aChapterCatalogMovesBelowItsSiblingButNotPastTheLastAndTheTreeShowsANewCatalog() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // Down on 72 moves it below 73, and the second down finds it last and is refused; the tree
        // is drawn after each press.
        String out = Launcher.run("form", "fidm_chapterrepository", ChapterRepositoryListPlugin.class.getName(), data, "app:fidm", "param:dmmodelid=22",
                "nodeclick:catalog_tree=72", "click:btn_down", "tree:catalog_tree", "click:btn_down", "tree:catalog_tree");
        assertTrue(out.contains("tree: catalog_tree [71 章节分类 [73 Group2, 72 Group1]] focus=72\n"
                + "showTipNotification: 该章节分类已是当前父节点的最底层，不能下移。\n"), out);
        String stored = J17Data.stored(data);
        // Only the sequences differ from the starting data: 72 now holds 2 and 73 holds 1, under
        // the same parent 71.
        assertTrue(stored.contains("\"id\":72,\"number\":\"G1\",\"longnumber\":\"root!G1\",\"name\":\"Group1\",\"model\":22,\"parent\":71,\"catalogtype\":\"1\",\"sequence\":2}")
                && stored.contains("\"id\":73,\"number\":\"G2\",\"longnumber\":\"root!G2\",\"name\":\"Group2\",\"model\":22,\"parent\":71,\"catalogtype\":\"1\",\"sequence\":1}"), stored);
    }

    @Test
    void aComponentCatalogMovesBelowItsSiblingButNotPastTheLast() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure-j18.json", "../j19/module-catalog2.json");
        // The drawn tree shows the extra data's catalog 83 beside 82 under root 81; the first down
        // swaps them and the second is refused.
        String out = Launcher.run("form", "fidm_modulerepositorylist", ModuleRepositoryListPlugin.class.getName(), "data:" + file, "app:fidm",
                "param:dmmodelid=22", "init:treecheckbox=false", "nodeclick:catalog=82", "click:btn_down", "click:btn_down", "tree:catalog");
        assertTrue(out.endsWith("showTipNotification: 该组件分类已是当前父节点的最底层，不能下移。\ntree: catalog [81 组件分类 [83 Texts, 82 Tables]] focus=82\n"), out);
        StringBuilder seq = new StringBuilder();
        // Builds id=sequence pairs in file order; 82=2 and 83=1 show the swap, and root 81 keeps
        // its 1.
        J08Data.read(file).getJSONArray("fidm_modulecatalog").forEach(c -> seq.append(((com.alibaba.fastjson.JSONObject) c).getString("id")).append('=')
                .append(((com.alibaba.fastjson.JSONObject) c).getString("sequence")).append(' '));
        assertTrue("81=1 82=2 83=1 ".equals(seq.toString()), seq.toString());
    }

    @Test
    void theFirstChapterCatalogDoesNotMoveUp() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // 72 is first under 71, so up is refused and its stored sequence stays 1.
        String out = Launcher.run("form", "fidm_chapterrepository", ChapterRepositoryListPlugin.class.getName(), data, "app:fidm", "param:dmmodelid=22",
                "nodeclick:catalog_tree=72", "click:btn_up");
        assertTrue(out.endsWith("showTipNotification: 该章节分类已是当前父节点的最顶层，不能上移。\n"), out);
        assertTrue(J17Data.stored(data).contains("\"id\":72,\"number\":\"G1\",\"longnumber\":\"root!G1\",\"name\":\"Group1\",\"model\":22,\"parent\":71,\"catalogtype\":\"1\",\"sequence\":1}"));
    }
}
