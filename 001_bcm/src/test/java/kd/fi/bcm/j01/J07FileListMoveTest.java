/*
 * Opens the template move dialog with FileListEntityMovePlugin and checks two things: the catalog
 * tree it caches as treelist, and the tip a search gives when the model offers no catalog.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.form.FileListEntityMovePlugin;

/** J7: the report template catalogs offered as move targets (working-paper catalogs left out). */
class J07FileListMoveTest {
    @Test
    void onlyReportTemplateCatalogsAreOffered() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_templatemove", FileListEntityMovePlugin.class.getName(),
                "param:KEY_MODEL_ID=7101", "param:focusnodeid=\"8401\"", "click:btn_confirm");
        // The root catalog's id comes from the test data, so the expected tree JSON is built
        // around it. The tree holds only root and Monthly (8401) under it.
        long root = J01Data.id("bcm_templatecatalog", "root");
        assertTrue(out.contains("pageCache.put: treelist = [{\"number\":\"root\",\"name\":\"模板分类\",\"id\":\"" + root + "\",\"parentid\":\"0\"},"
                + "{\"number\":\"Monthly\",\"name\":\"Monthly reports\",\"id\":\"8401\",\"parentid\":\"" + root + "\"}]\n"), out);
    }

    /** A model without a catalog the user sees shows no tree; a search there finds nothing and says so. */
    @Test
    void aSearchWithoutAnyCatalogFindsNothing() throws Exception {
        // Model 7999 has no catalog the user sees, so the search runs on an empty tree and the
        // no-data tip has to be the last output.
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_templatemove", FileListEntityMovePlugin.class.getName(),
                "param:KEY_MODEL_ID=7999", "search:searchap=Monthly");
        assertTrue(out.endsWith("showTipNotification: 暂无相关数据。\n"), out);
    }
}
