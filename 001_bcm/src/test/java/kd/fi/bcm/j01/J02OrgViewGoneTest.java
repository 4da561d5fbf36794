/*
 * Opens the dimension list page, switches the Entity dimension to the org view tree and clicks
 * DefaultScheme. An unstore step then deletes that scheme's record, so the page still shows a view
 * whose record is gone. Each test tries one action on that view and expects a refusal tip as the
 * final output.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;

/** J2: an org view removed by someone else after the dimension page showed it: editing it and cutting members under it are refused. */
class J02OrgViewGoneTest {
    /**
     * The click comes before the unstore, so the page holds the scheme as its current node at the
     * moment the record disappears.
     */
    private static String run(String... steps) throws Exception {
        // the org view tree as J02DimensionListTest builds it, DefaultScheme clicked, then the view removed from the store
        String[] page = {"form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model",
            "app:bcm", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Entity"), "item:showconfig", "closed:show_config_callback=\"show_tree\"",
            "nodeclick:cslschemetree=" + J01Data.id("bcm_cslscheme", "DefaultScheme"), "unstore:bcm_cslscheme:" + J01Data.id("bcm_cslscheme", "DefaultScheme")};
        return Launcher.run(J01Data.concat(J01Data.copyWithExtra(), page, steps));
    }

    @Test
    void aRemovedOrgViewIsNotOpenedForEditing() throws Exception {
        // The edit-group button on the vanished view must end the run with the view-or-group-gone
        // tip.
        String out = run("click:btneditgroup");
        assertTrue(out.endsWith("showTipNotification: 该组织视图或分类已经不存在，请刷新或重新打开维度管理。\n"), out);
    }

    @Test
    void membersAreNotCutUnderARemovedOrgView() throws Exception {
        // A row is ticked first, so the cut has a member to act on and the tip it gets is the one
        // about the missing view.
        String out = run("select:treeentryentity=1", "item:baritemcut");
        assertTrue(out.endsWith("showTipNotification: 该组织视图已经不存在，请刷新或重新打开维度管理。\n"), out);
    }
}
