/*
 * Drives the two move dialogs through their search steps and checks what the page cache and the
 * tips record. Each test starts a form with a list of steps: search: types into searchap, and
 * click:searchnext and click:searchbefore move the focus index that the page cache keeps under
 * focus. The matching rows are cached as rowlist JSON. The private line helper picks a single
 * output line out for closer checks.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.form.DocumentMovePlugin;
import kd.fi.bcm.formplugin.form.FileListEntityMovePlugin;

/** J7: the move dialogs' search (enter in the search box, then the previous/next buttons) focuses and highlights the found directories. */
class J07DocumentMoveSearchTest {
    @Test
    void theDirectoryReachedWithNextIsTheMoveTarget() throws Exception {
        String out = Launcher.run(J01Data.copy("docs"), "form", "bcm_documentmove", DocumentMovePlugin.class.getName(),
                "param:KEY_MODEL_ID=7101", "param:ids=[8003]", "click:searchnext", "search:searchap=I", "click:searchbefore",
                "click:searchnext", "click:btn_confirm");
        assertTrue(out.contains("showTipNotification: 请先输入需要搜索的内容后按回车键。\n"), out);
        String found = line(out, "pageCache.put: rowlist = [");
        // The match list holds Policies but not the root directory, so the root is never a search
        // result.
        assertTrue(found.contains("\"text\":\"Policies\"}") && !found.contains("根"), found);
        assertTrue(out.contains("]\npageCache.put: focus = 0\nshowTipNotification: 当前选中的是第一条内容。\npageCache.put: focus = 1\n"), out);
        assertTrue(out.contains("returnDataToParent: 8002\n"), out);
        // Confirming returns 8002, the directory reached with the last searchnext, and the stored
        // parentid of 8003 is read back after the run.
        assertEquals(8002L, QueryServiceHelper.queryOne("bcm_docmodel", "parentid", new QFilter("id", "=", 8003L).toArray()).getLong("parentid"));
    }

    @Test
    void previousAndNextStopAtTheEndsAndHighlightTheFocusedCatalog() throws Exception {
        // The focus runs to the last match, the next searchnext tips that it is the last one, and
        // searchbefore steps back to 0. Emptying the search text then drops the cached rowlist.
        String out = Launcher.run(J01Data.copyWithExtra("/j01/catalogs.json"), "form", "bcm_templatemove", FileListEntityMovePlugin.class.getName(),
                "param:KEY_MODEL_ID=7101", "param:focusnodeid=\"8401\"", "search:searchap=REPORTS", "click:searchnext", "click:searchnext",
                "click:searchbefore", "search:searchap=", "click:searchnext");
        String found = line(out, "pageCache.put: rowlist = [");
        assertTrue(found.contains("\"text\":\"Monthly reports\"}") && !found.contains("模板分类"), found);
        assertTrue(out.contains("]\npageCache.put: focus = 0\npageCache.put: focus = 1\n"), out);
        assertTrue(out.contains("showTipNotification: 当前选中的是最后一条内容。\npageCache.put: focus = 0\n"), out);
        // 25 is the length of the prefix "pageCache.put: oldnode = ", so the substring starts at
        // the serialized node of the last oldnode put.
        String old = out.substring(out.lastIndexOf("pageCache.put: oldnode = ") + 25);
        TreeNode shown = (TreeNode) SerializationUtils.deSerializeFromBase64(old.substring(0, old.indexOf('\n')));
        // The last node kept as oldnode is catalog 8401 in blue, the highlight the focused catalog
        // gets.
        assertEquals("8401", shown.getId());
        assertEquals("blue", shown.getColor());
        // With the search text emptied, rowlist is cached as null and two tips follow: one for the
        // empty enter and one for the searchnext after it.
        assertTrue(out.endsWith("pageCache.put: rowlist = null\nshowTipNotification: 请输入编码或名称后按回车键。\n"
                + "showTipNotification: 请先输入需要搜索的内容后按回车键。\n"), out);
    }

    /**
     * Returns the first output line that begins with start, without its newline. If start is
     * absent, indexOf gives -1 and substring throws.
     */
    private static String line(String out, String start) {
        String rest = out.substring(out.indexOf(start));
        return rest.substring(0, rest.indexOf('\n'));
    }
}
