/*
 * Exercises the linkage mapping list's template tree (search, arrow stepping, refresh) and the
 * base-info dialog that a new mapping opens. run opens the list on scenario 221 and appends each
 * test's own steps, so every step acts on a page whose tree is already built. The tree tests
 * reduce the transcript to the focus ids the page caches and the tips it shows. The base-info test
 * reads only what OK hands back to the parent.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.linkagemapping.LinkageBaseInfoSet;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingListPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J25: the linkage mapping list (bcm_linkagemappinglist) of model 1, scenario 221, whose template tree (j08 model and
 * templates, j22/linkage_tags.json, j22/linkage_catalog.json) is All (70) > Cash flows (7000000000071) > Balance (80); a mapping's base
 * info (bcm_linkagebaseinfoset) on model 1 of j22/linkage_store_mappings.json with the year FY2026 (231) of j22/linkage_effective.json.
 */
class J25LinkageTreeAndBaseInfoTest {

    private static String run(String... steps) throws Exception {
        // The head opens the list and declares the model, scenario and includenomapping fields
        // before set:scenario=221 chooses the scenario, so the tree can be built.
        String[] head = {"form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(),
                "data:" + J08Data.withSheet("model.json", "templates.json", "../j22/linkage_tags.json", "../j22/linkage_catalog.json"), "app:cm",
                "param:KEY_MODEL_ID=\"1\"", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean", "set:scenario=221"};
        // The head comes first so that the test's steps run only after the scenario is set.
        return Launcher.run(Stream.concat(Stream.of(head), Stream.of(steps)).toArray(String[]::new));
    }

    /** The template tree's search (searchap) finds the nodes holding the text; the arrows (vectorap_down/up) step through them, each clicked, and stop at either end. */
    @Test
    void theTemplateSearchIsSteppedThroughWithTheArrows() throws Exception {
        // Traced: the first down arrow, with no search yet, gives the tip asking for search text.
        // The search for "a" focuses 70. Two downs move to 7000000000071 and then to 80. The third
        // down finds no later match and gives the last-item tip. The up arrow returns to
        // 7000000000071.
        String out = run("click:vectorap_down", "search:searchap=a", "click:vectorap_down", "click:vectorap_down", "click:vectorap_down",
                "click:vectorap_up", "tree:treeviewap");
        // Keeps only focus-id cache writes and tips, and takes the text after each line's last
        // space: the node id, or the tip text, which holds no space.
        String steps = Stream.of(out.split("\n")).filter(l -> l.startsWith("pageCache.put: selectFocusTemplateId") || l.startsWith("showTip"))
                .map(l -> l.substring(l.lastIndexOf(' ') + 1)).collect(Collectors.joining(" "));
        // opened from the store as loaded (no scenario chosen before), the page first asks for one
        assertEquals("请选择情景。 请先输入需要搜索的内容后按回车键。 70 7000000000071 80 当前选中的是最后一条内容。 7000000000071", steps);
        // The tree line shows the nesting All > Cash flows > Balance and the focus left by the
        // last arrow.
        assertTrue(out.endsWith("tree: treeviewap [null null [70 All [7000000000071 Cash flows [80 Balance]]]] focus=7000000000071\n"), out);
    }

    /** Refresh (bar_refresh) builds the template tree again and keeps the node the user had clicked. */
    @Test
    void refreshBuildsTheTreeAgainAndKeepsTheClickedNode() throws Exception {
        String out = run("nodeclick:treeviewap=7000000000071", "item:bar_refresh", "tree:treeviewap");
        // The transcript is cut at the focus written by the node click, so the checks below see
        // only what follows it: the refresh rewrites tree_cache and the rebuilt tree still focuses
        // the clicked node.
        String refreshed = out.substring(out.indexOf("pageCache.put: selectFocusTemplateId = 7000000000071\n"));
        assertTrue(refreshed.contains("\npageCache.put: tree_cache = {") && refreshed.endsWith(
                "tree: treeviewap [null null [70 All [7000000000071 Cash flows [80 Balance]]]] focus=7000000000071\n"), out);
    }

    /** A row of the base info's effective periods deleted (deleterow on the ticked row) is left out of what OK hands back. */
    @Test
    void aDeletedEffectivePeriodRowIsNotHandedBack() throws Exception {
        // Row 1 of the effective periods gets year 231 and row 0 is ticked and deleted, so the
        // former row 1 becomes the only row.
        String out = Launcher.run("form", "bcm_linkagebaseinfoset", LinkageBaseInfoSet.class.getName(), "data:" + J08Data.join("../j22/linkage_store_mappings.json",
                "../j22/linkage_effective.json"), "param:KEY_MODEL_ID=1", "param:KEY_SCENARIO_ID=22", "param:number=LM-09", "field:entryentity.yearcol=bcm_fymembertree",
                "field:entryentity.periodcol=bcm_periodmembertree", "set:entryentity.yearcol[1]=bcm_fymembertree:231", "select:entryentity=0", "item:deleterow",
                "set:name=Cash", "click:btnok");
        // size=1 with year_0=231 shows that the remaining row was handed back renumbered as index
        // 0; scope and period stay null because they were never set.
        assertTrue(out.endsWith("\nreturnDataToParent: {number=LM-09, effective={scope_0=null, year_0=231, size=1, period_0=null}, name=Cash, description=null}\n"), out);
    }
}
